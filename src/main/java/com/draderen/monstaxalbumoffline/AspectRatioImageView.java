/*
 * Sizes an ImageView so its drawable keeps its own proportions within the space it is offered. The
 * constructor reads the adjust bits, an optional ancestor id and two ratios from XML attributes.
 * onMeasure first caps the padded space by a fraction of that ancestor's size, then picks one of
 * three scaling branches from the adjust bits. Each branch passes exact specs to the base class.
 * Without a drawable, without adjust bits, or when a needed intrinsic size is not positive, the
 * incoming specs pass through unchanged.
 */
package com.draderen.monstaxalbumoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Fractions of the referenced ancestor's width and height that this view may use; both default
	 * to 1, which leaves the cap step out entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of an ancestor whose size caps this view; View.NO_ID when the attribute is absent.
	 */
	private final int referenceViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit set: bit 1 turns on adjustWidth and bit 2 turns on adjustHeight, so
		// a value of 3 turns on both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Only the spec sizes are used, not their modes, so an unbounded spec is treated as a
        // plain number of pixels.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// Limit the available size to a fraction of the referenced ancestor's size
		if(referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the parent chain until the first view with the matching id; if none
			// matches, no cap is applied.
			View parent = getParent() instanceof View ? (View)getParent() : null;
			while(parent != null) {
				if(parent.getId() == referenceViewId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if(params != null) {
						// An explicit positive layout size wins over the measured size, because
						// the ancestor may not have been measured yet in this pass. Example: width
						// 1000, widthRatio 0.5, padding 20 gives 480, so an available width of 600
						// drops to 480.
						double referenceWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
						double referenceHeight = params.height > 0 ? params.height : parent.getMeasuredHeight();
						referenceWidth = referenceWidth * widthRatio - horizontalPadding;
						referenceHeight = referenceHeight * heightRatio - verticalPadding;
						if(referenceWidth > 0.0 && availableWidth > referenceWidth) {
							availableWidth = referenceWidth;
						}
						if(referenceHeight > 0.0 && availableHeight > referenceHeight) {
							availableHeight = referenceHeight;
						}
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}
		
        Drawable d = getDrawable();
        if(d != null) {
        	if(adjustWidth && adjustHeight) {
        		double intrinsicWidth = d.getIntrinsicWidth();
        		double intrinsicHeight = d.getIntrinsicHeight();
        		if(intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
        			// Scales to fit inside both limits. Example: drawable 200x100 in 480x300 gives
        			// factors 2.4 and 3; the smaller, 2.4, yields 480x240 plus padding. Math.abs
        			// keeps the factor from going negative when padding exceeds the spec size.
        			double widthFactor = Math.abs(availableWidth / intrinsicWidth);
        			double heightFactor = Math.abs(availableHeight / intrinsicHeight);
        			double factor = Math.min(widthFactor, heightFactor);
                    super.onMeasure(
                    		MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * factor + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                    		MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * factor + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
        		}
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		return;
        	}
        	if(adjustWidth) {
        		double intrinsicWidth = d.getIntrinsicWidth();
        		if(intrinsicWidth > 0.0) {
        			// The width spec is kept and the height follows the drawable's ratio. Example:
        			// 480 wide for a 200x100 drawable gives 240 plus the vertical padding.
        			double newHeight = (availableWidth * d.getIntrinsicHeight() / intrinsicWidth);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
        		}
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		return;
        	}
        	if(adjustHeight) {
        		double intrinsicHeight = d.getIntrinsicHeight();
        		if(intrinsicHeight > 0.0) {
        			// Mirror of the width case: the height spec is kept and the width follows the
        			// drawable's ratio.
        			double newWidth = (availableHeight * d.getIntrinsicWidth() / intrinsicHeight);
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
        		}
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		return;
        	}
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } 
}
