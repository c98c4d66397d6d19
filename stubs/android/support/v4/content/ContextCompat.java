// Stand-in for the Android support library's android.support.v4.content.ContextCompat, which no registry here
// serves: own code written from its callers, with only the members they use.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

/** Context calls that differ between API levels. */
public final class ContextCompat {
	private ContextCompat() {
	}

	/** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	/** Starts a service that promises to call startForeground (API 26+), else a plain started service. */
	public static void startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(intent);
		else
			context.startService(intent);
	}
}
