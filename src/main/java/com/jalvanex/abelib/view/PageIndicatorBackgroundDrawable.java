/*
 * Draws a row of equal-width bars, one per page, by reusing a single View that is never attached
 * to a window. setNumberOfPages measures and lays that View out at the slot size, and draw()
 * translates the canvas to each slot, swaps the View's background to the thumb or the other
 * drawable, and draws it.
 */
package com.jalvanex.abelib.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.jalvanex.abelib.R;

public class PageIndicatorBackgroundDrawable extends Drawable {

	private View mFakeThumb;
	private int mNumberOfPages;
	
	private Drawable mThumbDrawable;
	private Drawable mFakeThumbDrawable;
	
	private int mPaddingRight = 0;
	private int mPaddingLeft = 0;
	
	private int mCurrentPage = 0;
	
	private int mSpaceBetweenIndicator;
	private int mHeight;

	public PageIndicatorBackgroundDrawable(Context context, Resources resources) {
		super();
		mThumbDrawable = resources.getDrawable(R.drawable.home_page_indicator_drawable);
		mFakeThumbDrawable = resources.getDrawable(R.drawable.home_page_background_drawable);
		
		mFakeThumb = new View(context);
		mFakeThumb.setBackgroundResource(R.drawable.home_page_background_drawable);
		
		float density = context.getResources().getDisplayMetrics().density;
		// Gap and bar height are both 4 dp in pixels, for example 8 px at density 2.0.
		mSpaceBetweenIndicator = (int) (4 * density);
		mHeight = (int) (4 * density);
	}

	@Override
	public void draw(Canvas canvas) {
		// Centers the bars vertically: with a 20 px tall bound and an 8 px bar, top is 6.
		int top = (getBounds().height() - mFakeThumb.getMeasuredHeight()) / 2;
		
		// Until setNumberOfPages has measured the View its size is zero, so nothing visible is
		// drawn; with zero pages the loop does not run.
		for (int i = 0; i < mNumberOfPages; i++) {
			canvas.save();
			canvas.translate(
					mPaddingLeft + (mFakeThumb.getMeasuredWidth() + mSpaceBetweenIndicator) * i, 
					top);
			
			if (i == mCurrentPage) {
				mFakeThumb.setBackgroundDrawable(mThumbDrawable);
			} else {
				mFakeThumb.setBackgroundDrawable(mFakeThumbDrawable);
			}
			
			mFakeThumb.draw(canvas);
			canvas.restore();
		}
	}
	
	public void setNumberOfPages(int numberOfPages) {
		mNumberOfPages = numberOfPages;
		
		if (numberOfPages > 0) {
			int space = 0;
			if (numberOfPages > 1) {
				space = mSpaceBetweenIndicator * (numberOfPages - 1);
			}
			
			// Example: bounds 300 px wide, paddings 10 each, 5 pages and an 8 px gap give space 32
			// and width (300 - 20 - 32) / 5 = 49 px, the integer division dropping the remainder.
			int width = (getBounds().width() - mPaddingLeft - mPaddingRight - space) / numberOfPages;
			
			mFakeThumb.measure(
					View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));
			mFakeThumb.layout(0, 0, mFakeThumb.getMeasuredWidth(), mFakeThumb.getMeasuredHeight());
		}
	}
	
	public void setFakeIndicatorDrawable(Drawable drawable) {
		mFakeThumbDrawable = drawable;
	}
	
	public void setLeftPadding(int leftPadding) {
		mPaddingLeft = leftPadding;
	}
	
	public void setRightPadding(int rightPadding) {
		mPaddingRight = rightPadding;
	}
	
	public void setPage(int page) {
		mCurrentPage = page;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

}
