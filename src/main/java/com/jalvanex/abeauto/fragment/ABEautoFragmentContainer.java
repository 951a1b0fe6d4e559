/*
 * Hosts the main driving screen as a fragment: it inflates the layout, fills the top, middle,
 * road-info and bottom child containers, and forwards user actions to the hosting handler through
 * ABEautoFragmentContainer_EventListener. State arrives through a FragmentAbeAutoContainerAdapter.
 * Each adapter change reaches the Observer, which posts a message to the main-thread handler, and
 * refreshUI then reads the adapter's public fields to set the alert panel colour, the no-network
 * overlay, the load message and the thank/contest buttons. Adding a danger takes two callbacks in
 * order: onPOInotifyStart creates the entity and onTimerEnd fills it. Delayed runnables hide the
 * volume bar and the load message.
 */
package com.jalvanex.abeauto.fragment;

import abe.android.entity.AbePoiEntity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvanex.abeauto.activity.PoiDescriptionActivity;
import com.jalvanex.abeauto.adapters.FragmentAbeAutoContainerAdapter;
import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;
import com.jalvanex.abeauto.view.DangerDirectionSelector;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.jalvanex.abelib.util.DirectionEnum;
import com.jalvanex.abelib.util.PoiEntityUtils;
import com.appspot.eileiquio.abe.model.UserEntity;

import dgirard.radar.R;

public class ABEautoFragmentContainer extends ABaseFragment implements DangerDirectionSelector.DangerDirectionSelectorListener,
        SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    // Constants
    private static final String TAG = ABEautoFragmentContainer.class.getCanonicalName();
    /**
     * Seek bar range; progress is divided by this to give a text-to-speech volume between 0.0 and
     * 1.0.
     */
    private static final int SEEK_BAR_MAX = 100;
    /**
     * mGPSNotificationVisible keeps the direction selector disabled while a GPS-lost alert is
     * shown. mUserWantsToRateAPoi keeps the thank/contest layout open after a marker click, even
     * when the adapter reports no danger.
     */
    private boolean mGPSNotificationVisible = false, mUserWantsToRateAPoi = false;

    /** Activity listener */
    public interface ABEautoFragmentContainer_EventListener {

        void setTextToSpeechVolume(float volume);

        void onDayModeChanged(boolean dayMode);

        /**
         * Receives the entity from onPOInotifyStart after its type, state and direction have been
         * filled in.
         */
        void onTimerEnd(AbePoiEntity entity);

        void onPOInotifyStart(AbePoiEntity entity);

        /**
         * Checked before every enable of the direction selector, together with the authentication
         * and GPS state.
         */
        boolean isNotifyButtonEnable();

        void onPoiPlus(AbePoiEntity entity);

        void onPoiMinus(AbePoiEntity entity);

        void onSoundChanged(boolean isThereSound);

        /**
         * These four state queries are read in this order by updateLoadMessageTextView, and the
         * first one that returns true picks the message.
         */
        boolean areHotspotDataLoading();

        boolean areFixedHotspotDataDownloaded();

        boolean isErrorObtained();

        boolean noDataInMemory();

        void onAuthentClicked();

    }

    // members
    private AbePoiEntity mCurrentPoiSelected;
    /**
     * mVisibilityView is a dimming mask shown in night mode; mRepeatAlertView is the coloured
     * alert panel and may be absent from the layout, so every use of it is null-checked.
     */
    private View mRootView;
    private View mVisibilityView;
    private ViewGroup mFragmentMiddleContainer;
    private DangerDirectionSelector mDangerDirectionSelector;
    private View mContestView, mThankView, mThankContestedLayout;
    private FrameLayout mRepeatAlertView;
    private Observer mObserver;
    private SeekBar mVolumeSeekBar;
    private FragmentAbeAutoContainerAdapter mAdapter;
    /**
     * Set in onAttach; every callback from this fragment goes through it, so it must be set before
     * any view event fires.
     */
    private ABEautoFragmentContainer_EventListener mListener;

    private TextView mInfoMessageTextView; // Load data message
    private SharedPreferences mPreferences; // Application preferences
    /**
     * Created by onPOInotifyStart and completed by onTimerEnd; stays null until a notification has
     * started.
     */
    private AbePoiEntity mPoiToAdd = null;

    /**
     * Bound to the main looper so refreshUI always touches views on the UI thread, even when the
     * adapter changes on another thread. Each change posts its own message, so several quick
     * changes give several refreshes.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        /*
         * handle Adapter states
         */
        @Override
        public void handleMessage(Message aMessage) {
            ABELog.d(TAG, "!! handleMessage");
            refreshUI();

        };

    };

    // UI
    private boolean mIsThereSound = true;
    /**
     * Created without a looper argument, so it uses the looper of the thread that builds the
     * fragment; it only runs the hide-volume runnable.
     */
    private Handler mSoundVolumeHandler = new Handler();
    /**
     * Posted 3 seconds after the last volume interaction; removing and reposting it restarts the
     * countdown.
     */
    private final Runnable mIconSoundRunnable = new Runnable() {

        @Override
        public void run() {
            onVolumeShouldDisappear();
        }
    };

    /**
     * Posted by updateLoadMessageTextView 5 seconds after the last message update; slides the
     * message out and hides it without removing it from the layout.
     */
    private final Runnable mRemoveLoadMessageRunnable = new Runnable() {

        @Override
        public void run() {
            ABELog.d(TAG, "remove updateMessage");
            mInfoMessageTextView.startAnimation(AnimationUtils.loadAnimation(
                    getFragmentHandler().getApplicationContext(), R.anim.move_from_bottom_to_top));
            mInfoMessageTextView.setVisibility(View.INVISIBLE);

        }
    };

    @Override
    public void onAttach(ABaseFragmentHandler aFragmentHandler) {
        ABELog.d(TAG, "onAttach handler");
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // The handler object itself must implement the listener interface; a failed cast is
            // rethrown with a message naming the required interface.
            mListener = (ABEautoFragmentContainer_EventListener) aFragmentHandler;
        } catch (ClassCastException e) {
            throw new ClassCastException(ABaseFragmentHandler.class.getCanonicalName() + " must extends "
                    + this.getClass().getCanonicalName() + "_EventListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        ABELog.d(TAG, "onCreateView");

        // Read later by initBottomContent and onIconLuminosityClicked, so it must be set before
        // onResume.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getFragmentHandler().getApplicationContext());

        // Inflate the layout for this fragment
        mRootView = aInflater.inflate(R.layout.fragment_abe_main, aContainer, false);

        mFragmentMiddleContainer = (ViewGroup) mRootView.findViewById(R.id.fragment_middle_container);

        // On a first creation the selector field is still null here, so the call does nothing; the
        // layout listener below does the real setup once the container has a size.
        setUpDangerSelector();

        ViewTreeObserver obs = mFragmentMiddleContainer.getViewTreeObserver();
        // Runs after every layout pass, because the container's position and size are zero until
        // it has been laid out, and they change on rotation or resize.
        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                setUpDangerSelector();

            }
        });

        mThankContestedLayout = mRootView.findViewById(R.id.danger_thank_contest_layout);
        mContestView = mRootView.findViewById(R.id.contest_poi);
        mContestView.setOnClickListener(this);
        mThankView = mRootView.findViewById(R.id.thank_poi);
        mThankView.setOnClickListener(this);

        mThankContestedLayout.setVisibility(View.GONE);

        mVolumeSeekBar = (SeekBar) mRootView.findViewById(R.id.volume_seekbar);
        // Set the Maximum progress to 100
        mVolumeSeekBar.setMax(SEEK_BAR_MAX);
        // Starts at full volume (100 of 100) and hidden; onIconVolumeClicked shows it.
        mVolumeSeekBar.setProgress(SEEK_BAR_MAX);
        mVolumeSeekBar.setVisibility(View.INVISIBLE);

        mVolumeSeekBar.setOnSeekBarChangeListener(this);

        mDangerDirectionSelector = ((DangerDirectionSelector) mRootView
                .findViewById(R.id.danger_direction_selector));
        mDangerDirectionSelector.setDangerDirectionSelectorListener(this);
        // Sets the selector's enabled state from the authentication state before any adapter data
        // has arrived.
        setUserAuthentUI();

        mInfoMessageTextView = (TextView) mRootView.findViewById(R.id.info_message_textview);
        mInfoMessageTextView.setVisibility(View.INVISIBLE);

        mRepeatAlertView = (FrameLayout) mRootView.findViewById(R.id.danger_repeat_view);
        // The alert panel may be missing from this layout variant, so it is only hidden when
        // present.
        if (mRepeatAlertView != null) {
            // gone
            mRepeatAlertView.setVisibility(View.GONE);
        }
        mVisibilityView = mRootView.findViewById(R.id.visibilty_mask);
        mVisibilityView.setVisibility(View.GONE);

        ABELog.d(TAG, "onCreateView start fragments transactions");
        // Fills three of the containers once per view creation; the bottom container is filled in
        // onResume so that the map/list preference is read again each time.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        ft.replace(R.id.fragment_top_container, new FragmentTop());
        ft.replace(R.id.fragment_middle_container, new FragmentMiddle());
        ft.replace(R.id.fragment_road_info_container, new FragmentRoadInfo());

        ft.commit();

        return mRootView;
    }

    @Override
    public void onResume() {
        ABELog.d(TAG, "onResume");

        super.onResume();
        initBottomContent();

    }

    /**
     * Drops every observer already on the adapter before adding this fragment's own, so only one
     * fragment is notified. The direct onChanged call makes a first refreshUI happen without
     * waiting for the adapter to change. refreshUI reads mAdapter, so this must run before any
     * change is signalled.
     */
    public void setAdapter(FragmentAbeAutoContainerAdapter adapter) {
        ABELog.d(TAG, "setAdapter");
        this.mAdapter = adapter;
        this.mAdapter.unregisterAll();

        mObserver = new Observer();
        this.mAdapter.registerObserver(mObserver);
        mObserver.onChanged();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ABELog.d(TAG, "onDestroy and unregister observer");

        // Pending hide-volume and load-message runnables and queued refresh messages are cleared
        // so they cannot touch this fragment's views after it is destroyed.
        mSoundVolumeHandler.removeCallbacksAndMessages(null);
        mAdapter.unregisterObserver(mObserver);
        mObserver = null;
        mHandler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onDetach() {

        ABELog.d(TAG, "onDetach");

        super.onDetach();
    }

    public void showProviderDisableDialog(String aTitle, String aMessage) {
        ABELog.d(TAG, "showProviderDisableDialog");

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Any dialog already shown under the "dialog" tag is removed in the same transaction, so
        // only one such dialog is on screen at a time.
        Fragment prev = getChildFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        // Create and show the dialog.
        DialogFragment newFragment = MyDialogFragment.newInstance(0);

        // The dialog reads its title and message from these two argument keys.
        Bundle args = new Bundle();
        args.putString("title", aTitle);
        args.putString("message", aMessage);

        newFragment.setArguments(args);

        newFragment.show(ft, "dialog");

    }

    @Override
    public void onClick(View v) {

        ABELog.d(TAG, "onClick");
        // A user with a null rating list is handled like one with no user: the count is
        // incremented and the listener is called, but nothing is recorded.
        UserEntity user = CreditManager.getInstance().getUser();
        if (mCurrentPoiSelected != null) {

            switch (v.getId()) {

            case R.id.contest_poi:
                if (user != null && user.getMinus() != null) {
                    boolean isPoiAlreadyRated = false;
                    for (String minus : user.getMinus()) {
                        // Each recorded entry has the form "geohash|millis", written below, so a
                        // substring match on the geohash finds an earlier vote for this POI.
                        if (minus.contains(mCurrentPoiSelected.getGeohash())) {
                            isPoiAlreadyRated = true;
                            break;
                        }
                    }
                    // A repeat vote on the same POI is ignored: no count change, no listener call
                    // and no new entry.
                    if (isPoiAlreadyRated == false) {
                        mCurrentPoiSelected.nbMinus++;
                        mListener.onPoiMinus(mCurrentPoiSelected);
                        // Recording the vote lets showThankContestedLayout hide the buttons the
                        // next time this POI is the danger.
                        user.getMinus().add(mCurrentPoiSelected.getGeohash() + "|" + System.currentTimeMillis());
                    }
                } else {
                    mCurrentPoiSelected.nbMinus++;
                    mListener.onPoiMinus(mCurrentPoiSelected);

                }

                break;

            case R.id.thank_poi:
                if (user != null && user.getPlus() != null) {
                    boolean isPoiAlreadyRated = false;
                    for (String plus : user.getPlus()) {
                        if (plus.contains(mCurrentPoiSelected.getGeohash())) {
                            isPoiAlreadyRated = true;
                            break;
                        }
                    }
                    if (isPoiAlreadyRated == false) {
                        mCurrentPoiSelected.nbPlus++;
                        mListener.onPoiPlus(mCurrentPoiSelected);
                        user.getPlus().add(mCurrentPoiSelected.getGeohash() + "|" + System.currentTimeMillis());
                    }
                } else {
                    mCurrentPoiSelected.nbPlus++;
                    mListener.onPoiPlus(mCurrentPoiSelected);
                }
                break;

            }

        }
        // The layout is hidden 700 ms after any click, even when no POI was selected, which leaves
        // time for the press feedback.
        mThankContestedLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mThankContestedLayout.setVisibility(View.GONE);
            }
        }, 700);

    }

    @Override
    public void onTimerEnd(int aType, DirectionEnum aDirection) {

        ABELog.d(TAG, "onTimerEnd");

        // onPOInotifyStart must have run first; without it the event is only logged.
        if (mPoiToAdd != null) {

            mPoiToAdd.setType(aType);
            mPoiToAdd.setState(1);
            // Direction is stored as the string form of the enum's numeric direction.
            mPoiToAdd.setSens(String.valueOf(aDirection.getDirection()));
            mListener.onTimerEnd(mPoiToAdd);

        } else {
            ABELog.e(TAG, "!! mPoiToAdd is NULL");
        }

    }

    @Override
    public void onPOInotifyStart() {
        ABELog.d(TAG, "onPOInotify");
        // A fresh entity is created for each notification, replacing any earlier one that was
        // never completed.
        mPoiToAdd = new AbePoiEntity();
        mListener.onPOInotifyStart(mPoiToAdd);
    }

    @Override
    public void onButtonAuthentIsNeededClicked() {
        ABELog.d(TAG, "onButtonAuthentIsNeededClicked");
        mListener.onAuthentClicked();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only the volume bar is handled; any other seek bar passed in is ignored.
        if (seekBar == mVolumeSeekBar) {

            ABELog.d(TAG, "onProgressChanged mVolumeSeekBar");

            // has Sound ?
            if (progress < 10) { // MUTE
                progress = 0;
            }

            float floatVolume = (float) progress / SEEK_BAR_MAX;

            mListener.setTextToSpeechVolume(floatVolume);

            // Restarts the 3-second hide timer on every change, so the bar stays visible while it
            // is being dragged.
            mSoundVolumeHandler.removeCallbacks(mIconSoundRunnable);
            mSoundVolumeHandler.postDelayed(mIconSoundRunnable, 3000L);

            // onSoundChanged
            boolean hasSound = true;
            if (progress < 10) {
                hasSound = false;
            }

            // The listener is only told when sound crosses the mute threshold, for example from
            // progress 12 to 8, not on every change.
            if (mIsThereSound != hasSound) {
                mIsThereSound = hasSound;
                mListener.onSoundChanged(mIsThereSound);
            }

        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing

    }

    // forwards adapter changes to the UI thread handler
    public class Observer extends DataSetObserver {

        @Override
        public void onChanged() {

            ABELog.d(TAG, "DataFragmentObserver onChanged");
            // The message is only a wake-up signal; refreshUI reads all state from the adapter
            // rather than from the message.
            mHandler.sendEmptyMessage(0);

            super.onChanged();
        }

    }

    private void refreshUI() {

        ABELog.d(TAG, "refreshUI");
        // A reset request replaces the whole refresh; network, authentication, message and alert
        // panels are left as they are until the next change.
        if (mAdapter.resetUI) {
            resetUi();
        } else {

            onNetworkConnected(mAdapter.isNetworkConnected);
            setUserAuthentUI();

            // The flag is cleared before the update, so the message is only refreshed once per
            // request from the adapter.
            if (mAdapter.mRefreshLoadMessage) {
                mAdapter.mRefreshLoadMessage = false;
                updateLoadMessageTextView();
            }

            // Display alert green, orange, red panel
            if (mAdapter.isThereADanger && mAdapter.nearestHotspot != null) {
                ABELog.d(TAG, "display red or orange panel");
                int type = mAdapter.nearestHotspot.getType();
                // partie rouge
                if (PoiEntityUtils.isHotspotRed(type)) {
                    handleRedAlert();
                }
                // partie orange
                else if (PoiEntityUtils.isHotspotOrange(type)) {
                    handleOrangeAlert();
                }
            } else if (mAdapter.nearestHotspot != null) {
                ABELog.d(TAG, "display GREEN panel");
                handleGreenAlert();
            }

            // thank layout
            if (mAdapter.isThereADanger) {
                showThankContestedLayout(mAdapter.nearestHotspot);

            } else {
                hideThankContestedLayout();
            }

        }

    }

    public void setUpDangerSelector() {

        ABELog.d(TAG, "setUpDangerSelector");

        // Needs the activity for display metrics, so calls made before attachment do nothing.
        if (getActivity() != null) {

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            if (mFragmentMiddleContainer != null && mDangerDirectionSelector != null) {
                // Center of the map (Danger Selector center)
                float centerX = mFragmentMiddleContainer.getLeft() + mFragmentMiddleContainer.getWidth() / 2;
                float centerY = mFragmentMiddleContainer.getTop() + mFragmentMiddleContainer.getHeight() / 2;

                ABELog.d(TAG, "setUpDangerSelector centerX =" + centerX);
                ABELog.d(TAG, "setUpDangerSelector centerY =" + centerY);

                // The two fixed sizes are given in dp and scaled by density: at density 2.0 they
                // become 112 and 152 pixels.
                mDangerDirectionSelector.setConstraints(metrics.density, mFragmentMiddleContainer
                        .getWidth(), (56 * metrics.density), (76 * metrics.density), centerX, centerY);

            }

        }

    }

    private void setUserAuthentUI() {
        ABELog.d(TAG, "setUserAuthentUI");

        // Authenticated users get an enabled selector only if the listener allows notifications
        // and no GPS alert is shown; unauthenticated users always get a disabled selector and the
        // authentication-needed UI.
        if (CreditManager.getInstance().isUserAuthent()) {
            if (mListener.isNotifyButtonEnable() && !mGPSNotificationVisible) {
                mDangerDirectionSelector.setEnabled(true);
            } else {
                mDangerDirectionSelector.setEnabled(false);
            }
            mDangerDirectionSelector.refreshUserAuthentUI(true);
        } else {
            mDangerDirectionSelector.setEnabled(false);
            mDangerDirectionSelector.refreshUserAuthentUI(false);
        }

    }

    private void resetUi() {
        ABELog.d(TAG, "resetUi");

        // Clears the GPS alert flag, so a later refresh with a network connection may enable the
        // selector again.
        mGPSNotificationVisible = false;
        mDangerDirectionSelector.closeSelector();
        mDangerDirectionSelector.setEnabled(false);

        if (mRepeatAlertView != null) {
            mRepeatAlertView.setVisibility(View.INVISIBLE);
            // The panel is set to the type-0 texture and hidden, not removed, so a later alert
            // only has to change the background and visibility.
            mRepeatAlertView.setBackgroundResource(R.drawable.texture_type_0_drawable);
        }

    }

    /**
     * Display Map or List
     */
    private void initBottomContent() {
        // The map is shown when the preference has never been set.
        boolean displayMap = mPreferences.getBoolean(getString(R.string.pref_display_map_key), true);
        // Decided to display map or List
        ABELog.d(TAG, "initBottomFragment displayMap :" + displayMap);
        if (displayMap) {
            displayMapFragment();
        } else {
            displayBottomFragment();
        }

        // This runs on every resume and ignores the authentication, network and GPS checks; the
        // next refreshUI applies them again.
        if (mListener.isNotifyButtonEnable()) {
            mDangerDirectionSelector.setEnabled(true);
        } else {
            mDangerDirectionSelector.setEnabled(false);
        }
    }

    private void displayMapFragment() {
        ABELog.d(TAG, "displayMapFragment");
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // An existing fragment found by its tag is reused and shown instead of being created
        // again; replace only runs the first time.
        Fragment currentFragment = getChildFragmentManager().findFragmentByTag("AbeMapFragment");
        if (currentFragment == null) {
            ABELog.d(TAG, "displayMapFragment replace");
            currentFragment = new AbeMapFragment();
            ft.replace(R.id.fragment_bottom_container, currentFragment, "AbeMapFragment");

        } else {
            ABELog.d(TAG, "displayMapFragment show");
            ft.show(currentFragment);
        }

        // This allowing form does not throw when it runs after the state has been saved, but the
        // change can be lost if the activity is then recreated.
        ft.commitAllowingStateLoss();
    }

    private void displayBottomFragment() {
        ABELog.d(TAG, "displayBottomFragment");
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        Fragment currentFragment = getChildFragmentManager().findFragmentByTag("FragmentBottom");
        if (currentFragment == null) {
            ABELog.d(TAG, "displayBottomFragment replace");
            currentFragment = new FragmentBottom();
            // Replacing the container removes the map fragment if it is there, so switching back
            // to the map creates a new one.
            ft.replace(R.id.fragment_bottom_container, currentFragment, "FragmentBottom");

        } else {
            ABELog.d(TAG, "displayBottomFragment show");
            ft.show(currentFragment);
        }

        ft.commitAllowingStateLoss();

    }

    private void onNetworkConnected(boolean isConnected) {

        ABELog.d(TAG, "onNetworkConnected isConnected = " + isConnected);

        if (isConnected) {

            // A reconnection only enables the selector; it never disables it, so the GPS and
            // notification checks decide the state.
            if (mListener.isNotifyButtonEnable() && !mGPSNotificationVisible) {
                mDangerDirectionSelector.setEnabled(true);
            }

            // delete logo "no internet"
            if (mRepeatAlertView != null) {
                mRepeatAlertView.setForeground(null);
            }

        } else {

            mDangerDirectionSelector.setEnabled(false);

            // put logo "no internet"
            if (mRepeatAlertView != null) {
                // The no-data texture is drawn as a foreground on top of whatever alert background
                // is set, and the panel is forced visible so the overlay can be seen.
                mRepeatAlertView.setForeground(getResources().getDrawable(R.drawable.texture_type_no_data_drawable));
                mRepeatAlertView.setVisibility(View.VISIBLE);
            }

        }

    }

    private void handleSignalGPSLostAlert(boolean showGPSNotification) {

        ABELog.d(TAG, "handleSignalGPSLostAlert showNotificationAlert = " + showGPSNotification);

        // The alert is applied only on the first request while no alert is shown, so repeated
        // calls do not reset the background again.
        if (showGPSNotification && !mGPSNotificationVisible) { // Display ALERT GPS
            mGPSNotificationVisible = true;
            mDangerDirectionSelector.setEnabled(false);

            // reset alert background
            if (mRepeatAlertView != null) {
                mRepeatAlertView.setBackgroundResource(R.drawable.texture_type_0_drawable);
            }
        }
        // ACK GPS signal GOT
        else if (!showGPSNotification) {
            mGPSNotificationVisible = false;
            if (mListener.isNotifyButtonEnable()) {
                mDangerDirectionSelector.setEnabled(true);
            }
        }

    }

    private void onVolumeShouldDisappear() {
        mVolumeSeekBar.startAnimation(AnimationUtils.loadAnimation(
                getFragmentHandler().getApplicationContext(), R.anim.fade_out));
        // GONE rather than INVISIBLE, so the bar gives up its layout space once hidden.
        mVolumeSeekBar.setVisibility(View.GONE);
    }

    private void updateLoadMessageTextView() {
        ABELog.d(TAG, "updateAlertMessageTextViewData");

        // Removing the queued hide before reposting it restarts the 5-second display time on every
        // update.
        mHandler.removeCallbacks(mRemoveLoadMessageRunnable);// Removed
        // enqueued
        // message
        mHandler.postDelayed(mRemoveLoadMessageRunnable, 5000L);

        // The first state that is true wins; if none is true, the text from the previous call
        // stays.
        if (mListener.areHotspotDataLoading()) {
            mInfoMessageTextView.setText(R.string.loading_data);
        }

        else if (mListener.areFixedHotspotDataDownloaded()) {
            mInfoMessageTextView.setText(R.string.data_loaded);
        }

        else if (mListener.noDataInMemory()) {
            ABELog.d(TAG, "onNoDataAvailable");
            mInfoMessageTextView.setText(R.string.no_data);
        }

        else if (mListener.isErrorObtained()) {
            ABELog.d(TAG, "on error");
            mInfoMessageTextView.setText(R.string.error_fetching_hotspot);
        }

        // The slide-in animation only plays when the message was not already visible, so repeated
        // updates change the text without animating it again.
        if (mInfoMessageTextView.getVisibility() != View.VISIBLE) {
            ABELog.d(TAG, "add updateMessage");
            mInfoMessageTextView.startAnimation(AnimationUtils.loadAnimation(
                    getFragmentHandler().getApplicationContext(), R.anim.move_from_top_to_bottom));
            mInfoMessageTextView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Red, orange, green and violet alerts differ only in the texture resource, numbered 3, 2, 1
     * and 4; each also makes the panel visible.
     */
    private void handleRedAlert() {
        // partie rouge
        if (mRepeatAlertView != null) {
            mRepeatAlertView.setBackgroundResource(R.drawable.texture_type_3_drawable);
            mRepeatAlertView.setVisibility(View.VISIBLE);
        }
    }

    private void handleOrangeAlert() {
        if (mRepeatAlertView != null) {
            mRepeatAlertView.setBackgroundResource(R.drawable.texture_type_2_drawable);
            mRepeatAlertView.setVisibility(View.VISIBLE);
        }
    }

    private void handleGreenAlert() {
        if (mRepeatAlertView != null) {
            mRepeatAlertView.setBackgroundResource(R.drawable.texture_type_1_drawable);
            mRepeatAlertView.setVisibility(View.VISIBLE);
        }
    }

    private void handleVioletAlert() {
        if (mRepeatAlertView != null) {
            mRepeatAlertView.setBackgroundResource(R.drawable.texture_type_4_drawable);
            mRepeatAlertView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Function to call when user touch map or screen, when we want to notify animal on road, or when
     * markerClicked
     *
     * @param entity
     */
    private void showThankContestedLayout(AbePoiEntity entity) {
        ABELog.d(TAG, "showThankContestedLayout entity = " + entity);
        boolean isPoiAlreadyRated = false;
        // Without a network connection nothing changes: the layout and the selected POI stay as
        // they were.
        if (mAdapter.isNetworkConnected) {
            // detect if user already vote
            UserEntity user = CreditManager.getInstance().getUser();
            if (user != null && user.getMinus() != null) {
                for (String minus : user.getMinus()) {
                    if (minus.contains(entity.getGeohash())) {
                        isPoiAlreadyRated = true;
                        break;
                    }
                }
                // The plus list is only scanned when a minus list exists and held no match for
                // this POI.
                if (isPoiAlreadyRated == false) {
                    if (user != null && user.getPlus() != null) {
                        for (String plus : user.getPlus()) {
                            if (plus.contains(entity.getGeohash())) {
                                isPoiAlreadyRated = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (!isPoiAlreadyRated) {
                // The selected POI is what onClick rates; clearing it on an earlier vote makes
                // button clicks do nothing but the delayed hide.
                mCurrentPoiSelected = entity;
                // display
                mThankContestedLayout.setVisibility(View.VISIBLE);
            } else {
                mCurrentPoiSelected = null;
                // hide
                mThankContestedLayout.setVisibility(View.GONE);
            }
        }
    }

    private void hideThankContestedLayout() {
        ABELog.d(TAG, "hideThankContestedLayout");
        // hide
        if (!mUserWantsToRateAPoi) {
            mThankContestedLayout.setVisibility(View.GONE);
            mCurrentPoiSelected = null;
        }

    }

    /**
     * Function when user clicked on map
     */
    public void onMapClick() {
        ABELog.d(TAG, "onMapClick");
        // The flag is cleared first, so a map click after a marker click hides the layout too.
        mUserWantsToRateAPoi = false;
        hideThankContestedLayout();
    }

    /**
     * Function when user clicked on InfoMarker
     */
    public void onInfoMarkerClick(AbePoiEntity entity) {
        // The rating flag is cleared so that the next refresh may hide the buttons while the
        // description activity is open.
        mUserWantsToRateAPoi = false;
        Intent intent = new Intent(getFragmentHandler().getApplicationContext(),
                PoiDescriptionActivity.class);
        intent.putExtra("flag_intent_poi", entity);
        // The result comes back to this fragment's onActivityResult under the description request
        // code.
        startActivityForResult(intent, PoiDescriptionActivity.POI_DESCRIPTION_REQUEST_CODE);

    }

    /**
     * Function when user clicked on marker (contestedLayout displayed)
     */
    public void onMarkerClick(AbePoiEntity entity) {

        // Shown first and then flagged, so the flag only protects a layout that this call has
        // already opened; with no network the flag is still set.
        showThankContestedLayout(entity);
        mUserWantsToRateAPoi = true;
    }

    /**
     * Icon volume clicked
     */
    public void onIconVolumeClicked() {
        ABELog.d(TAG, "onIconVolumeClicked");
        mVolumeSeekBar.startAnimation(AnimationUtils.loadAnimation(
                getFragmentHandler().getApplicationContext(), R.anim.fade_in));
        mVolumeSeekBar.setVisibility(View.VISIBLE);
        // Restarts the 3-second hide timer so a second tap keeps the bar on screen.
        mSoundVolumeHandler.removeCallbacks(mIconSoundRunnable);
        mSoundVolumeHandler.postDelayed(mIconSoundRunnable, 3000L);
    }

    /**
     * Icon Luminosity clicked
     */
    public void onIconLuminosityClicked() {
        ABELog.d(TAG, "onIconLuminosityClicked");
        // The adapter's day-mode flag decides the direction; this method only tells the listener
        // and does not change that flag itself.
        if (mAdapter.isDayMode) {
            mVisibilityView.setVisibility(View.VISIBLE);
            // The stored luminosity (0 to 100, default 50) becomes the mask's opacity: 50 gives 1
            // - 0.5 = 0.5, then alpha (int) 127.5 = 127, so the colour is 0x7F000000, a
            // half-transparent black.
            float animAlpha = 1 - ((float) mPreferences.getInt(getString(R.string.pref_luminosity_key), 50) / 100);
            int alpha = Math.min((int) (animAlpha * 255.0f), 255);
            int color = (alpha & 0xFF) << 24;
            // Clears the low 24 bits, so the mask colour is always black and only its alpha
            // varies.
            color = color & ~((1 << 24) - 1);
            mVisibilityView.setBackgroundColor(color);
            ABELog.d(TAG, "onIconLuminosityClicked animAlpha =" + animAlpha);

            // Set night mode
            mListener.onDayModeChanged(false);
        } else {
            mVisibilityView.setVisibility(View.GONE);
            // Set day mode
            mListener.onDayModeChanged(true);
        }
    }

}
