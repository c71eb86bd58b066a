/*
 * Horizontal progress bar: a child view filling the frame is stretched along X from its left edge
 * to show a fraction from 0 to 1 over a disabled-style background. setPercentage clamps the input,
 * optionally animates from the previously stored fraction, and records the new one for
 * getPercentage.
 */
package com.obrorix.realtime.ui.custom;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.obrorix.e4realtime.R;
import com.obrorix.realtime.ui.BrandFonts;

public final class CoolBar extends FrameLayout {

	private final View barView;

	private float percentage = 1f;

	public final void setPercentage(float percentage, boolean animated) {
		if (percentage < 0) {
			percentage = 0f;
		}
		if (percentage > 1) {
			percentage = 1f;
		}
		// With the pivot at the left edge, scaling shrinks toward the left, so 0.25 fills the
		// first quarter of the bar.
		barView.setPivotX(0f);
		if (animated) {
			ObjectAnimator animation = ObjectAnimator.ofFloat(barView, "scaleX", this.percentage, percentage);
			animation.setDuration(200L);
			animation.start();
		} else {
			barView.setScaleX(percentage);
		}
		this.percentage = percentage;
	}

	public CoolBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		barView = new View(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		);
		barView.setLayoutParams(params);
		this.setBackground(BrandFonts.factory.loadDrawable(context, R.drawable.bar_rounded_background_disabled));
		barView.setBackground(BrandFonts.factory.loadDrawable(context, R.drawable.bar_rounded_background));
		addView(barView);
	}

	public final float getPercentage() {
		return percentage;
	}
}
