package com.elrerex.mileycyrustopsongs;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

import java.util.HashMap;

/** The screens' own base class: lays out the screen, makes its Toolbar the action bar and declares the screen's hooks. */
public abstract class AndromoActivity extends Activity {
	/**
	 * Set while delayedAdLoad is posted, so repeated starts post it once. It is cleared when the
	 * load runs or the screen stops.
	 */
	private boolean delayedAdLoadPending;
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Whether the layout has a Toolbar (id toolbar) to serve as the action bar. */
	protected abstract boolean isToolbarEnabled();

	/** Whether a parent screen exists, so the action bar shows Up. */
	protected abstract boolean isParentReachable();

	/** Class names of the screen's parent screens. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	/** Told the swatch colour and toolbar colour (0xffffffff for each: none, take the theme's). */
	protected abstract void onToolbarSwatchReady(int swatchColor, int toolbarColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the Toolbar is looked up, or findViewById finds nothing.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null) {
				setActionBar(toolbar);
				// getActionBar answers for the Toolbar just set. Layouts without a toolbar leave
				// the action bar as the theme made it.
				ActionBar actionBar = getActionBar();
				if (actionBar != null)
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/** Sets the screen's title, shown in the action bar. */
	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleId);
	}

	/** Posts onDelayedAdLoad for once the started screen is shown. */
	@Override
	protected void onStart() {
		super.onStart();
		if (!delayedAdLoadPending) {
			delayedAdLoadPending = true;
			// Posted to the decor view, so it runs on the main thread after the start-up work
			// already queued.
			getWindow().getDecorView().post(delayedAdLoad);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A load still waiting when the screen stops is dropped, and the next start posts it
		// again.
		getWindow().getDecorView().removeCallbacks(delayedAdLoad);
		delayedAdLoadPending = false;
	}

	/** Called after each start once the screen is shown, for the ads that wait until then. */
	public void onDelayedAdLoad() {
		delayedAdLoadPending = false;
	}

	/** What to hand to the next instance over a configuration change; by default what the previous one handed over. */
	public Object onRetainCustomNonConfigurationInstance() {
		// Handing on the previous instance's object keeps it across repeated configuration
		// changes, even when a subclass retains nothing new.
		return getLastNonConfigurationInstance();
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		// Final, so subclasses hand over state through onRetainCustomNonConfigurationInstance.
		return onRetainCustomNonConfigurationInstance();
	}

	/** Ends the screen's menu set-up: the menu is shown when it has visible items or showWhenEmpty is set. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
		// The framework's own result must also allow the menu. An empty menu is hidden unless
		// showWhenEmpty is set.
		return super.onCreateOptionsMenu(menu) && (showWhenEmpty || menu.hasVisibleItems());
	}

	/** Tells whether a parent screen of an activity exists, cached per key. */
	public static class ParentReachability {
		/**
		 * Guarded by the synchronized isReachable.
		 */
		private final HashMap<String, Boolean> answers = new HashMap<>();

		/** True when a class named in activity.getParentClassNamesArray() exists. */
		public synchronized boolean isReachable(AndromoActivity activity, String key) {
			Boolean answer = answers.get(key);
			if (answer == null) {
				answer = Boolean.FALSE;
				String[] names = activity.getParentClassNamesArray();
				if (names != null) {
					for (String name : names) {
						try {
							// With initialize false, this only checks that the class can be
							// loaded, without running its static initialisers.
							Class.forName(name, false, activity.getClassLoader());
							answer = Boolean.TRUE;
							break;
						} catch (ClassNotFoundException e) {
							// Not in this app: try the next name
						}
					}
				}
				// False answers are cached too, so each key's class lookups run once for the life
				// of this object.
				answers.put(key, answer);
			}
			return answer;
		}
	}
}
