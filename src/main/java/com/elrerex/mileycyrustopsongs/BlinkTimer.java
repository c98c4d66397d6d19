package com.elrerex.mileycyrustopsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats a runnable on the main thread every interval while running (the blinking time of a
 * paused track). The caller starts it by posting task and setting running; stop() ends it.
 */
public class BlinkTimer {
	/**
	 * Posts go to the main looper, so the runnable always runs on the main thread, whichever
	 * thread starts the timer.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable task;
	public long interval = 500;
	public boolean running;

	public BlinkTimer(final Runnable runnable) {
		task = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				// Reposts only while running, so clearing running ends the cycle after the current
				// run.
				if (running)
					handler.postDelayed(this, interval);
			}
		};
	}

	public void stop() {
		// Dropping the pending post and clearing running together stop it both between runs and
		// from inside a run.
		handler.removeCallbacks(task);
		running = false;
	}
}
