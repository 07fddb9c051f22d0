package com.dornevel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView whose width or height can follow the other's by ratio.
 *
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Both flags may be set at once. The drawable is then scaled to fit inside the available box
	 * on both axes.
	 */
	private final boolean heightFollowsWidth, widthFollowsHeight;
	private final int ratioParentId;
	private final double widthRatio, heightRatio;
	
	/**
	 * Layout by XML or inflate.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Custom style.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Int flags behave as binary unions: 1 = follow width -> height, 2 = follow height -> width.
		this.heightFollowsWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectFollows, 0) & 1) == 1);
		this.widthFollowsHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectFollows, 0) & 2) == 2);
		// NO_ID means there is no ratio parent, and onMeasure skips the ancestor search.
		this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		this.heightRatio=a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}
	/**
	 * Takes width and height values into consideration, considers padding, and lets the image use as much space as possible while preserving its aspect ratio.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Resolve size and mode for width and height.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec), heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec), heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthPadding = getPaddingLeft() + getPaddingRight(), heightPadding = getPaddingTop() + getPaddingBottom();
		// Initialize w and h, this is our desired new width and height.
		double w = MeasureSpec.getSize(widthMeasureSpec) - widthPadding, h = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
		// With both ratios at their default of 1, no ancestor is searched even if a parent id is
		// set.
		if (this.ratioParentId != View.NO_ID && (this.widthRatio != 1d || this.heightRatio != 1d)) {
			ViewParent p;
			for (p = getParent(); p instanceof View; p = p.getParent()) {
				View parent = (View)p;
				if (parent.getId() == this.ratioParentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// A fixed layout size wins over the measured one. Example: parent width
						// 400, widthRatio 0.5 and padding 20 give newW 180.
						double parentWidth = lp.width > 0? lp.width: parent.getMeasuredWidth(), parentHeight, newW, newH;
						newW = (parentWidth * this.widthRatio) - widthPadding;
						if (lp.height > 0) {
							parentHeight = lp.height;
							newH = (parentHeight * this.heightRatio) - heightPadding;
						} else {
							parentHeight = parent.getMeasuredHeight();
							newH = (parentHeight * this.heightRatio) - heightPadding;
						}
						// The ratio can only shrink the box, never grow it. A result of zero or
						// less is ignored.
						if (newW > 0d && w > newW) w = newW;
						if (newH > 0d && h > newH) h = newH;
					}
					// Only the nearest ancestor with the matching id counts.
					break;
				}
			}
		}
		// Now that we know about the image, let's do this.
		Drawable d = getDrawable();
		if (d != null) {
			if (this.heightFollowsWidth && this.widthFollowsHeight) {
				// The width follows the height and the height follows the width.
				// We reverse the calculation and preserve aspect ratio.
				double dW = d.getIntrinsicWidth(), dH = d.getIntrinsicHeight();
				if (dW > 0d && dH > 0d) {
					// Example: a 200x100 drawable in a 300x300 box gives scale min(1.5, 3) = 1.5,
					// so the result is 300x150.
					double dScale = Math.min(Math.abs(w / dW), Math.abs(h / dH));
					// Adding 0.5 makes the later int cast round to the nearest pixel.
					w = (dW * dScale) + 0.5d; h = (dH * dScale) + 0.5d;
					int wMSpec, hMSpec;
					// Padding is added back because w and h exclude it.
					wMSpec = MeasureSpec.makeMeasureSpec((int)w + widthPadding, MeasureSpec.EXACTLY); hMSpec = MeasureSpec.makeMeasureSpec((int)h + heightPadding, MeasureSpec.EXACTLY);
					super.onMeasure(wMSpec, hMSpec);
				} else {
					// Invalid intrinsic bounds. Drawable is not an image or may not be ready. Let standard measurement strategy apply.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.heightFollowsWidth) {
				// The height follows the width.
				// We reverse the calculation and preserve aspect ratio.
				double dW = d.getIntrinsicWidth();
				if (dW > 0d) {
					// Example: a 200x100 drawable at w 300 gives h 150.5, which is cast to 150.
					// The width spec passes through unchanged.
					h = ((d.getIntrinsicHeight() * w) / dW) + 0.5;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)h + heightPadding, MeasureSpec.EXACTLY));
				} else {
					// Invalid intrinsic bounds. Drawable is not an image or may not be ready. Let standard measurement strategy apply.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFollowsHeight) { 
				// The width follows the height.
				// We reverse the calculation and preserve aspect ratio.
				double dH = d.getIntrinsicHeight();
				if (dH > 0d) {
					w = ((d.getIntrinsicWidth() * h) / dH) + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)w + widthPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					// Invalid intrinsic bounds. Drawable is not an image or may not be ready. Let standard measurement strategy apply.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// The developer hasn't specified any aspect ratios. Let standard measurement strategy apply. 
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// No drawable. Let standard measurement strategy apply.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}		
	}
}
