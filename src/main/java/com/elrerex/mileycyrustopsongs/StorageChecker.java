package com.elrerex.mileycyrustopsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

/**
 * Tells whether the external storage can be written and whether the device is on a Wi-Fi network
 * (through the application context that AudioCacheService hands it when it is created).
 */
public final class StorageChecker {

	/**
	 * Volatile, so a worker thread sees the context set on the main thread.
	 */
	private static volatile Context appContext;

	private StorageChecker() {
	}

	static void init(Context context) {
		if (context != null) {
			// The application context is kept so that this static field never holds on to an
			// activity.
			appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	/** True when the external storage is mounted for reading and writing. */
	public static boolean isAvailable() {
		// Read-only media counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True when the active network is a Wi-Fi one; false when that can't be told (no context yet). */
	public static boolean isOnWifi() {
		final Context context = appContext;
		if (context == null) {
			return false;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		// From Android M the active Network's capabilities are used. Older versions fall back to
		// NetworkInfo, which also has to report a connection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final Network network = manager.getActiveNetwork();
			final NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
			// Wi-Fi transport is enough, whether or not the network has internet access.
			return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
		}
		final NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
