/*
 * Flattens a list of captioned sections into one position space of header, element and optional
 * divider rows. Subclasses fill the container from getSectionsContainer and then call
 * notifyDataSetChanged, which rebuilds the flat index list only when the container's hash has
 * changed. getCount, getItem, getView and the view-type methods all read that index list. Empty
 * sections are dropped from both the visible sections and the positions. Subclasses supply the
 * header views, element views and element view types, while divider views are inflated here.
 */
package com.jalvanex.abelib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.jalvanex.abelib.util.ABELog;

import java.util.ArrayList;

/**
 * Base class for section adapters which may have views of different types.
 */
public abstract class ASectionAdapter<T> extends BaseAdapter implements SectionIndexer {

    /**
     * A section whose caption equals this string gets no header row, so its elements follow the
     * previous section directly.
     */
    public static final String SECTION_WITHOUT_HEADER = "__";
    /**
     * An empty caption still gets a header row, because only SECTION_WITHOUT_HEADER suppresses
     * one.
     */
    public static final String SECTION_WITH_SPECIAL_HEADER = "";

    public static final int NO_DIVIDER_LAYOUT = -1;
    /**
     * The single object getItem returns for every divider row, so divider rows can be recognised
     * by identity.
     */
    private static final Object DIVIDER_ELEMENT = new Object();
    private Context mContext;
    protected LayoutInflater mInflater;
    /**
     * Sections as filled by subclasses, empty ones included; updateSections reads this list and
     * never changes it.
     */
    final ArrayList<Section<? extends T>> mOriginalSections;
    /**
     * Non-empty sections in order; Index.sectionPosition indexes this list, not mOriginalSections.
     */
    ArrayList<Section<? extends T>> mSections;
    /**
     * One entry per adapter position; its size is getCount.
     */
    ArrayList<Index> mIndexes;
    /**
     * Hash of mOriginalSections at the last rebuild, so an unchanged container skips the rebuild.
     */
    int mOriginalSectionsHashCode = 0;
    private int mDividerLayout = NO_DIVIDER_LAYOUT;


    /**
     * @param context
     * @param dividerLayout if you're not need a divider - put here ASectionAdapter.NO_DIVIDER_LAYOUT
     */
    public ASectionAdapter(Context context, int dividerLayout) {
        this.mContext = context;
        this.mOriginalSections = new ArrayList<Section<? extends T>>();
        this.mSections = new ArrayList<Section<? extends T>>();
        this.mIndexes = new ArrayList<Index>();
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (dividerLayout != NO_DIVIDER_LAYOUT)
            mDividerLayout = dividerLayout;
    }

    protected final Context getContext() {
        return mContext;
    }

    protected final ArrayList<Section<? extends T>> getSectionsContainer() {
        return mOriginalSections;
    }

    /**
     * Rebuilds mSections and mIndexes from mOriginalSections. With dividers on, a divider follows
     * every element, the last of each section included. Example: section A has a header and two
     * elements, and B has no header and one element. With dividers on this gives header A, A0,
     * divider, A1, divider, B0, divider, which is seven positions.
     */
    private synchronized void updateSections() {
        mSections.clear();
        mIndexes.clear();
        int sectionIdx = 0;
        for (Section<? extends T> section : mOriginalSections) {
            int elementsCount = section.elements.size();
            // Skipping empty sections before sectionIdx is used keeps that counter aligned with
            // mSections rather than mOriginalSections.
            if (elementsCount == 0) continue;
            mSections.add(section);
            if (section.hasHeader)
                mIndexes.add(Index.newSectionIndex(sectionIdx));
            boolean mustInsertDivider = mDividerLayout != NO_DIVIDER_LAYOUT;
            for (int elPos = 0; elPos < elementsCount; ++elPos) {
                mIndexes.add(Index.newElementIndex(sectionIdx, elPos));
                if (mustInsertDivider && elPos < elementsCount - 1) {
                    mIndexes.add(Index.newDividerIndex());
                }
            }
            if (mustInsertDivider)
                mIndexes.add(Index.newDividerIndex());
            sectionIdx++;
        }

    }

    /**
     * Describes one adapter position: a header (section set, element -1), an element (both set) or
     * a divider (both -1).
     */
    private static class Index {

        static final byte TYPE_SECTION = 0;
        static final byte TYPE_ELEMENT = 1;
        static final byte TYPE_DIVIDER = 2;

        private Index() {
        }

        private Index(byte type, int sectionPos, int elementPos) {
            this.type = type;
            this.sectionPosition = sectionPos;
            this.elementPosition = elementPos;
        }

        byte type;
        int sectionPosition;
        int elementPosition;

        public static Index newSectionIndex(int sectionPos) {
            return new Index(TYPE_SECTION, sectionPos, -1);
        }

        public static Index newElementIndex(int sectionPos, int elPos) {
            return new Index(TYPE_ELEMENT, sectionPos, elPos);
        }

        public static Index newDividerIndex() {
            return new Index(TYPE_DIVIDER, -1, -1);
        }
    }

    /**
     * Positions at or past getCount give null; a negative position must not be passed, since
     * ArrayList.get rejects it.
     */
    private Index positionToIndex(int position) {
        return (position < mIndexes.size()) ? mIndexes.get(position) : null;
    }

    private boolean isSectionHeaderItem(Index index) {
        return index != null && index.type == Index.TYPE_SECTION;
    }

    private boolean isElementItem(Index index) {
        return index != null && index.type == Index.TYPE_ELEMENT;
    }

    private boolean isDividerItem(Index index) {
        return index != null && index.type == Index.TYPE_DIVIDER;
    }

    public boolean isElementItemAt(int position) {
        return isElementItem(positionToIndex(position));
    }

    public boolean isSectionHeaderItemAt(int position) {
        return isSectionHeaderItem(positionToIndex(position));
    }


	/**
	 * Rebuilds only when the container's combined hash differs from the stored one, then notifies
	 * observers either way. The hash covers every caption and element list, so adding, removing or
	 * reordering elements normally changes it. An edit inside an element counts only if that
	 * element's own hashCode reflects it.
	 */
	@Override
	public void notifyDataSetChanged(){
		ABELog.e("ASectionAdapter", "notifyDataSetChanged");
    	int newHash = mOriginalSections.hashCode();
       if (newHash != mOriginalSectionsHashCode) {
    	   ABELog.d("ASectionAdapter","notifyDataSetChanged update");
           mOriginalSectionsHashCode = newHash;
           updateSections();
       }else
    	   ABELog.d("ASectionAdapter","notifyDataSetChanged NO update");
           // Runs in both branches; only the log call belongs to the else.
           super.notifyDataSetChanged();

	}

    @Override
    public int getCount() {
        return mIndexes.size();
    }

    /**
     * Header rows return their Section, element rows the element, divider rows DIVIDER_ELEMENT,
     * and positions past the end null.
     */
    @Override
    public Object getItem(int position) {
        Index idx = positionToIndex(position);
        if (idx != null) {
            switch (idx.type) {
                case Index.TYPE_SECTION:
                    return mSections.get(idx.sectionPosition);
                case Index.TYPE_ELEMENT:
                    Section<? extends T> section = mSections.get(idx.sectionPosition);
                    return section.elements.get(idx.elementPosition);
                case Index.TYPE_DIVIDER:
                    return DIVIDER_ELEMENT;
            }
        }
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Handles dividers before mSections is read, since they have no section. Any other position
     * must be below getCount, because idx is dereferenced.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Index idx = positionToIndex(position);
        if (isDividerItem(idx)) {
            return getViewForDivider(convertView, parent);
        }
        Section<? extends T> section = mSections.get(idx.sectionPosition);
        if (isSectionHeaderItem(idx)) {
			return getViewFor(section, convertView, parent);
		} else {
            // The element's view gets both its flat adapter position and its index inside its own
            // section.
            return getViewFor(section.elements.get(idx.elementPosition), position, idx.elementPosition, convertView, parent);
        }
    }

    /**
     * Returns any convertView unchanged, relying on getItemViewType giving dividers their own type
     * so only divider views are recycled here.
     */
    private View getViewForDivider(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mDividerLayout, parent, false);
        }
        return convertView;
    }

    public abstract View getViewFor(Section<? extends T> section, View convertView, ViewGroup parent);

    public abstract View getViewFor(T element, int postionNumber, int indexInList, View convertView, ViewGroup parent);

    public abstract int getElementViewType(Section<? extends T> section, int postion);

    public abstract int getElementViewTypeCount();

    /**
     * Element types come first, then one header type, then a divider type when dividers are on.
     * Example: two element types with dividers give 4 types, with 0 and 1 for elements, 2 for
     * headers and 3 for dividers.
     */
    @Override
    public final int getViewTypeCount() {
        int result = getElementViewTypeCount() + 1;
        if (mDividerLayout != NO_DIVIDER_LAYOUT)
            ++result;
        return result;
    }

    @Override
    public final int getItemViewType(int position) {
        int result = 0;
        Index idx = positionToIndex(position);
        switch (idx.type) {
            case Index.TYPE_SECTION:
                result = getElementViewTypeCount();
                break;
            case Index.TYPE_DIVIDER:
                result = getElementViewTypeCount() + 1;
                break;
            default:
                Section<? extends T> section = mSections.get(idx.sectionPosition);
                // Subclass types must stay within 0 to getElementViewTypeCount()-1 so they never
                // collide with the header and divider types.
                result = getElementViewType(section, idx.elementPosition);
                break;
        }
        return result;
    }

    /**
     * Returns the section's header position, or its first element when it has no header, and
     * getCount when no row matches. At a header the loop jumps by the section's element count.
     * Example without dividers: header 0 at position 0 with three elements jumps to 3, steps to 4,
     * and there header 1 matches sectionIdx 1.
     */
    @Override
    public int getPositionForSection(int sectionIdx) {
        int i = 0, count = mIndexes.size();
        while (i < count) {
            Index idx = mIndexes.get(i);
            if (idx.sectionPosition == sectionIdx) {
                break;
            }
            if (isSectionHeaderItem(idx)) {
                i += mSections.get(idx.sectionPosition).elements.size() - 1;
            }
            i++;
        }
        return i;
    }

    /**
     * Divider rows give -1; position must be below getCount, because positionToIndex returns null
     * beyond it.
     */
    @Override
    public int getSectionForPosition(int position) {
        Index idx = positionToIndex(position);
        return idx.sectionPosition;
    }

    /**
     * Holds only the non-empty sections, numbered as in the two methods above; each Section's
     * toString gives its caption.
     */
    @Override
    public Object[] getSections() {
        return mSections.toArray();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only element rows are clickable, which is why areAllItemsEnabled returns false.
     */
    @Override
    public boolean isEnabled(int position) {
        return isElementItem(positionToIndex(position));
    }

    public abstract boolean isFastScrollOverlayEnabled();

    /**
     * A caption and its element list; the constructor stores the given list itself, so later
     * additions to it change the section.
     */
    public static class Section<T> {
        public CharSequence caption;
        public boolean hasHeader;
        public ArrayList<T> elements;

        private Section() {

        }

        public CharSequence getCaption() {
            return caption;
        }

        public ArrayList<T> getElements() {
            return elements;
        }

        public Section(CharSequence caption, ArrayList<T> elements) {
            if (caption == null) throw new NullPointerException("caption could not be null");
            if (elements == null) throw new NullPointerException("element list could not be null");
            this.caption = caption;
            // Header presence is fixed here; assigning caption afterwards does not update
            // hasHeader.
            this.hasHeader = !SECTION_WITHOUT_HEADER.equals(caption);
            this.elements = elements;
        }


        @Override
        public String toString() {
            return caption.toString();
        }

        /**
         * Combines the caption and element-list hashes so the adapter's change check reacts to
         * edits in either.
         */
        @Override
        public int hashCode() {
            int result = caption.hashCode();
            result = result + 3 * elements.hashCode();
            return result;
        }
    }

}
