/*
 * Shows one button that asks the fragment handler to stop the service, and updates its state from
 * a FragmentBottomAdapter. Adapter changes reach DataFragmentObserver, which posts an empty
 * message to a main-looper Handler. refreshUI then reads the adapter's resetUI, isServiceRunning
 * and isNetworkConnected fields. With the network up the button is enabled. Without it, the
 * listener is asked whether hotspot data is loading or already downloaded, and unlockUI runs if
 * either is true. setAdapter must come before any refresh, because refreshUI reads mAdapter
 * without a null check.
 */
package com.jalvanex.abeauto.fragment;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.jalvanex.abeauto.adapters.FragmentBottomAdapter;
import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;
import com.jalvanex.abelib.util.ABELog;

import dgirard.radar.R;

public class FragmentBottom extends ABaseFragment implements View.OnClickListener {
    /**************************************************
     *              CONSTANTS
     **************************************************/
	private static final String TAG = "FragmentBottom";	
	
	/**************************************************
	 * 				UI Objects
	 **************************************************/
	private ImageButton mLaunchServiceButton;
	
	/**************************************************
	 * 			Internal Objects
	 **************************************************/
    private FragmentBottom_EventListener mListener;
    protected FragmentBottomAdapter mAdapter;
    /**
     * One observer for the fragment's lifetime, so onDetach unregisters the same instance
     * setAdapter registered.
     */
    protected DataSetObserver mObserver = new DataFragmentObserver();


    /**************************************************************************************************
     *
     *                                          INTERFACE
     *
     **************************************************************************************************/
    public interface FragmentBottom_EventListener{
        void onStopButtonClicked();
        /**
         * Asked only when the network is down, to decide whether the button stays usable.
         */
        boolean areHotspotDataLoading();
        boolean areFixedHotspotDataDownloaded();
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
            mListener = (FragmentBottom_EventListener) fragmentHandler;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    ABaseFragmentHandler.class.getCanonicalName()
                            + " must extends "
                            + getClass().getCanonicalName()
                            + "_EventListener");
        }
    }

    public void setAdapter(FragmentBottomAdapter adapter) {
        ABELog.d(TAG, "setAdapter");
        mAdapter = adapter;
        // Any exception from registration is ignored, and the refresh below still runs.
        try {
            mAdapter.registerObserver(mObserver);
        }
        catch(Exception e) {}

        // Forces an immediate refresh from the new adapter's current state.
        mObserver.onChanged();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ABELog.d(TAG, "onCreateView");
    	View view = inflater.inflate(R.layout.fragment_bottom, container, false);
		mLaunchServiceButton = (ImageButton) view.findViewById(R.id.launch_service_button);

		mLaunchServiceButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onDetach() {
        ABELog.d(TAG, "onDetach unregister observer");
        // Checked because onDetach can run without setAdapter ever having been called.
        if (mAdapter != null)
            mAdapter.unregisterObserver(mObserver);

		super.onDetach();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

        case R.id.launch_service_button:
            // mListener was set in onAttach, before the view and its click listener exist.
            mListener.onStopButtonClicked();
            break;

		default:
			break;
		}
    }

   /*************************************************************************
    *
    *                   UI methods
    *
    ***************************************************************************/
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            refreshUI();
        }
    };

    private void refreshUI() {
        ABELog.d(TAG, "refreshUI");
        // While resetUI is set, the button is left exactly as it is.
        if (!mAdapter.resetUI) {
            setImageRes(mAdapter.isServiceRunning);
            if (mAdapter.isNetworkConnected)
                onNetworkConnected();
            else
                onNetworkNotConnected();
        }
    }

    private void setImageRes(boolean isAbeServiceRunning) {
        ABELog.d(TAG, "setImageRes service running");
        mLaunchServiceButton.setImageResource(R.drawable.stop_service_button_selector);
    }

    private void lockUIWhileNotConnected() {
        ABELog.d(TAG, "lockUIWhileNotConnected");
    }

    private void onNetworkConnected() {
        ABELog.d(TAG, "onNetworkConnected");
        unlockUI();
    }

    private void onNetworkNotConnected() {
        ABELog.d(TAG, "onNetworkNotConnected");
        // With no listener, neither branch runs and the button keeps its current state.
        if (mListener != null) {
            boolean dataLoading = mListener.areHotspotDataLoading();
            boolean dataLoaded = mListener.areFixedHotspotDataDownloaded();

            ABELog.d(TAG, "onNetworkNotConnected dataLoading = " + dataLoading + ", dataLoaded = " + dataLoaded);

            // Example: loading false and downloaded true calls unlockUI; both false calls
            // lockUIWhileNotConnected.
            if (!dataLoading && !dataLoaded) {
                lockUIWhileNotConnected();
            }
            else {
                unlockUI();
            }
        }
    }

    private void unlockUI() {
        ABELog.d(TAG, "unlockUI");
        // Sets both clickable and enabled, so the button takes touches and shows as active.
        mLaunchServiceButton.setClickable(true);
        mLaunchServiceButton.setEnabled(true);
    }

    private class DataFragmentObserver extends DataSetObserver {

		DataFragmentObserver() {
		}

		@Override
		public void onChanged() {			
			// Only posts a message; refreshUI runs later on mHandler.
			mHandler.sendEmptyMessage(0);
		}
	}
}
