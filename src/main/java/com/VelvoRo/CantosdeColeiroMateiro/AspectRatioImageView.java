/*
 * Sizes an image view from its drawable's intrinsic aspect ratio. Layout attributes choose which
 * dimension fits the available space, and the other follows from the ratio. An optional ancestor,
 * scaled by per-axis ratios, can cap that space. All of the work happens in onMeasure, which hands
 * exact specs to ImageView's own measuring.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/* ImageView that keeps the drawable's aspect ratio, optionally limited by the size of an ancestor view. */
public class AspectRatioImageView extends ImageView
{
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView (Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Attributes are read by styleable index: 0 holds the fit flags, 1 the ancestor id, and 2 and 3 the
		// width and height ratios.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Fit direction flags: bit 1 fits the width, bit 2 fits the height
		fitWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1);
		fitHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2);
		// View.NO_ID means no ancestor id is set, so no ancestor limit applies.
		parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_aspectParent, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectRatioX, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectRatioY, 1.0f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure (int spec_width, int spec_height)
	{
		final int spec_mode_width = MeasureSpec.getMode(spec_width);
		final int spec_mode_height = MeasureSpec.getMode(spec_height);
		final int spec_size_width = MeasureSpec.getSize(spec_width);
		final int spec_size_height = MeasureSpec.getSize(spec_height);
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// The available content size is the spec size minus padding; the padding is added back
		// when the final specs are built.
		double maxWidth = spec_size_width - horizontalPadding;
		double maxHeight = spec_size_height - verticalPadding;

		double parentMaxWidth = 0.0;
		double parentMaxHeight = 0.0;

		// The ancestor cap is only looked up when an ancestor id is set and at least one ratio
		// differs from 1.0; with both ratios at 1.0 the ancestor is ignored.
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			ViewParent parent = getParent();
			// The root of the hierarchy has a parent that is not a View
			while (parent instanceof View)
			{
				View v = (View)parent;
				if (v.getId() == parentViewId)
				{
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null)
					{
						// A positive layout size is a fixed size and is used directly; otherwise
						// (match_parent, wrap_content) the ancestor's last measured size is used.
						// For example, a measured width of 1000 with widthRatio 0.5 and 20 px of
						// padding gives a cap of 480.
						if (params.width > 0)
							parentMaxWidth = ((double)params.width * widthRatio) - horizontalPadding;
						else
							parentMaxWidth = ((double)v.getMeasuredWidth() * widthRatio) - horizontalPadding;
						if (params.height > 0)
							parentMaxHeight = ((double)params.height * heightRatio) - verticalPadding;
						else
							parentMaxHeight = ((double)v.getMeasuredHeight() * heightRatio) - verticalPadding;
						// A cap of zero or less, such as one from an ancestor not yet measured, is
						// ignored, and a cap can only shrink the space, never grow it.
						if (parentMaxHeight > 0 && maxHeight > parentMaxHeight)
							maxHeight = parentMaxHeight;
						if (parentMaxWidth > 0 && maxWidth > parentMaxWidth)
							maxWidth = parentMaxWidth;
					}
					// The search stops at the first matching ancestor even if it has no layout
					// params.
					break;
				}
				else
				{
					parent = v.getParent();
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null)
		{
			if (fitWidth && fitHeight)
			{
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				if (w > 0.0 && h > 0.0)
				{
					// When fitting both axes, the smaller scale factor keeps the whole image
					// inside the space. For example, a 200x100 drawable in a 300x100 space gives
					// factors 1.5 and 1.0, so it measures 200x100.
					double correctionW = Math.abs(maxWidth / w);
					double correctionH = Math.abs(maxHeight / h);
					double correction = Math.min(correctionW, correctionH);
					w = (w * correction);
					h = (h * correction);

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(h + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					// Drawables without an intrinsic size, such as plain colours, fall back to
					// normal measuring.
					super.onMeasure(spec_width, spec_height);
				}
			}
			else if  (fitWidth)
			{
				double w = d.getIntrinsicWidth();
				if (w > 0.0)
				{
					// The width fits the space and the height follows: a 200x100 drawable in a 400
					// px wide space gives a ratio of 2 and an exact height of 200 plus padding.
					double ratio = maxWidth / w;
					double h = (double)d.getIntrinsicHeight() * ratio;
					super.onMeasure(spec_width, MeasureSpec.makeMeasureSpec((int)(h + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(spec_width, spec_height);
				}
			}
			else if  (fitHeight)
			{
				double h = d.getIntrinsicHeight();
				if (h > 0.0)
				{
					double ratio = maxHeight / h;
					double w = (double)d.getIntrinsicWidth() * ratio;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), spec_height);
				}
				else
				{
					super.onMeasure(spec_width, spec_height);
				}
			}
			else
			{
				super.onMeasure(spec_width, spec_height);
			}
		}
		else
		{
			super.onMeasure(spec_width, spec_height);
		}
	}
}
