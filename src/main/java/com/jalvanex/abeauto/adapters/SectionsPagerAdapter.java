/*
 * Supplies view pager pages from a list of descriptors, each naming a fragment class, a title and
 * an id. Each fragment is created on first request, given its descriptor id as an argument, and
 * cached by position until the pager destroys it.
 */
package com.jalvanex.abeauto.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

	/** Identifiant de l'argument contenant l'identifiant de ce fragment */
	public static final String INNER_FRAGMENT_ARGUMENT__ID = "innerid";

	private List<ContentDescriptor> mContent;

	/**
	 * One slot for each descriptor, sized once in the constructor, so the descriptor list must not
	 * grow afterwards.
	 */
	private Fragment[] mInstances;

	public SectionsPagerAdapter(FragmentManager pFm, List<ContentDescriptor> pContent) {
		super(pFm);
		mContent = pContent;
		mInstances = new Fragment[mContent.size()];
	}

	@Override
	public Fragment getItem(int position) {
		// Creates the fragment by reflection only when the slot is empty, and needs a public
		// no-argument constructor.
		if (mInstances[position] == null) {
			final ContentDescriptor descriptor = mContent.get(position);
			Class<Fragment> fragmentClass = descriptor.mFragmentClass;
			Fragment result = null;
			try {
				result = fragmentClass.newInstance();

				Bundle args = new Bundle();
				// Passes the descriptor id so the fragment can read it back under
				// INNER_FRAGMENT_ARGUMENT__ID.
				args.putInt(INNER_FRAGMENT_ARGUMENT__ID, descriptor.mId);
				
				result.setArguments(args);
			} catch (Exception e) {
			}
			mInstances[position] = result;
		}
		return mInstances[position];
	}

	@Override
	public int getCount() {
		return mContent.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mContent.get(position).mTitle;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// Clears the cache slot so the next getItem for this position builds a new instance.
		mInstances[position] = null;
	}

	/**
	 * Structure contenant les informations necessaires a la generation d'un element du viewpager
	 */
	public static class ContentDescriptor {

		public int mId;
		public CharSequence mTitle;
		private Class mFragmentClass;

		public ContentDescriptor(int pId, CharSequence pTitle, Class pFragmentClass) {
			this.mId = pId;
			this.mTitle = pTitle;
			this.mFragmentClass = pFragmentClass;
		}
	}

}
