/*
 * Shows a swipeable tutorial of five fixed images and keeps a page indicator in step with the page
 * on screen. onCreate builds the image list once and sizes both the pager adapter and the
 * indicator from it. After that, onPageSelected writes each newly selected position into the
 * indicator adapter and notifies it. The other two pager callbacks do nothing.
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

public class ABEautoDownloaderPageActivity extends ActionBarActivity implements
		ViewPager.OnPageChangeListener {

	// **************************************************
	// ***VARIABLES
	// **************************************************
	private ViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;
	private List<DemoHolder> mDemoHolderList;
	private PageIndicator mPageIndicator;
	private PageIndicatorAdapter mPageIndicatorAdapter;

	// **************************************************
	// ***METHODS
	// **************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo);
		
		//DEMO
		mDemoHolderList = new ArrayList<DemoHolder>();
		mDemoHolderList.add(new DemoHolder(R.drawable.tuto_start));
		mDemoHolderList.add(new DemoHolder(R.drawable.tuto_menu));
		mDemoHolderList.add(new DemoHolder(R.drawable.tuto_conduite));
		mDemoHolderList.add(new DemoHolder(R.drawable.tuto_conduite_alerte));
		mDemoHolderList.add(new DemoHolder(R.drawable.tuto_list_poi));

		//VIEWPAGER
		mViewPagerAdapter = new ViewPagerAdapter(this, mDemoHolderList);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.setCurrentItem(0);

		//INDICATOR
		mPageIndicatorAdapter = new PageIndicatorAdapter();
		mPageIndicatorAdapter.isVisible = true;
		// Both the adapter's page count and the indicator view's page count come from the list
		// size, five here. mCurrentPage is not set in onCreate; it is only written in
		// onPageSelected.
		mPageIndicatorAdapter.mPageCount = mDemoHolderList.size();
		mPageIndicator = (PageIndicator) findViewById(R.id.demo_page_indicator);
		mPageIndicator.setAdapter(mPageIndicatorAdapter);
		mPageIndicator.setNumberOfPages(mDemoHolderList.size());
		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The position is zero-based and matches the list index, so swiping to the third image
		// gives 2. The field is written before notifyChanged, so whatever reacts to the
		// notification reads the new position.
		mPageIndicatorAdapter.mCurrentPage = position;
		mPageIndicatorAdapter.notifyChanged();
	}

}
