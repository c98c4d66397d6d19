// Stand-in for the Android support library's android.support.v4.app.ActivityCompat, which no registry here serves:
// own code written from its callers, with only the members they use.
package android.support.v4.app;

import android.app.Activity;

/**
 * Runtime permission calls. They are reached only when a permission is not granted, which before API 23 never
 * happens (permissions are granted at install), so they call the API 23 methods directly.
 */
public final class ActivityCompat {
	private ActivityCompat() {
	}

	/** Whether to explain a permission before asking. */
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	/** Asks for the permissions; the activity's onRequestPermissionsResult gets the answer. */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
