/*
 * Shows a swipeable tutorial of five full-page images with a page indicator below. onCreate builds
 * the DemoHolder list, hands it to the ViewPager adapter, and sizes the indicator from the same
 * list. onPageSelected keeps the indicator in step with the pager by updating its adapter's
 * current page and notifying it. The scroll callbacks are required by the listener interface and
 * do nothing.
 */
package com.jalvanex.abeauto.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import com.jalvanex.abelib.adapter.ViewPagerAdapter;
import com.jalvanex.abelib.model.DemoHolder;
import com.jalvanex.abelib.view.PageIndicator;
import com.jalvanex.abelib.view.PageIndicatorAdapter;

import dgirard.radar.R;

import java.util.ArrayList;
import java.util.List;

public class DemoPageActivity extends ActionBarActivity implements
	ViewPager.OnPageChangeListener {

    private PageIndicator mPageIndicator;
    private ViewPager mViewPager;
    private PageIndicatorAdapter mPageIndicatorAdapter;
    private ViewPagerAdapter mViewPagerAdapter;
    private List<DemoHolder> mDemoHolderList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_demo);

	mDemoHolderList = new ArrayList<DemoHolder>();
	mDemoHolderList.add(new DemoHolder(R.drawable.tuto_start));
	mDemoHolderList.add(new DemoHolder(R.drawable.tuto_menu));
	mDemoHolderList.add(new DemoHolder(R.drawable.tuto_conduite));
	mDemoHolderList.add(new DemoHolder(R.drawable.tuto_conduite_alerte));
	mDemoHolderList.add(new DemoHolder(R.drawable.tuto_list_poi));

	mViewPagerAdapter = new ViewPagerAdapter(this, mDemoHolderList);

	mViewPager = (ViewPager) findViewById(R.id.viewpager);
	// The listener is set before the adapter, so page changes made while the pager is filled are
	// also reported.
	mViewPager.setOnPageChangeListener(this);
	mViewPager.setAdapter(mViewPagerAdapter);
	mViewPager.setCurrentItem(0);

	mPageIndicatorAdapter = new PageIndicatorAdapter();
	mPageIndicatorAdapter.isVisible = true;
	// Both the indicator adapter and the view get the page count from the list size, so adding an
	// image updates them without further edits.
	mPageIndicatorAdapter.mPageCount = mDemoHolderList.size();

	mPageIndicator = (PageIndicator) findViewById(R.id.demo_page_indicator);
	mPageIndicator.setAdapter(mPageIndicatorAdapter);

	mPageIndicator.setNumberOfPages(mDemoHolderList.size());
    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset,
	    final int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
	// Pages are numbered from 0, matching the ViewPager position, so the first image is page 0.
	mPageIndicatorAdapter.mCurrentPage = position;
	mPageIndicatorAdapter.notifyChanged();

    }
}
