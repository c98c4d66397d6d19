// Stand-in for the Android support library's android.support.v4.content.LocalBroadcastManager, which no registry
// here serves: own code written from its callers, with only the members they use.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/** Broadcasts inside the app: receivers matching at send time get the intent later on the main thread. */
public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<Registration> registrations = new ArrayList<>();

	private static final class Registration {
		final BroadcastReceiver receiver;
		final IntentFilter filter;
		volatile boolean unregistered;

		Registration(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
	}

	/** The one instance of the application context (a new application gets a new instance). */
	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext == null)
			appContext = context;
		// The library keeps its first instance; this one is replaced.
		if (instance == null || instance.appContext != appContext)
			instance = new LocalBroadcastManager(appContext);
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (registrations) {
			registrations.add(new Registration(receiver, filter));
		}
	}

	/** Removes every registration of the receiver; broadcasts sent to it and not yet delivered are dropped. */
	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (registrations) {
			for (int i = registrations.size() - 1; i >= 0; i--) {
				Registration registration = registrations.get(i);
				if (registration.receiver == receiver) {
					registration.unregistered = true;
					registrations.remove(i);
				}
			}
		}
	}

	/** Returns whether any receiver matched; the matching ones get the intent on the main thread. */
	public boolean sendBroadcast(final Intent intent) {
		final ArrayList<Registration> matches = new ArrayList<>();
		synchronized (registrations) {
			for (Registration registration : registrations) {
				// The library resolves a content URI's type; here only the type set on the intent
				// matches.
				if (registration.filter.match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
						intent.getCategories(), "LocalBroadcastManager") >= 0)
					matches.add(registration);
			}
		}
		if (matches.isEmpty())
			return false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Registration registration : matches) {
					if (!registration.unregistered)
						registration.receiver.onReceive(appContext, intent);
				}
			}
		});
		return true;
	}
}
