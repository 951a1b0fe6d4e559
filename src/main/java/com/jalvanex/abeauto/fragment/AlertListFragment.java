/*
 * Shows a list of POI entities from an AlertListAdapter in a custom layout with progress and list
 * containers and an empty-state text, and reports item clicks to the fragment handler. mCreated
 * keeps observer registration and the superclass setListShown from running until onViewCreated has
 * configured the list view. In the meantime, mShowList remembers the visibility that was asked
 * for. When the adapter changes, DataFragmentObserver picks the empty-state message from the
 * adapter's error flag and then shows the list. onDestroyView unregisters the observer and drops
 * the adapter.
 */
package com.jalvanex.abeauto.fragment;

import abe.android.entity.AbePoiEntity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvanex.abeauto.adapters.AlertListAdapter;
import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;
import com.jalvanex.abelib.util.ABELog;

import dgirard.radar.R;

public class AlertListFragment extends ABaseListFragment {
    /********************************************************************************
     * Constants
     ********************************************************************************/
    private static final String TAG = "AlertListFragment";
    /**
     * onCreateView gives these ids to the inflated progress and list containers, in place of their
     * layout ids.
     */
    private static final int INTERNAL_PROGRESS_CONTAINER_ID = 0x00ff0002;
    private static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;

    public static final String FLAG_INTENT_POI = "flag_intent_poi";

    /********************************************************************************
     * UI
     ********************************************************************************/
    private View mEmptyView;
    private TextView mInternalTextview;
    private View mProgressContainer = null;
    private View mListContainer = null;

    /********************************************************************************
     * Internal objects
     ********************************************************************************/
    private AlertListAdapter mListAdapter;
    /**
     * True only from onViewCreated until onDestroyView or onDetach. While false, setListAdapter
     * does not register the observer and setListShown only records the request.
     */
    private boolean mCreated = false;
    /**
     * The visibility last asked of setListShown, replayed when an adapter is set after the view
     * exists.
     */
    private boolean mShowList = false;

    private AlertListFragment_EventListener mListener;

    /**
     * One instance for the fragment's lifetime, so the unregister in onDestroyView matches the
     * earlier register.
     */
    private DataFragmentObserver mObserver = new DataFragmentObserver();

    public interface AlertListFragment_EventListener{
        void onListItemClick(AbePoiEntity entity, int position);
    }

    private class DataFragmentObserver extends android.database.DataSetObserver {

        public DataFragmentObserver() {
        }

        @Override
        public void onChanged() {
            ABELog.d(TAG, "observer onChanged " + this);
            // Sets the empty text before showing the list, so an empty list shows the right
            // message.
            updateUI();
            setListShown(true);
        }
    }

    private void updateUI() {
        // Runs only through the observer, which is registered only after mListAdapter is set.
        if (mListAdapter.hasEncounterErrorWhileLoadingData())
            mInternalTextview.setText(R.string.user_data_not_found);
        else
            mInternalTextview.setText(R.string.no_poi_added);
    }

    @Override
    public void onAttach(ABaseFragmentHandler fragmentHandler) {
        try {
            mListener = (AlertListFragment_EventListener) fragmentHandler;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    ABaseFragmentHandler.class.getCanonicalName()
                            + " must extends "
                            + getClass().getCanonicalName()
                            + "_EventListener");
        }
    }

    @Override
    public void onDetach() {
        ABELog.d(TAG, "onDetach mCreated = " + mCreated + ", " + this);
        mCreated = false;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        ABELog.e(TAG, "onDestroyView mcreated = " + mCreated + ", " + this + ", mObserver = " + mObserver);
        mCreated = false;
        if (mListAdapter != null) {
            // Unregisters before dropping the reference, so the adapter stops calling back into a
            // fragment whose views are gone.
            mListAdapter.unregisterDataSetObserver(mObserver);
            mListAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // The superclass always gets the adapter. An adapter passed before onViewCreated is not
        // cast, observed or stored in mListAdapter.
        super.setListAdapter(adapter);
        ABELog.e(TAG, "setListAdapter mcreated = " + mCreated + ", " + this + ", mObserver : " + mObserver);
        if (mCreated) {
            // The adapter must be an AlertListAdapter, or this cast throws.
            mListAdapter = (AlertListAdapter) adapter;
            mListAdapter.registerDataSetObserver(mObserver);
            setListShown(mShowList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ABELog.d(TAG, "onCreateView " + this);
        // Reset for each new view; mCreated becomes true again only in onViewCreated.
        mCreated = false;
        mShowList = false;

        View root = inflater.inflate(R.layout.fragment_custom_list, container, false);
        root.setBackgroundColor(Color.rgb(234, 234, 234));
        mProgressContainer = root.findViewById(R.id.progressContainer);
        mProgressContainer.setId(INTERNAL_PROGRESS_CONTAINER_ID);

        mEmptyView = root.findViewById(R.id.internalEmptyContainer);
        mEmptyView.setVisibility(View.GONE);
        mInternalTextview = (TextView) root.findViewById(R.id.internalEmptyText);
        mListContainer = root.findViewById(R.id.listContainer);
        mListContainer.setId(INTERNAL_LIST_CONTAINER_ID);

        return root;
    }

    @Override
    public void setListShown(boolean shown) {
        ABELog.d(TAG, "setListShown shown = " + shown + ", created :" + mCreated + ", " + this);
        mShowList = shown;

        if (mCreated) {
            // Passed on only once the list view exists.
            super.setListShown(shown);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ABELog.d(TAG, "onViewCreated " + this);
        getListView().setDividerHeight(0);
        getListView().setEmptyView(mEmptyView);
        // Set only after the list view is configured, so setListAdapter and setListShown now take
        // full effect.
        mCreated = true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the adapter directly, so the adapter's items must be AbePoiEntity
        // instances.
        AbePoiEntity entity = (AbePoiEntity) mListAdapter.getItem(position);
        mListener.onListItemClick(entity, position);
    }


}
