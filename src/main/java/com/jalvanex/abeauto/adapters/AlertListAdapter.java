/*
 * Groups alert points of interest into one section per calendar day and feeds those sections to
 * the sectioned list base class. Each alert is dated by its last update time, or by its creation
 * date when that time is 0. sectionize rebuilds every section from the shared alert list and runs
 * on each notifyDataSetChanged, so callers change the list and then notify. Sections are ordered
 * newest day first, and the alerts inside each section are ordered newest first. The two
 * getViewFor methods then bind a day caption or a single alert row.
 */
package com.jalvanex.abeauto.adapters;

import abe.android.entity.AbePoiEntity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvanex.abeauto.viewholder.AlertViewHolder;
import com.jalvanex.abelib.adapter.ASectionAdapter;
import com.jalvanex.abelib.util.ABELog;

import dgirard.radar.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlertListAdapter extends ASectionAdapter<AbePoiEntity> {

	private static final int SECTION_RESOURCE_ID = R.layout.list_section_default;
	private static final int SECTION_CAPTION_TEXVIEW_ID = R.id.list_section_default__caption;

	/**
	 * Kept as the same list object the caller passed in, so each notifyDataSetChanged regroups
	 * whatever that list holds at that moment.
	 */
	private List<AbePoiEntity> mAlertList;
	/**
	 * Set by onErrorWhileLoadingData and reset at the end of every notifyDataSetChanged, so it
	 * reads true only while the base class is notifying.
	 */
	private boolean hasEncounterErrorWhileLoadingData = false;
	/**
	 * Maps a formatted day caption to its section so that alerts from the same day join one
	 * section; it is emptied at the start of each sectionize.
	 */
	private Map<String, AlertSection<AbePoiEntity>> mMapSection = new HashMap<String, AlertSection<AbePoiEntity>>();

	private AbePoiEntityCompatator mSectionElementComparator = new AbePoiEntityCompatator();

	private SectionDateCompatator mSectionComparator = new SectionDateCompatator();

	/**
	 * Holds the base class's own section container, which sectionize clears and refills in place.
	 */
	private final ArrayList<Section<? extends AbePoiEntity>> mSectionsWithElements;
	/**
	 * Holds the same sections with their start dates so they can be sorted by date before being
	 * copied into mSectionsWithElements.
	 */
	private final ArrayList<AlertSection<? extends AbePoiEntity>> mAlertSectionsWithElements;

	public AlertListAdapter(final Context pContext, final List<AbePoiEntity> pAlertList) {
		super(pContext, -1);

		this.mAlertList = pAlertList;
		mSectionsWithElements = getSectionsContainer();
		mAlertSectionsWithElements = new ArrayList<AlertSection<? extends AbePoiEntity>>();
	}

	public void onErrorWhileLoadingData() {
		hasEncounterErrorWhileLoadingData = true;

		notifyDataSetChanged();
	}

	public boolean hasEncounterErrorWhileLoadingData() {
		return hasEncounterErrorWhileLoadingData;
	}

	@Override
	public void notifyDataSetChanged() {
		// Sections must be rebuilt before the base class notifies, so observers read the regrouped
		// data rather than the old sections.
		sectionize(mAlertList);
		super.notifyDataSetChanged();
		hasEncounterErrorWhileLoadingData = false;
	}

	/**
	 * {@inheritDoc}: here, the caption is a String.
	 * <p>
	 * This class expects that <code>convertView</code> is either <code>null</code> or a layout containing a {@link TextView}.
	 */
	@Override
	public View getViewFor(final Section<? extends AbePoiEntity> pSection, View pConvertView, final ViewGroup pParent) {
		View view;
		if (pConvertView == null) {
			view = mInflater.inflate(SECTION_RESOURCE_ID, pParent, false);
		} else {
			view = pConvertView;
		}

		/* dans ce layout on attend un TextView dans R.id.list_section_default__caption */
		TextView text;
		// A wrong view type under the caption id is rethrown as IllegalStateException with the
		// cast failure kept as the cause.
		try {
			text = (TextView) view.findViewById(SECTION_CAPTION_TEXVIEW_ID);
		} catch (ClassCastException e) {
			throw new IllegalStateException("AFilteredListAdapter requires the resource ID to be a TextView", e);
		}
		text.setText(pSection.caption);

		return view;
	}

	/**
	 * {@inheritDoc}: here, the element is an {@link AbePoiEntity}.
	 * <p>
	 * This class expects that <code>convertView</code> is either <code>null</code> or a view whose tag is an
	 * {@link AlertViewHolder}.
	 */
	@Override
	public View getViewFor(final AbePoiEntity element, int globalPosition, int pLocalPosition, View pConvertView, final ViewGroup pParent) {
		View view;
		AlertViewHolder viewHolder;
		if (pConvertView == null) {
			view = mInflater.inflate(R.layout.danger_list_item, pParent, false);

			viewHolder = new AlertViewHolder(view);
			view.setTag(viewHolder);
		} else {
			view = pConvertView;
			// Recycled views come from this method, which always tags them with an
			// AlertViewHolder, because there is only one element view type.
			viewHolder = (AlertViewHolder) view.getTag();
		}

		// The alert is looked up by its position across the whole list rather than by its position
		// inside the section.
		final AbePoiEntity alert = (AbePoiEntity) getItem(globalPosition);

		viewHolder.setContent(getContext(), globalPosition, pLocalPosition, alert);

		return view;
	}

	@Override
	public int getElementViewTypeCount() {
		// With a single row type, any recycled element view can be rebound by the code above.
		return 1;
	}

	@Override
	public int getElementViewType(Section<? extends AbePoiEntity> section, int position) {
		return 0;
	}

	@Override
	public boolean isFastScrollOverlayEnabled() {
		return false;
	}

	private void sectionize(final List<AbePoiEntity> pAlertList) {
		/* you can use any kind of object you want to split the elements, for example an integer */
		mSectionsWithElements.clear();
		mAlertSectionsWithElements.clear();
		mMapSection.clear();

		final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.FULL);

		for (final AbePoiEntity poiEntity : pAlertList) {
			long date = poiEntity.getLastUpdateTime();

			// An update time of 0 means no update, so the creation date is used instead;
			// AbePoiEntityCompatator applies the same rule.
			if (date == 0) {
				date = poiEntity.getCreationDate();
			}

			final Date creationDate = new Date(date);

			// Uses the full date style of the default locale and time zone. Two alerts from 08:00
			// and 18:00 on the same day give the same string and land in one section.
			final String dateFormatted = dateFormatter.format(creationDate);

			AlertSection<AbePoiEntity> section = mMapSection.get(dateFormatted);
			if (section == null) {
				ABELog.d("AlertlistAdapter", "new section dateFormatted: " + dateFormatted + ", date = " + date);
				// The section's date comes from the first alert seen for that day, which is enough
				// to order the days.
				section = new AlertSection<AbePoiEntity>(date, dateFormatted, new ArrayList<AbePoiEntity>());
				mMapSection.put(dateFormatted, section);
				mAlertSectionsWithElements.add(section);
			}

			section.elements.add(poiEntity);
		}

		// Sorting happens before the copy, so the base container receives the days newest first.
		Collections.sort(mAlertSectionsWithElements, mSectionComparator);

		mSectionsWithElements.addAll(mAlertSectionsWithElements);

		// Each day's alerts are then sorted newest first using their update or creation times.
		for (final Section<? extends AbePoiEntity> sectionElementsList : mSectionsWithElements) {
			Collections.sort(sectionElementsList.elements, mSectionElementComparator);
		}
	}

	/**
	 * Orders sections newest first. With lhs 1000 and rhs 2000, resultLong is -(1000-2000) = 1000,
	 * which gives 1, so lhs goes after rhs. Equal dates give -1.
	 */
	private class SectionDateCompatator implements Comparator<AlertSection<? extends AbePoiEntity>> {

		@Override
		public int compare(AlertSection<? extends AbePoiEntity> pLhs, AlertSection<? extends AbePoiEntity> pRhs) {
			long dateL = pLhs.date;
			long dateR = pRhs.date;

			long resultLong = dateL - dateR;

			resultLong = -resultLong;

			final int result;

			if (resultLong > 0) {
				result = 1;
				ABELog.d("AlertlistAdapter", "dateL < DateR : " + pLhs.caption + ", < " + pRhs.caption);

			} else {
				ABELog.d("AlertlistAdapter", "dateL > DateR : " + pLhs.caption + ", > " + pRhs.caption);
				result = -1;
			}

			return result;
		}

	}

	/**
	 * Orders alerts newest first by last update time, or by creation date when that time is 0. For
	 * example, 5000 against 3000 gives -(2000), which returns -1, so 5000 comes first. Equal times
	 * return 0.
	 */
	private class AbePoiEntityCompatator implements Comparator<AbePoiEntity> {

		@Override
		public int compare(AbePoiEntity pLhs, AbePoiEntity pRhs) {
			long dateL = pLhs.getLastUpdateTime();

			if (dateL == 0) {
				dateL = pLhs.getCreationDate();
			}

			long dateR = pRhs.getLastUpdateTime();

			if (dateR == 0) {
				dateR = pRhs.getCreationDate();
			}

			long resultLong = dateL - dateR;
			resultLong = -resultLong;

			final int result;

			if (resultLong > 0) {
				result = 1;
			} else if (resultLong == 0) {
				result = 0;
			} else {
				result = -1;
			}

			return result;
		}

	}

	/**
	 * A section that also carries a date, used only to sort the sections by day.
	 */
	private class AlertSection<T> extends Section<T> {

		/** Date du debut de la section */
		public long date;

		/**
		 * Constructor
		 * 
		 * @param pDate
		 *            date du debut de cette section
		 * @param pCaption
		 * @param pElements
		 */
		public AlertSection(long pDate, CharSequence pCaption, ArrayList<T> pElements) {
			super(pCaption, pElements);
			this.date = pDate;
		}

	}

}
