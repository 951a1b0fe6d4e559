/*
 * A RelativeLayout held at a 4:3 width-to-height shape that lets its children see touches first
 * and then consumes any touch that reaches it.
 */
package com.jalvanex.abeauto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.jalvanex.abelib.util.ABELog;

public class TvLayout extends RelativeLayout {
	private static final String TAG = "TvLayout";

	public TvLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TvLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TvLayout(Context context) {
        super(context);
    }

    // Height is forced to 3/4 of the measured width (4:3 ratio)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// EXACTLY ignores the parent's height limit: a width of 800 yields height 600, and 801
    	// gives 600.75, truncated to 600.
    	int heightMode = MeasureSpec.EXACTLY;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int newHeight = (int) ((width * 3.0f) / 4.0f);
        int newHeightSpec = MeasureSpec.makeMeasureSpec(newHeight, heightMode);
        super.onMeasure(widthMeasureSpec, newHeightSpec);
    }
    
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		ABELog.d(TAG, "onInterceptTouchEvent");
		// Never intercepting leaves each touch to the children first.
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ABELog.d(TAG, "onTouchEvent");
		boolean result = super.onTouchEvent(event);
		ABELog.d(TAG, "onTouchEvent result = " + result);
		// The superclass result is only logged; returning true keeps the rest of the gesture here
		// instead of passing it up to the parent.
		return true;
	}
}
