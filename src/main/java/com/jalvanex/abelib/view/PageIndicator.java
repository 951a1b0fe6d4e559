/*
 * Shows page dots as a SeekBar background. A PageIndicatorAdapter holds the page count, current
 * page and visibility, and its notifyChanged() pushes them through PageIndicatorObserver into
 * update(), which feeds PageIndicatorBackgroundDrawable. The bar's own thumb is transparent and
 * its progress is held at zero, so only the drawable's dots show. The observer is registered while
 * the view is attached and removed on detach.
 */
package com.jalvanex.abelib.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class PageIndicator extends SeekBar {

	private PageIndicatorAdapter mAdapter;
	private PageIndicatorObserver mObserver = new PageIndicatorObserver();
	private PageIndicatorBackgroundDrawable mProgressBarBackground;
	private boolean mObserving = false;
	
	/**
	 * This instance's count, which onLayout re-applies.
	 */
	private int mNumberOfPages = 0;

	public PageIndicator(Context context) {
		super(context);
		init();
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Registers the observer and calls notifyChanged() at once, so the view shows the adapter's
	 * current fields before any later change; a null adapter only clears the reference.
	 */
	public void setAdapter(PageIndicatorAdapter adapter) {
		mAdapter = adapter;
		
		if (adapter != null) {
			adapter.registerObserver(mObserver);
			mObserving = true;
			adapter.notifyChanged();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Observes again after a detach.
		if (mAdapter != null && !mObserving) {
			mAdapter.registerObserver(mObserver);
			mObserving = true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mAdapter != null) {
			// Removes only this view's observer; onAttachedToWindow registers it again.
			mAdapter.unregisterObserver(mObserver);
			mObserving = false;
		}
		
		super.onDetachedFromWindow();
	}

	/**
	 * Paddings are copied into the drawable only here, so padding changed later does not reach it.
	 */
	private void init() {
		mProgressBarBackground = new PageIndicatorBackgroundDrawable(getContext(), getResources());
		mProgressBarBackground.setLeftPadding(getPaddingLeft());
		mProgressBarBackground.setRightPadding(getPaddingRight());
		setBackgroundDrawable(mProgressBarBackground);
		setThumb(new ColorDrawable(Color.TRANSPARENT));

	}
	
	/**
	 * Reads the adapter's public fields; it runs only from the observer, which is registered only
	 * when mAdapter is set.
	 */
	private void update() {
		setVisibility(mAdapter.isVisible ? View.VISIBLE : View.INVISIBLE);
		setNumberOfPages(mAdapter.mPageCount);
		setCurrentPage(mAdapter.mCurrentPage);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Bounds are set before the page count is re-applied, because the drawable derives each
		// dot's width from its bounds width.
		mProgressBarBackground.setBounds(0, 0, getWidth(), getHeight());
		mProgressBarBackground.setNumberOfPages(mNumberOfPages);
	}
	
	public void setCurrentPage(int page) {
		// The current page is shown only by which dot the drawable draws with the thumb drawable,
		// not by SeekBar progress.
		setProgress(0);
		mProgressBarBackground.setPage(page);
		invalidate();
	}
	
	public void setNumberOfPages(int numberOfPages) {
		mProgressBarBackground.setNumberOfPages(numberOfPages);
		mNumberOfPages = numberOfPages;
		// postInvalidate lets this be called from a thread other than the UI thread.
		postInvalidate();
	}
	
	public void setFakeThumbDrawable(Drawable drawable) {
		mProgressBarBackground.setFakeIndicatorDrawable(drawable);
	}

	private class PageIndicatorObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			PageIndicator.this.update();
			super.onChanged();
		}
	}
}
