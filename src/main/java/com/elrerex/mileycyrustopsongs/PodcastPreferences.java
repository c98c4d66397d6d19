package com.elrerex.mileycyrustopsongs;

import android.content.Context;
import android.preference.PreferenceManager;

/** Reads the player settings saved in the app's default shared preferences. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The saved player type (key "player_type", a PlayerType name), STREAM when none or unknown. */
	public static PlayerType getPlayerType(Context context) {
		// Reads the name as a string.
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
		if (name != null) {
			try {
				// valueOf is case-sensitive, so the saved name must match the constant exactly.
				return PlayerType.valueOf(name);
			} catch (IllegalArgumentException e) {
				// An unknown name falls back to the default below
			}
		}
		return PlayerType.STREAM;
	}
}
