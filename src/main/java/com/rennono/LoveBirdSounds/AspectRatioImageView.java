/*
 * An ImageView that sizes itself to follow its drawable's aspect ratio, as chosen by attributes
 * read once in the constructor. onMeasure first takes the content space left inside the padding.
 * It may then shrink that space to a fraction of a chosen ancestor's size. Last, it derives an
 * exact width, height or both from the drawable's intrinsic size before handing off to ImageView's
 * own measuring.
 */
package com.rennono.LoveBirdSounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Set by bit 1 of aspectMatch; alone, the width spec is kept and the height is derived from
	 * it.
	 */
	private final boolean matchAspectWidth;
	private final boolean matchAspectHeight;
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * -1 means no ancestor cap; the cap also needs at least one ratio other than 1.0.
	 */
	private final int ratioParentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
								int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// bit 1: match width, bit 2: match height
		int match = a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0);
		// Example: aspectMatch 3 sets both flags, 2 sets only matchAspectHeight, 0 leaves the
		// plain ImageView measuring.
		matchAspectWidth = (match & 1) == 1;
		matchAspectHeight = (match & 2) == 2;
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, -1);
		widthRatio = a
				.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidth, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeight,
				1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSize;
		int heightSize;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		widthSize = MeasureSpec.getSize(widthMeasureSpec);
		heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		// Content space inside the padding; this is what the ratio math below scales, and padding
		// is added back to each exact spec.
		double width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			double dimension;
			View ancestor = (View) getParent();
			// Walks up the parent chain and stops at the first ancestor whose id matches; with no
			// match nothing is capped.
			while (ancestor != null) {
				if (ancestor.getId() == ratioParentId) {
					ViewGroup.LayoutParams params = ancestor.getLayoutParams();
					if (params != null) {
						// A fixed layout width (>0) wins; match_parent and wrap_content are
						// negative, so the ancestor's last measured width is used. Example:
						// ancestor 400 wide, widthRatio 0.5, hPadding 20 gives 180, so a content
						// width of 300 becomes 180.
						dimension = params.width > 0 ? params.width : ancestor
								.getMeasuredWidth();
						dimension *= widthRatio;
						dimension -= hPadding;
						double parentHeight = params.height > 0 ? params.height
								: ancestor.getMeasuredHeight();
						parentHeight *= heightRatio;
						parentHeight -= vPadding;
						// The cap only shrinks the space, never grows it, and a non-positive
						// result is ignored.
						if (dimension > 0 && width > dimension) {
							width = dimension;
						}
						if (parentHeight > 0 && height > parentHeight) {
							height = parentHeight;
						}
					}
					break;
				} else {
					ancestor = (View) ancestor.getParent();
				}
			}
		}

		Drawable d = getDrawable();
		double intrinsicWidth;
		double intrinsicHeight;
		if (d != null) {
			if (matchAspectWidth && matchAspectHeight) {
				intrinsicWidth = d.getIntrinsicWidth();
				intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Fits inside both limits. Example: content 180x500 and a drawable of 100x50
					// give scale min(1.8, 10) = 1.8, so 180x90 plus padding, both EXACTLY; +.5
					// rounds to nearest.
					double scale = Math.min(Math.abs(width / intrinsicWidth),
							Math.abs(height / intrinsicHeight));
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (intrinsicWidth * scale + .5) + hPadding,
							MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (intrinsicHeight * scale + .5)
											+ vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchAspectWidth) {
				intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					intrinsicHeight = d.getIntrinsicHeight();
					// The width spec passes through unchanged, and the height is the content width
					// times ih/iw. Example: width 300 and a 200x100 drawable give 150 + vPadding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) (width * intrinsicHeight
											/ intrinsicWidth + .5)
											+ vPadding, MeasureSpec.EXACTLY));
				} else {
					// Drawables with no intrinsic size (such as colors, which report -1) fall back
					// to default measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchAspectHeight) {

				intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					intrinsicWidth = d.getIntrinsicWidth();
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (height * intrinsicWidth
											/ intrinsicHeight + .5)
											+ hPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
