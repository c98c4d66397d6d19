package com.elrerex.mileycyrustopsongs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stream server's status as its 7.html page gives it: whether it is online, its listener counts,
 * its bitrate and the song playing.
 */
final class TrackResult {

	/**
	 * The page's text between its HTML tags: currentListeners, online, peakListeners, maxListeners,
	 * uniqueListeners, bitrate, then the song title up to the next tag (it may hold commas).
	 */
	private static final Pattern PAGE = Pattern.compile(
			">\\s*(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),([^<]*)<");
	/**
	 * The result that empty() returns every time: every count is 0 and the title is "".
	 */
	private static final TrackResult EMPTY = new TrackResult();

	public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private String songTitle = "";

	/** The one result that stands for a lookup that found nothing. */
	static TrackResult empty() {
		return EMPTY;
	}

	/** Parses a 7.html page; null when the text is not such a page. */
	static TrackResult parse(String html) {
		if (html == null) {
			return null;
		}
		Matcher matcher = PAGE.matcher(html);
		// find takes the first match anywhere in the text. Text around the tagged numbers is
		// skipped.
		if (!matcher.find()) {
			return null;
		}
		TrackResult result = new TrackResult();
		// Each group is at most 9 digits, so the largest value is 999,999,999, which fits in an
		// int; parseInt cannot overflow here.
		result.currentListeners = Integer.parseInt(matcher.group(1));
		result.online = Integer.parseInt(matcher.group(2));
		result.peakListeners = Integer.parseInt(matcher.group(3));
		result.maxListeners = Integer.parseInt(matcher.group(4));
		result.uniqueListeners = Integer.parseInt(matcher.group(5));
		result.bitrate = Integer.parseInt(matcher.group(6));
		// Group 7 may be empty, which gives a title of "". Spaces on either side of the title are
		// dropped.
		result.songTitle = matcher.group(7).trim();
		return result;
	}

	/** The song playing, "" when the page names none. */
	String getSongTitle() {
		return songTitle;
	}

}
