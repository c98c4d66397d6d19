/*
 * Checks how AspectRatioImageView sizes itself from its matchDimension, parentId and widthRatio
 * attributes. Each test builds the view from an attribute set, gives it a 100x50 drawable,
 * optionally adds it to a parent, measures it with exact 300x400 specs and reads back the measured
 * size. Each expected height keeps the drawable's 2:1 width-to-height ratio.
 */
package com.elrerex.mileycyrustopsongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/** Measures a 100x50 drawable in 300x400 of space. */
	private AspectRatioImageView measure(AttributeSet attrs, ViewGroup parent) {
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(100, 50);
		view.setImageDrawable(drawable);
		// A null parent leaves the view unattached; the ancestor test passes its layout here so
		// the view has a parent when it is measured.
		if (parent != null) {
			parent.addView(view);
		}
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void bothFlagsFitTheDrawableWithoutDistortion() {
		// With both flags the width stays at the 300 offered and the 2:1 ratio gives height 150,
		// which fits inside the 400 offered.
		AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.matchDimension, "width|height").build(), null);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void widthFlagMakesTheHeightFollowTheWidth() {
		AspectRatioImageView view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.matchDimension, "width").build(), null);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void namedAncestorTimesRatioCapsTheWidth() {
		LinearLayout ancestor = new LinearLayout(activity);
		ancestor.setId(R.id.contentAdLayout);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
		AspectRatioImageView view = measure(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.matchDimension, "width|height")
				.addAttribute(R.attr.parentId, "@id/contentAdLayout")
				.addAttribute(R.attr.widthRatio, "0.5").build(), ancestor);
		// The ancestor's 200-wide layout params times widthRatio 0.5 give 100, which caps the 300
		// offered; the 2:1 ratio then gives height 50.
		assertEquals(100, view.getMeasuredWidth());
		assertEquals(50, view.getMeasuredHeight());
	}
}
