package com.elrerex.mileycyrustopsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Resizes its drawable to fill the available space without distorting it; the space can be capped
 * by a named ancestor's size times a ratio.
 */
public class AspectRatioImageView extends ImageView {

	// scale the image from the available width and/or height, keeping its aspect ratio
	private final boolean matchWidth;
	private final boolean matchHeight;

	// id of the ancestor view whose size limits this view
	private final int parentId;

	// fraction of the height/width of the parent view
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The attribute indices read below follow the order of the styleable array, not the order
		// in which the fields are declared.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// index 0: match flags, 1: height ratio, 2: parent id, 3: width ratio
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x01) == 0x01;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x02) == 0x02;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures the drawable's intrinsic size scaled to the space left after padding, then
		// passes the result to the superclass as EXACTLY specs.
		int usablePaddingX = getPaddingLeft() + getPaddingRight();
		int usablePaddingY = getPaddingTop() + getPaddingBottom();

		// Sizes here exclude padding, and the padding is added back when the final specs are
		// built.
		double widthSpec = (double) MeasureSpec.getSize(widthMeasureSpec) - usablePaddingX;
		double heightSpec = (double) MeasureSpec.getSize(heightMeasureSpec) - usablePaddingY;

		// The ancestor lookup runs only when a ratio differs from 1, so a parent id with both
		// ratios at 1 has no effect.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// If the parent's ID is provided, try to find the parent View.
			// This assumes that the parent View is higher in the View tree.
			View parent = getParent() instanceof View ? (View) getParent() : null;

			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();

					if (layoutParams != null) {
						// Parent's dimensions
						double parentWidth;
						double parentHeight;

						// A fixed layout size is used first, because the ancestor may not have
						// been measured yet in this pass; for MATCH_PARENT or WRAP_CONTENT its
						// last measured size is used instead.
						if (layoutParams.width > 0) {
							parentWidth = (double) layoutParams.width * widthRatio - usablePaddingX;

						} else {
							parentWidth = (double) parent.getMeasuredWidth() * widthRatio - usablePaddingX;
						}

						if (layoutParams.height > 0) {
							parentHeight = (double) layoutParams.height * heightRatio - usablePaddingY;

						} else {
							parentHeight = (double) parent.getMeasuredHeight() * heightRatio - usablePaddingY;
						}

						// This can only shrink the available size. A non-positive limit, for
						// example when the padding is larger than the scaled size, is ignored.
						if (parentWidth > 0 && widthSpec > parentWidth) {
							widthSpec = parentWidth;
						}

						if (parentHeight > 0 && heightSpec > parentHeight) {
							heightSpec = parentHeight;
						}
					}
					// Stop at the first ancestor with the id, even if it has no layout params.
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (matchWidth && matchHeight) {
				// Scale the image to fit in the calculated dimensions
				// and preserve the aspect ratio

				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				// if the drawable has not defined its dimensions,
				// leave the measurement to the normal implementation:

				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// For example, 300x400 of space and a 100x50 drawable give factors of 3 and 8.
					// The smaller one, 3, gives 300x150, so the image fits both ways.
					double aspectChangeFactorX = Math.abs(widthSpec / intrinsicWidth);
					double aspectChangeFactorY = Math.abs(heightSpec / intrinsicHeight);
					double aspectChangeFactor = Math.min(aspectChangeFactorX, aspectChangeFactorY);

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * aspectChangeFactor + 0.5) + usablePaddingX, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * aspectChangeFactor + 0.5) + usablePaddingY, MeasureSpec.EXACTLY));

				} else {
					// let the superclass handle the image:
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (matchWidth) {
				// Size the image by width and scale its height to preserve the aspect ratio

				double intrinsicWidth = d.getIntrinsicWidth();

				// Only the height is forced here, and the width spec is passed through unchanged.
				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(widthSpec * intrinsicHeight / intrinsicWidth + 0.5) + usablePaddingY, MeasureSpec.EXACTLY));

				} else {
					// let the superclass handle the image:
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (matchHeight) {
				// Size the image by height and scale its width to preserve the aspect ratio

				double intrinsicHeight = d.getIntrinsicHeight();

				// Only the width is forced here, and the height spec is passed through unchanged.
				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(heightSpec * intrinsicWidth / intrinsicHeight + 0.5) + usablePaddingX, MeasureSpec.EXACTLY),
							heightMeasureSpec);

				} else {
					// let the superclass handle the image:
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {
				// let the superclass handle the image:
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {
			// let the superclass handle the image:
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
