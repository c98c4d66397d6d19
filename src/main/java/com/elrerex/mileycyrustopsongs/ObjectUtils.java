package com.elrerex.mileycyrustopsongs;

/** Object helpers. */
public final class ObjectUtils {
	private ObjectUtils() {
	}

	/** Null-safe equals: both null, or a.equals(b). */
	static boolean equal(Object a, Object b) {
		// a == b also covers both null; equals is only called on a non-null a.
		return a == b || (a != null && a.equals(b));
	}
}
