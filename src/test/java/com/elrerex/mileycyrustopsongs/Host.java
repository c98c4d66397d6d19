package com.elrerex.mileycyrustopsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the Android system's part that Robolectric leaves out, and no more: the audio device for
 * MediaPlayer, the binders of the bound services, and running every service intent the app starts
 * on one live instance per service class, waiting until the app is idle after each step.
 */
public final class Host {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Two threads stand in for AsyncTask's executor. This lets settle see active and queued tasks
	 * through getActiveCount and getQueue.
	 */
	private final ThreadPoolExecutor asyncTasks = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
	private int startId;

	public Host() {
		// The audio device: it plays the bundled and local files, and a web link only when its server answers.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// A DataSource keeps its link or file as text in a private field; its toString is Object's.
			String s = ReflectionHelpers.getField(source, "dataSource");
			// A playable source gets a 2000 ms duration and no preparation delay. null leaves the
			// source unknown to the shadow player, so playing it fails.
			return !s.startsWith("http") || answers(s) ? new ShadowMediaPlayer.MediaInfo(2000, 0) : null;
		});
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
		// A fresh system holds no cache maps from an earlier run.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		// Each action the app binds with gets the binder of the same live instance.
		bind(AudioService.class, "com.appmaker.mileycyrustopsongs.audio.action.START");
		bind(AudioService.class, "com.appmaker.mileycyrustopsongs.audio.action.PLAY");
		bind(AudioCacheService.class, "com.example.mileycyrustopsongs.AudioCache.action.START");
	}

	private static boolean answers(String link) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
			connection.setRequestMethod("HEAD");
			// A 2 s connect timeout makes a closed port fail quickly.
			connection.setConnectTimeout(2000);
			// Any status below 400, redirects included, counts as answering.
			boolean ok = connection.getResponseCode() < 400;
			connection.disconnect();
			return ok;
		} catch (Exception e) {
			return false;
		}
	}

	private void bind(Class<? extends Service> cls, String action) {
		Intent intent = new Intent(action, null, app, cls);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service(cls).onBind(intent));
	}

	/** The live instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		// computeIfAbsent keeps one instance per class, so onCreate runs only once for each.
		return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>) c).create()).get();
	}

	/** Launches the screen as the launcher does, and waits until it is idle. */
	public ActivityController<Audio555505> launch(Intent extras) {
		// The launcher intent from the manifest. Given extras are merged into it.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		ActivityController<Audio555505> controller = Robolectric.buildActivity(Audio555505.class, intent).setup();
		settle();
		return controller;
	}

	/** Runs the started service intents, the main looper, the workers and the AsyncTasks until nothing is left. */
	public void settle() {
		// Rounds are capped at 200, so an app that never goes idle cannot hang a test. Past the
		// cap the method returns without failing.
		for (int round = 0; round < 200; round++) {
			boolean busy = runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					// A worker looper with pending work marks the round as busy before it is
					// idled.
					busy |= !shadowOf(looper).isIdle();
					try {
						shadowOf(looper).idle();
					} catch (RuntimeException quit) {
						// a looper that quit meanwhile
					}
				}
			}
			// This busy-waits on the real threads. Results they post to the main looper are run in
			// the next round.
			while (asyncTasks.getActiveCount() > 0 || !asyncTasks.getQueue().isEmpty()) {
				busy = true;
				Thread.yield();
			}
			// Work posted back by this round, or a service started during it, calls for another
			// round.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle() || shadowApp.peekNextStartedService() != null;
			if (!busy) {
				return;
			}
		}
	}

	/** Runs each started service intent, without waiting for their work. */
	public boolean runStartedServices() {
		boolean ran = false;
		Intent intent;
		// The loop also takes intents started by commands run inside it.
		while ((intent = shadowApp.getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(cls);
				// startId goes up with each start, as the system does. The flags are 0.
				services.get(cls).withIntent(intent).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ran = true;
		}
		return ran;
	}

	/** Lets playback time pass on the main looper's clock. */
	public void play(long millis) {
		// Advancing the main clock fires the player's timed events. settle then runs what they
		// posted.
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		settle();
	}
}
