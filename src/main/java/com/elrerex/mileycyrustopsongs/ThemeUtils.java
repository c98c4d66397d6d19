package com.elrerex.mileycyrustopsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import java.util.Arrays;

/** Reads theme attributes: the toolbar theme's text colours for the music controls, and theme colours. */
public final class ThemeUtils {
	/** The text colour attributes read from a style, sorted as obtainStyledAttributes requires. */
	private static final int[] TEXT_COLORS = sorted(android.R.attr.textColorPrimary, android.R.attr.textColorSecondary);
	/**
	 * The indexes are looked up after sorting, so they stay right whatever the attribute ids are.
	 */
	private static final int PRIMARY = Arrays.binarySearch(TEXT_COLORS, android.R.attr.textColorPrimary);
	private static final int SECONDARY = Arrays.binarySearch(TEXT_COLORS, android.R.attr.textColorSecondary);

	private ThemeUtils() {
	}

	private static int[] sorted(int... attrs) {
		Arrays.sort(attrs);
		return attrs;
	}

	/** The resource id that the theme attribute refers to, 0 when the theme does not set it. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so a reference is followed to its final resource.
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	/** The style's text colours, to be read by getForegroundColor and getInactiveColor. */
	public static TypedArray getThemeAttributes(Context context, int styleResId) {
		// The caller owns the returned TypedArray and must recycle it after reading the colours.
		return context.obtainStyledAttributes(styleResId, TEXT_COLORS);
	}

	/** The style's primary text colour; white (the controls' colour on their dark background) when it sets none. */
	public static int getForegroundColor(TypedArray attributes) {
		// The index comes from the sorted array, not from the order the attributes are listed in.
		return attributes.getColor(PRIMARY, Color.WHITE);
	}

	/** The style's secondary text colour, else the active colour. */
	public static int getInactiveColor(TypedArray attributes, int activeColor) {
		return attributes.getColor(SECONDARY, activeColor);
	}

	/** The colour the theme attribute gives, 0 when the theme does not set it. */
	public static int getAttributeColor(Context context, int attr) {
		TypedArray attributes = context.obtainStyledAttributes(new int[] { attr });
		try {
			// The array holds just the one attribute, so its index is 0.
			return attributes.getColor(0, 0);
		} finally {
			// Recycled even when getColor throws.
			attributes.recycle();
		}
	}
}
