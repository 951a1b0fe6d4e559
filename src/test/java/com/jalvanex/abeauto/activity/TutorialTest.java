/*
 * Checks the tutorial screens' ViewPager and PageIndicator: five pages, and an indicator whose
 * drawn state follows the pager or its own adapter. Each test builds its activity through
 * Robolectric. The helper dots reads the page count and current page out of the indicator's
 * background drawable by reflection. idle runs after each change so the indicator has updated
 * before it is read.
 */
package com.jalvanex.abeauto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.jalvanex.abelib.view.PageIndicator;
import com.jalvanex.abelib.view.PageIndicatorAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import dgirard.radar.AppTest;
import dgirard.radar.R;

public class TutorialTest extends AppTest {

	@Test
	public void demoShowsFivePagesWithAnIndicatorThatFollowsThePager() {
		HomeActivity home = launch();
		shadowOf(home).clickMenuItem(R.id.menu_demo);
		// The demo screen is built from the intent the menu item started, so it gets whatever
		// extras the home screen put in it.
		Activity demo = Robolectric.buildActivity(DemoPageActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		// The manifest's other tutorial screen shows the same pages.
		Activity downloader = Robolectric.buildActivity(ABEautoDownloaderPageActivity.class).setup().get();
		for (Activity tutorial : Arrays.asList(demo, downloader)) {
			ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewpager);
			assertEquals(5, pager.getAdapter().getCount());
			assertEquals("5 dots, page 0", dots(tutorial));
			// Moving to page 3 must move the mark while the count stays at 5.
			pager.setCurrentItem(3);
			idle();
			assertEquals("5 dots, page 3", dots(tutorial));
		}
	}

	@Test
	public void anIndicatorShowsThePageCountOfItsAdapter() {
		Activity demo = Robolectric.buildActivity(DemoPageActivity.class).setup().get();
		PageIndicatorAdapter adapter = new PageIndicatorAdapter();
		// A hand-made adapter with 3 pages replaces the pager's count, so the indicator must show
		// 3 dots, not the pager's 5.
		adapter.isVisible = true;
		adapter.mPageCount = 3;
		((PageIndicator) demo.findViewById(R.id.demo_page_indicator)).setAdapter(adapter);
		idle();
		assertEquals("3 dots, page 0", dots(demo));
	}

	@Test
	public void twoIndicatorsOnScreenKeepTheirOwnPageCounts() {
		Activity demo = Robolectric.buildActivity(DemoPageActivity.class).setup().get();
		View indicator = demo.findViewById(R.id.demo_page_indicator);
		// A second indicator with 3 pages sits beside the first; the first must keep its 5 dots,
		// so the page count is not shared between instances.
		PageIndicator other = new PageIndicator(demo);
		other.setNumberOfPages(3);
		((ViewGroup) indicator.getParent()).addView(other);
		indicator.requestLayout();
		idle();
		assertEquals("5 dots, page 0", dots(demo));
	}

	@Test
	public void anIndicatorDetachedAndAttachedAgainStillFollowsThePager() {
		Activity demo = Robolectric.buildActivity(DemoPageActivity.class).setup().get();
		View indicator = demo.findViewById(R.id.demo_page_indicator);
		// Removing and re-adding the view detaches and attaches it to the window; after that,
		// selecting page 2 must still reach the indicator.
		ViewGroup parent = (ViewGroup) indicator.getParent();
		parent.removeView(indicator);
		parent.addView(indicator);
		((ViewPager) demo.findViewById(R.id.viewpager)).setCurrentItem(2);
		idle();
		assertEquals("5 dots, page 2", dots(demo));
	}

	/**
	 * The dots the indicator draws and the one it marks. The host draws no pixels on every
	 * machine, so this reads what the indicator's drawable is set to draw.
	 */
	private static String dots(Activity tutorial) {
		View indicator = tutorial.findViewById(R.id.demo_page_indicator);
		// The reflected values only mean something for a shown indicator, so visibility is
		// asserted first.
		assertTrue(indicator.isShown());
		Object drawable = indicator.getBackground();
		return ReflectionHelpers.getField(drawable, "mNumberOfPages") + " dots, page "
				+ ReflectionHelpers.getField(drawable, "mCurrentPage");
	}
}
