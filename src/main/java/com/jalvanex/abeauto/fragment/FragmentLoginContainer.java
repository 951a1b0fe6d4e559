/*
 * Shows a login panel with a user-name label, a start button and an authentication area, and
 * redraws it from a LoginAdapter's public fields. The host passed to onAttach must implement
 * FragmentLoginContainer_EventListener, and clicks on the authentication area and the start button
 * are forwarded to it. setAdapter registers an observer whose onChanged posts a message to a
 * main-looper Handler, so each redraw through updateUI runs on the main thread, whichever thread
 * signalled the change. onDetach unregisters that observer and drops any redraws still queued.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvanex.abeauto.adapters.LoginAdapter;
import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;
import com.jalvanex.abelib.util.ABELog;

import dgirard.radar.R;

public class FragmentLoginContainer extends ABaseFragment {

    private static final String TAG = FragmentLoginContainer.class.getCanonicalName();
    private TextView mUserNameTextView;
    private ImageView mStartButton;
    private LoginAdapter mAdapter;
    /**
     * Created together with the fragment, so the instance registered in setAdapter is the same one
     * unregistered in onDetach.
     */
    private Observer mObserver = new Observer();
    private FragmentLoginContainer_EventListener mListener;
    private View mAuthentLayout;
    private ProgressBar mLoading;
    private ProgressBar mGetUserLoading;

    @Override
    public void onAttach(ABaseFragmentHandler f) {
        try {
            // The cast doubles as the contract check: a host that does not implement the listener
            // fails here, at attach time, rather than on the first click.
            mListener = (FragmentLoginContainer_EventListener) f;
        } catch (ClassCastException e) {
            throw new ClassCastException(ABaseFragmentHandler.class.getCanonicalName() + " must extends " + this.getClass().getCanonicalName() + "_EventListener");
        }
    };

    public void setAdapter(LoginAdapter adapter) {
        ABELog.d(TAG, "setAdapter");
        this.mAdapter = adapter;
        // The adapter is dereferenced without a null check, so callers must pass a non-null
        // adapter.
        this.mAdapter.registerObserver(mObserver);
        // Triggers a redraw at once, so the panel shows the adapter's current state without
        // waiting for the adapter's next change.
        this.mObserver.onChanged();
    }

    public static interface FragmentLoginContainer_EventListener {
        public void onAuthentClicked();
        public void onStartButtonClicked();
    }

    private class Observer extends DataSetObserver {

        @Override
        public void onChanged() {
            ABELog.d(TAG, "onChanged");
            // The message code is never inspected; any queued message leads to one full updateUI.
            mHandler.sendEmptyMessage(0);
        }

    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            updateUI();
        };
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ABELog.d(TAG, "onCreateView");
        final View ret = inflater.inflate(R.layout.fragment_login_content, container, false);
        mGetUserLoading = (ProgressBar) ret.findViewById(R.id.get_user_loading);
        mGetUserLoading.setVisibility(View.GONE);
        mAuthentLayout = ret.findViewById(R.id.authent_layout);
        mAuthentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ABELog.d(TAG, "onClick");
                mListener.onAuthentClicked();
            }
        });
        mUserNameTextView = (TextView) ret.findViewById(R.id.login_textview_up);
        mStartButton = (ImageView) ret.findViewById(R.id.start_stop_imageview);
        mStartButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                ABELog.d(TAG, "onClick");
                mListener.onStartButtonClicked();
            }
        });
        // The start button stays disabled until the first updateUI, which enables it only when no
        // authentication is loading.
        mStartButton.setEnabled(false);
        mLoading = (ProgressBar) ret.findViewById(R.id.identification_loading);
        mLoading.setVisibility(View.GONE);
        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ABELog.d(TAG, "onViewCreated");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ABELog.d(TAG, "onDetach and unregister");
        if (mAdapter != null) {
            mAdapter.unregisterObserver(mObserver);
        }
        // Clears pending messages so that no updateUI runs after detach.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void setUserName(String name) {
        ABELog.d(TAG, "setUserName name :" + name);
        // A known name is shown with an icon on the left; a null name falls back to the
        // identification prompt with a logo on the right.
        if (name != null) {
            mUserNameTextView.setText(name);
            mUserNameTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.google_plus_icon),
                    null, null, null);
        } else {
            mUserNameTextView.setText(getString(R.string.identification_google_plus));
            mUserNameTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.google_logo), null);
        }
    }

    private void updateUI() {
        ABELog.d(TAG, "updateUI mAdapter.isLoadingUserAuthent = " + mAdapter.isLoadingUserAuthent);
        ABELog.d(TAG, "updateUI mAdapter.isLoadingGetUser = " + mAdapter.isLoadingGetUser);
        this.setUserName(mAdapter.mUserName);
        // enable starts true and is cleared only while authentication is loading. In that case the
        // name label is hidden, the spinner is shown, and both the start button and the
        // authentication area are disabled.
        boolean enable = true;
        if (mAdapter.isLoadingUserAuthent) {
            enable &= false;
            mUserNameTextView.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
        } else {
            enable &= true;
            mUserNameTextView.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
        }
        mStartButton.setEnabled(enable);
        mAuthentLayout.setEnabled(enable);
    }
}
