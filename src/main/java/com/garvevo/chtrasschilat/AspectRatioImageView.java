/*
 * Sizes an image view so that it keeps its drawable's aspect ratio. The constructor reads the
 * match flags, an optional ancestor id and the width and height ratios from styled attributes.
 * onMeasure first shrinks the content space to a fraction of that ancestor's size, then derives
 * exact measure specs from the drawable's intrinsic size for the matched dimensions. With no
 * drawable, non-positive intrinsic sizes or no flag set, it defers to ImageView.
 */
package com.garvevo.chtrasschilat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that changes its size appropriate for the drawable image it holds.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
    	super(context, attrs, defaultStyle);
    	// aspectMatch holds bit flags: 0x01 matches width, 0x02 matches height, 3 both. The default 0
    	// leaves measuring to ImageView.
    	final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
    	final int mode = a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0);
    	matchWidth = (mode & 0x01) == 0x01;
    	matchHeight = (mode & 0x02) == 0x02;
    	// The ancestor limit applies only when an id is set and at least one ratio differs from
    	// its default of 1.0.
    	parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParent, View.NO_ID);
    	widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
    	heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

		double fitWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double fitHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

    	// Limit the available size to a fraction of the given container, if one is set
    	if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
    		View current = (View)getParent();
    		// Walks up the parent chain to the first ancestor whose id equals parentId, stopping
    		// there or at the top.
    		while (current != null) {
    			if (current.getId() == parentId) {
    	            ViewGroup.LayoutParams lp = current.getLayoutParams();
    				if (lp != null) {
    					double pWidth;
    					double pHeight;
    					
    					// A positive layout size is used first; MATCH_PARENT and WRAP_CONTENT are
    					// negative, so they fall back to the ancestor's last measured size.
    					// Example: lp.width 400, widthRatio 0.5, padding 20 gives pWidth 180.
    					if (lp.width > 0) {
    						pWidth = (lp.width * widthRatio) - paddingWidth;
    					} else {
    						pWidth = (current.getMeasuredWidth() * widthRatio) - paddingWidth;
    					}

    					if (lp.height > 0) {
    						pHeight = (lp.height * heightRatio) - paddingHeight;
    					} else {
    						pHeight = (current.getMeasuredHeight() * heightRatio) - paddingHeight;
    					}
    					
    					// The limit only shrinks the fit size, and it is ignored when it works out
    					// non-positive.
    					if (pHeight > 0 && fitHeight > pHeight)
    						fitHeight = pHeight;
    					if (pWidth > 0 && fitWidth > pWidth)
    						fitWidth = pWidth;
    				}

    				break;
    			}
    			current = (View)current.getParent();
    		}
    	}
        
    	final Drawable d = getDrawable();
        if (d == null) {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	return;
        }
        
        // Both flags scale the drawable uniformly by the smaller fit ratio, and adding 0.5 before
        // the int cast rounds the result. Example: drawable 200x100 with fit 300x100 gives scales
        // 1.5 and 1.0, so the view is 200x100 plus padding.
        if (matchWidth && matchHeight) {
        	final double dIntW = d.getIntrinsicWidth();
        	final double dIntH = d.getIntrinsicHeight();

        	if (dIntW > 0 && dIntH > 0) {
        		final double scaleX = fitWidth / dIntW;
        		final double scaleY = fitHeight / dIntH;
        		final double scale = Math.min(Math.abs(scaleX), Math.abs(scaleY));

	            super.onMeasure(
	            	MeasureSpec.makeMeasureSpec((int)(dIntW * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
	            	MeasureSpec.makeMeasureSpec((int)(dIntH * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
	        	);
        	} else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        } else if (matchWidth) {
        	// The width spec passes through, and the height is fitWidth times height over width.
        	// Example: fit 300 with drawable 200x100 gives 150 plus padding.
        	final double dIntW = d.getIntrinsicWidth();
        	
        	if (dIntW > 0) {
	        	final double dIntH = d.getIntrinsicHeight();
	            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(fitWidth * dIntH / dIntW + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
        	} else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        } else if (matchHeight) {
        	// Mirror case: the height spec passes through, and the width is fitHeight scaled by
        	// width over height.
        	final double dIntH = d.getIntrinsicHeight();
        	
        	if (dIntH > 0) {
	        	final double dIntW = d.getIntrinsicWidth();
	            super.onMeasure(MeasureSpec.makeMeasureSpec((int)(fitHeight * dIntW / dIntH + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        	} else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
}
