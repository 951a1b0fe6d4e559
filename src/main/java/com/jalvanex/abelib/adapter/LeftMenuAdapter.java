/*
 * Groups SampleItems into sections by section id and shows them with one row type, section headers
 * and no dividers. notifyDataSetChanged regroups the item list into the base class's container
 * before the base decides whether to rebuild positions. Items marked blockable are disabled, and
 * drawn disabled, while the user is not authenticated.
 */
package com.jalvanex.abelib.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvanex.abelib.R;

import java.util.ArrayList;
import java.util.List;

public class LeftMenuAdapter extends ASectionAdapter<SampleItem> {

	private static final int SECTION_RESOURCE_ID = R.layout.left_menu_section;
	private static final int SECTION_CAPTION_TEXVIEW_ID = R.id.list_section_caption;
	private List<SampleItem> mList;
	private SparseArray<Section<SampleItem>> mMapSection = new SparseArray<Section<SampleItem>>();
	private final ArrayList<Section<? extends SampleItem>> mSectionsWithElements;
	private boolean isUserAuthent=false;

	public LeftMenuAdapter(Context context, List<SampleItem> list) {
		super(context, NO_DIVIDER_LAYOUT);
		// Same list object as the base container, so sectionize writes straight into what the base
		// adapter reads.
		mSectionsWithElements = getSectionsContainer();

		mList = list;

	}

	/**
	 * Regrouping must come first, because the base compares the container's hash to decide whether
	 * to rebuild positions.
	 */
	@Override
	public void notifyDataSetChanged() {
		sectionize(mList);
		super.notifyDataSetChanged();
	}

	public boolean isUserAuthent() {
		return isUserAuthent;
	}

	/**
	 * Only stores the flag; call notifyDataSetChanged afterwards so rows redraw with the new
	 * enabled state.
	 */
	public void setUserAuthentState(boolean isAuthent) {
		this.isUserAuthent = isAuthent;
	}

	@Override
	public boolean isFastScrollOverlayEnabled() {
		return false;
	}

	@Override
	public int getElementViewType(Section<? extends SampleItem> section,
			int postion) {
		return 0;
	}

	@Override
	public int getElementViewTypeCount() {
		return 1;
	}

	@Override
	public View getViewFor(Section<? extends SampleItem> section,
			View convertView, ViewGroup parent) {
		View result = convertView;
		if (result == null) {
			result = mInflater.inflate(SECTION_RESOURCE_ID, parent, false);
		}
		TextView tv = (TextView) result.findViewById(SECTION_CAPTION_TEXVIEW_ID);
		tv.setText(section.caption);
		return result;
	}

	/**
	 * Starts from the base rule, which enables element rows only, and also disables blockable
	 * items until the user is authenticated.
	 */
	@Override
	public boolean isEnabled(int position) {
		boolean result = super.isEnabled(position);
		if (getItem(position) instanceof SampleItem) {
			SampleItem item = (SampleItem) getItem(position);
			if (item.canBeBlockIfUserNotAuthent) {
				result &= isUserAuthent;
			}
		}
		return result;

	}

	@Override
	public View getViewFor(SampleItem element, int postionNumber,
			int indexInList, View convertView, ViewGroup parent) {

		// Inflated without a parent, so layout params from the row layout's root are not applied.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext())
					.inflate(R.layout.row, null);
		}
		View main=convertView.findViewById(R.id.main_layout);
		TextView tv = (TextView) convertView.findViewById(R.id.row_title);
		tv.setText(element.tag);
		if (element.canBeBlockIfUserNotAuthent) {
			main.setEnabled(isUserAuthent);
		}else{
			main.setEnabled(true);
		}
		return convertView;

	}

	/**
	 * Sections appear in the order each id is first seen, and items keep list order within a
	 * section. The caption comes from the first item with that id, and a null caption makes the
	 * Section constructor throw. Example: ids 2, 1, 2 give section 2 with two items, then section
	 * 1.
	 */
	private void sectionize(List<SampleItem> list) {
		mSectionsWithElements.clear();
		mMapSection.clear();
		for (SampleItem item : list) {
			Section<SampleItem> sect = mMapSection.get(item.section.id);
			if (sect == null) {
				sect = new Section<SampleItem>(item.section.caption,
						new ArrayList<SampleItem>());
				mMapSection.put(item.section.id, sect);
				mSectionsWithElements.add(sect);
			}
			sect.elements.add(item);
		}

	}
}
