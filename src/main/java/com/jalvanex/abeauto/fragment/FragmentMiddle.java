/*
 * Shows the driver's current speed and the distance to the nearest hotspot, redrawn from a
 * FragmentMiddleAdapter's public fields. setAdapter registers a DataFragmentObserver whose
 * onChanged posts to a main-looper Handler. From there, refreshUI chooses reset, red, orange or
 * green handling based on the adapter's flags and the hotspot type. Each alert handler writes the
 * distance text first and then the speed text, and only the red path compares the speed against
 * the hotspot's limit. onDestroy unregisters the observer and clears queued refreshes.
 */
package com.jalvanex.abeauto.fragment;

import abe.android.entity.AbePoiEntity;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvanex.abeauto.adapters.FragmentMiddleAdapter;
import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.PoiEntityUtils;

import dgirard.radar.R;

public class FragmentMiddle extends ABaseFragment {

    private static final String TAG = FragmentMiddle.class.getCanonicalName();
    /**
     * Largest change in km/h between two consecutive samples that is still displayed.
     */
    private static final int SPEED_HYSTERESIS = 30;
    private TextView mUserCurrentSpeedTextView;
    private FragmentMiddleAdapter mAdapter;
    private DataFragmentObserver mObserver = new DataFragmentObserver();
    /**
     * Holds the last speed received, whether or not it was displayed, so the jump check always
     * compares consecutive samples.
     */
    private int mOldSpeed;
    private TextView mAlertMessageTextViewDownUnit;
    private TextView mAlertMessageTextViewDown;
    private ViewGroup mAlertMessageViewGroup;

    public FragmentMiddle() {
        ABELog.w(TAG, "FragmentMiddle ctr this :" + this);
    }

    /**
     * The handler is not kept, because this fragment forwards no events.
     */
    @Override
    public void onAttach(ABaseFragmentHandler f) {
        ABELog.d(TAG, "onAttach this :" + this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ABELog.d(TAG, "onDestroy mAdapter : " + mAdapter + ", this :" + this );
        // mAdapter is dereferenced here, so setAdapter must have been called before the fragment
        // is destroyed.
        mAdapter.unregisterObserver(mObserver);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ABELog.d(TAG, "onDetach mAdapter : " + mAdapter + ", this :" + this );
    }

    public void setAdapter(FragmentMiddleAdapter adapter) {
        ABELog.e(TAG, "setAdapter adapter : " + adapter + ", this :" + this);
        ABELog.d(TAG, "setAdapter mHandler : " + mHandler + ", this :" + this);
        ABELog.d(TAG, "setAdapter mObserver : " + mObserver + ", this :" + this);
        this.mAdapter = adapter;
        // A registration failure is swallowed; the refresh below is still posted, so at least one
        // redraw happens.
        try {
            mAdapter.registerObserver(mObserver);
        } catch (Exception e) {
        }
        mObserver.onChanged();
    }

    public class DataFragmentObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            ABELog.d(TAG, "DataFragmentObserver onChanged");
            mHandler.sendEmptyMessage(0);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ABELog.d(TAG, "onCreateView this : " + this);
        final View ret = inflater.inflate(R.layout.fragment_middle, container, false);
        this.initUI(ret);
        return ret;
    }

    /**
     * Main-looper handler, so refreshUI touches the views on the UI thread whatever thread raised
     * onChanged.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            refreshUI();
        }
    };

    private void initUI(View root) {
        ABELog.d(TAG, "initUI this :" + this);
        mUserCurrentSpeedTextView = (TextView) root.findViewById(R.id.user_current_speed_textview);
        mAlertMessageViewGroup = (ViewGroup) root.findViewById(R.id.danger_layout);
        mAlertMessageTextViewDown = (TextView) root.findViewById(R.id.danger_message_textview_down);
        mAlertMessageTextViewDownUnit = (TextView) root.findViewById(R.id.danger_message_textview_down_unit);
        mAlertMessageTextViewDownUnit.setVisibility(View.GONE);
    }

    private void updateAlertMessageTextViewWithDistanceFromDanger(float distanceFromDanger) {
        // Float.MAX_VALUE is treated as "no distance", which falls back to the placeholder
        // display.
        if (distanceFromDanger == Float.MAX_VALUE) {
            this.resetUi();
        } else {
            // Metres below 1000, truncated kilometres from 1000 up. For example, 450.7 shows "450"
            // with the unit hidden, while 2500 gives 2500/1000 = 2.5, truncated to "2", with the
            // unit label shown.
            if (distanceFromDanger < 1000) {
                mAlertMessageTextViewDown.setText(String.valueOf((int) distanceFromDanger));
                mAlertMessageTextViewDownUnit.setVisibility(View.GONE);
            } else {
                mAlertMessageTextViewDown.setText(String.valueOf((int) (distanceFromDanger / 1000.0f)));
                mAlertMessageTextViewDownUnit.setVisibility(View.VISIBLE);
            }
            mAlertMessageViewGroup.setVisibility(View.VISIBLE);
        }
    }

    private void updateUserCurrentSpeedTextView(int speedKilometreByHour) {
        this.updateUserCurrentSpeedTextView(speedKilometreByHour, null);
    }

    /**
     * Returns the hotspot's speed string unchanged, or null when there is no hotspot. The colour
     * turns red only when a hotspot is given and the speed exceeds its limit.
     */
    private String updateUserCurrentSpeedTextView(int speedKilometreByHour, AbePoiEntity hotspot) {
        String hotspotSpeed = null;
        if (hotspot != null) {
            hotspotSpeed = hotspot.getSpeed();
            int speedLimit = 0;
            try {
                // An unparseable or null speed leaves the limit at 0, so any positive speed turns
                // the text red. With a limit of "90", 95 km/h is red and 90 km/h stays white.
                speedLimit = Integer.valueOf(hotspotSpeed);
            } catch (Exception ex) {
            }
            if (speedKilometreByHour > speedLimit) {
                mUserCurrentSpeedTextView.setTextColor(Color.RED);
            } else {
                mUserCurrentSpeedTextView.setTextColor(Color.WHITE);
            }
        } else {
            mUserCurrentSpeedTextView.setTextColor(Color.WHITE);
        }
        // sudden jumps in speed are not displayed
        if (Math.abs(mOldSpeed - speedKilometreByHour) < SPEED_HYSTERESIS) {
            mUserCurrentSpeedTextView.setText(String.valueOf(speedKilometreByHour));
        }
        mUserCurrentSpeedTextView.setVisibility(View.VISIBLE);
        mOldSpeed = speedKilometreByHour;
        return hotspotSpeed;
    }

    private void resetUi() {
        ABELog.d(TAG, "resetUi");
        mUserCurrentSpeedTextView.setText("--");
        mUserCurrentSpeedTextView.setTextColor(Color.WHITE);
        mAlertMessageTextViewDown.setText("--");
        mAlertMessageTextViewDownUnit.setVisibility(View.GONE);
        // The alert group stays visible, showing "--" instead of a distance.
        mAlertMessageViewGroup.setVisibility(View.VISIBLE);
    }

    private void handleRedAlert(AbePoiEntity hotspot, float distanceFromDanger, int speedKilometreByHour) {
        this.updateAlertMessageTextViewWithDistanceFromDanger(distanceFromDanger);
        this.updateUserCurrentSpeedTextView(speedKilometreByHour, hotspot);
    }

    private void handleOrangeAlert(float distanceFromDanger, int speedKilometreByHour) {
        this.updateAlertMessageTextViewWithDistanceFromDanger(distanceFromDanger);
        this.updateUserCurrentSpeedTextView(speedKilometreByHour);
    }

    private void handleGreenAlert(float distanceFromDanger, int speedKilometreByHour) {
        this.updateAlertMessageTextViewWithDistanceFromDanger(distanceFromDanger);
        this.updateUserCurrentSpeedTextView(speedKilometreByHour);
    }

    private void refreshUI() {
        ABELog.d(TAG, "refreshUI");
        // resetUI takes priority over every alert state. A danger whose hotspot is neither red nor
        // orange updates nothing, and without a hotspot nothing is redrawn.
        if (mAdapter.resetUI) {
            this.resetUi();
        } else if (mAdapter.isThereADanger && mAdapter.nearestHotspot != null) {
            if (PoiEntityUtils.isHotspotRed(mAdapter.nearestHotspot.getType())) {
                this.handleRedAlert(mAdapter.nearestHotspot, mAdapter.distanceFromDanger, mAdapter.speedKilometreByHour);
            } else if (PoiEntityUtils.isHotspotOrange(mAdapter.nearestHotspot.getType())) {
                this.handleOrangeAlert(mAdapter.distanceFromDanger, mAdapter.speedKilometreByHour);
            }
        } else if (mAdapter.nearestHotspot != null) {
            this.handleGreenAlert(mAdapter.distanceFromDanger, mAdapter.speedKilometreByHour);
        }
    }
}
