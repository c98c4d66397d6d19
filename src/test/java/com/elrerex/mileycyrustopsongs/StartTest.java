/*
 * Launches the activity, prints the toolbar title, each row's text and the music controls, then
 * renders the window at 480 by 800 into target/screen.png. The assertions come after the printing
 * and the picture, so both are produced even when a check fails. texts walks a view tree depth
 * first and joins the visible texts with " | ".
 */
package com.elrerex.mileycyrustopsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the screen as the launcher does, prints what it shows and saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launchShowsTheTracksAndTheControls() throws Exception {
		Audio555505 activity = new Host().launch(null).get();
		View root = activity.getWindow().getDecorView().getRootView();

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		System.out.println("Title: " + toolbar.getTitle());
		ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
		List<String> rowTexts = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			rowTexts.add(texts(rows.getChildAt(i)));
			System.out.println("Row " + (i + 1) + ": " + rowTexts.get(i));
		}
		System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));

		// Exact specs at a fixed size make the drawing independent of the emulated display;
		// measure and layout must run before draw, or the views have no size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory; FileOutputStream does not create target/, so that
		// folder must already exist.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());

		assertEquals(activity.getString(R.string.Audio555505_activity_title), toolbar.getTitle().toString());
		assertEquals(3, rowTexts.size());
		assertTrue(rowTexts.get(1), rowTexts.get(1).contains("Track Two"));
		// Before anything plays, the track title shows the no-track text.
		assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	/** The texts of a view and its children, with an image button's description. */
	private static String texts(View view) {
		// Groups are not checked for visibility, only leaves are, and empty results are dropped so
		// no stray separators appear; a group with a TextView "Track Two" and an ImageButton
		// described "Play" yields "Track Two | [Play]".
		if (view instanceof ViewGroup) {
			List<String> parts = new ArrayList<>();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = texts(((ViewGroup) view).getChildAt(i));
				if (!text.isEmpty()) {
					parts.add(text);
				}
			}
			return String.join(" | ", parts);
		}
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		return view instanceof ImageButton && view.getContentDescription() != null ? "[" + view.getContentDescription() + "]" : "";
	}
}
