/*
 * Builds a tabbed ViewPager of AlertListFragment pages whose number depends on whether
 * CreditManager's current user is an admin. onCreateView inflates the pager and tab strip and then
 * calls createViewPagerPages. That method rebuilds the page descriptors, installs a new
 * SectionsPagerAdapter on the child fragment manager, binds the tab strip and reports page 0 as
 * selected. Page changes from the tab strip go through onPageSelected to the listener that
 * onAttach takes from the fragment handler. createViewPagerPages is public and can rebuild the
 * pages again, but it needs the pager and tab views that onCreateView sets.
 */
package com.jalvanex.abeauto.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvanex.abeauto.adapters.SectionsPagerAdapter;
import com.jalvanex.abeauto.adapters.SectionsPagerAdapter.ContentDescriptor;
import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.model.UserEntity;
import com.astuetz.PagerSlidingTabStrip;

import dgirard.radar.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentAlertContainer extends ABaseFragment
        implements ViewPager.OnPageChangeListener {
    /**************************************************
     *              CONSTANTS
     **************************************************/
    private static final String TAG = FragmentAlertContainer.class.getCanonicalName();
    /**
     * Recomputed on every call to createViewPagerPages: 3 pages, or 4 for admins.
     */
    private int mPageCount = 3;


    /**************************************************
     *              UI Objects
     **************************************************/
    private List<ContentDescriptor> mViewPagerFragmentList;
    /**
     * Set in onCreateView; getCurrentPage and createViewPagerPages depend on it.
     */
    private ViewPager mViewPager;
    private PagerSlidingTabStrip tabs;



    /**************************************************
     *              Internal Objects
     **************************************************/
    private FragmentAlertContainer_EventListener mListener;
    /**
     * A new adapter replaces this on every createViewPagerPages call.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;


    /**************************************************************************************************
     *
     *                                          INTERFACE
     *
     **************************************************************************************************/
    public interface FragmentAlertContainer_EventListener {
        /**
         * Receives the zero-based index of the selected page.
         */
        void onPageSelected(int page);
    }


    /**************************************************************************************************
     *
     *                                          METHODS
     *
     **************************************************************************************************/
    @Override
    public void onAttach(ABaseFragmentHandler fragmentHandler) {
        try {
            // If the handler does not implement the listener interface, this throws a
            // ClassCastException whose message names the required interface.
            mListener = (FragmentAlertContainer_EventListener) fragmentHandler;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    ABaseFragmentHandler.class.getCanonicalName()
                            + " must extends "
                            + getClass().getCanonicalName()
                            + "_EventListener");
        }
    }

    public int getCurrentPage() {
        // Valid only after onCreateView has assigned mViewPager.
        return mViewPager.getCurrentItem();
    }

    public void createViewPagerPages() {
        ABELog.d(TAG, "createViewPagerPages");
        // The list is created once and reused across rebuilds; it is cleared below.
        if (mViewPagerFragmentList == null)
            mViewPagerFragmentList = new ArrayList<ContentDescriptor>();

        // A null user, like a non-admin one, gets 3 pages.
        UserEntity user = CreditManager.getInstance().getUser();
        if (user != null && user.getAdmin()) {
            mPageCount = 4;
        }
        else {
            mPageCount = 3;
        }
        ABELog.d(TAG, "createViewPagerPages mPageCount = " + mPageCount );
        // Cleared so a rebuild replaces the previous pages rather than appending to them.
        mViewPagerFragmentList.clear();
        // Each descriptor's index equals its page position, from 0 to mPageCount - 1.
        for (int i = 0; i < mPageCount; i++) {
            // Every page is an AlertListFragment and differs only by index and title. For a
            // non-admin, i runs from 0 to 2 and gives the added, thanked and contested pages.
            // Admins also get the proposed page at index 3.
            if (i == 0)
                mViewPagerFragmentList.add(
                        new ContentDescriptor(0,
                                getString(R.string.alert_main_poi_added_title),
                                AlertListFragment.class)
                );
            else if (i == 1)
                mViewPagerFragmentList.add(
                        new ContentDescriptor(1,
                                getString(R.string.alert_main_poi_thanked_title),
                                AlertListFragment.class)
                );
                else if (i == 2)
                mViewPagerFragmentList.add(
                        new ContentDescriptor(2,
                                getString(R.string.alert_main_poi_contested_title),
                                AlertListFragment.class)
                );
            else if (i==3)
                mViewPagerFragmentList.add(
                        new ContentDescriptor(3,
                                getString(R.string.alert_main_poi_proposed_title),
                                AlertListFragment.class)
                );
        }


        // Uses the child fragment manager, so the page fragments are nested inside this fragment.
        mSectionsPagerAdapter = new SectionsPagerAdapter(
                getChildFragmentManager(), mViewPagerFragmentList
        );
        // The hash of a fixed string is the same on every call, so the pager keeps one id across
        // rebuilds and recreated views.
        mViewPager.setId("VP".hashCode());
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Must follow setAdapter, because the strip builds its tabs from the pager's adapter.
        tabs.setViewPager(mViewPager);
        tabs.setShouldExpand(true);
        // The tab strip passes the pager's page events on to this fragment.
        tabs.setOnPageChangeListener(this);
        // Reports the starting page right away, so the listener knows it before any swipe.
        onPageSelected(0);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ABELog.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_main_alert, container, false);
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);

        // Needs mViewPager and tabs, which are assigned just above.
        createViewPagerPages();
        return rootView;
    }

    /***********************************
     *
     *          ViewPager methods
     *
     ***********************************/
    /*
    *
    * Called when a page is scrolled
    */
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    /*
    *
    * Called when a page was selected
    */
    @Override
    public void onPageSelected(int position) {
        // Skipped while no listener is set.
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    /*
    *
    * Called on page scroll state changed
    */
    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
