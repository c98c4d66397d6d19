package com.elrerex.mileycyrustopsongs;

import java.util.Locale;

/** Formats a play time in milliseconds as m:ss, or h:mm:ss from one hour up. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** A negative time counts as zero. */
	public static String format(int milliseconds) {
		// Integer division drops the part below a second. For example 3 725 999 ms is 3725 s,
		// which gives 1:02:05, and 65 000 ms gives 1:05.
		int seconds = Math.max(milliseconds, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
