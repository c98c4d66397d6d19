// Stand-in for the Android support library's android.support.v4.app.ActivityCompat, which no registry here serves:
// own code written from its callers, with only the members they use.
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/** Runtime permission calls that differ between API levels. */
public final class ActivityCompat {
	private ActivityCompat() {
	}

	/** Whether to explain a permission before asking; never before API 23, where nothing is asked. */
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
	}

	/**
	 * Asks for the permissions (API 23+). Before API 23 they are granted at install, so the activity's
	 * onRequestPermissionsResult (found on its own class, as old Activity lacks it) gets the current state.
	 */
	public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
		if (Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(permissions, requestCode);
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int[] results = new int[permissions.length];
				for (int i = 0; i < permissions.length; i++)
					results[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
				try {
					activity.getClass().getMethod("onRequestPermissionsResult", int.class, String[].class, int[].class)
							.invoke(activity, requestCode, permissions, results);
				} catch (ReflectiveOperationException e) {
					// The activity takes no results
				}
			}
		});
	}
}
