/*
 * Plain fragment base that forwards its lifecycle to an ABaseFragmentHandler and logs every
 * callback with the runtime class. The handler is attached once through setFragmentHandler, which
 * also announces it through onAttach(ABaseFragmentHandler) straight away. Otherwise, in onCreate,
 * the handler of an IBaseFragment parent is borrowed. The borrowed handler only gets
 * onAttach(ABaseFragmentHandler) and onInitFragment. The attached one gets onCreate, onStart
 * through onDetach and activity results.
 */
package com.jalvanex.abeauto.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;
import com.jalvanex.abelib.util.ABELog;

public abstract class ABaseFragment extends Fragment implements IBaseFragment {

    private ABaseFragmentHandler mFragmentHandler;
    private ABaseFragmentHandler mParentFragmentHandler;

    private static final String TAG = ABaseFragment.class.getCanonicalName();

    public ABaseFragment(){
        super();
        // Retaining the instance keeps the attached handler across activity recreation, where
        // onAttach runs again but onCreate does not.
        setRetainInstance(true);
    }
    public void setFragmentHandler(ABaseFragmentHandler fragmentHandler){
        ABELog.d(TAG, "setFragmentHandler " + getClass());
        // One-shot: a second call throws IllegalStateException even with the same handler, and a
        // null argument leaves the field null and throws NullPointerException.
        if(mFragmentHandler == null) {
            mFragmentHandler = fragmentHandler;
        } else {
            throw new IllegalStateException("A fragmentHandler is already attached");
        }
        if(mFragmentHandler == null){
            throw new NullPointerException("Base fragment needs a not null fragment handler");
        }
        // Runs whenever the handler is set, possibly before the fragment is added to any activity;
        // the overload taking a handler is not implemented in this class.
        onAttach(fragmentHandler);
    }
    public ABaseFragmentHandler getFragmentHandler(){
        ABELog.d(TAG, "getFragmentHandler " + getClass());
        // Own handler first, then the parent's; null when neither exists, for example before
        // onCreate of a child fragment.
        return mFragmentHandler != null ? mFragmentHandler : mParentFragmentHandler;
    }

    @Override
    public void onAttach(Activity activity) {
        ABELog.d(TAG, "onAttach " + getClass());
        super.onAttach(activity);
        // A handler attached after this fragment is already attached misses this call for the
        // current activity.
        if (mFragmentHandler != null)
        {
            mFragmentHandler.onAttach(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ABELog.d(TAG, "onCreate " + getClass());
        super.onCreate(savedInstanceState);

        if (mFragmentHandler == null) {
            Fragment parent = getParentFragment();
            // Borrowing happens only when no handler was attached before onCreate; a parent
            // returning null leaves the field null and passes null on.
            if (parent != null && parent instanceof IBaseFragment) {
                mParentFragmentHandler = ((IBaseFragment) parent).getFragmentHandler();
                onAttach(mParentFragmentHandler);
            }
        }
        else
        {
            // With a retained instance this fires once per fragment instance, not once per host
            // activity.
            mFragmentHandler.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ABELog.d(TAG, "onActivityCreated " + getClass());
        super.onActivityCreated(savedInstanceState);
        if (mFragmentHandler != null)
            mFragmentHandler.onInitFragment(this);
        // Both handlers are initialised only when one was attached after onCreate had already
        // borrowed the parent's.
        if (mParentFragmentHandler != null)
            mParentFragmentHandler.onInitFragment(this);
    }

    @Override
    public void onStart() {
        ABELog.d(TAG, "onStart " + getClass());
        super.onStart();
        if (mFragmentHandler != null)
            mFragmentHandler.onStart();
    }

    @Override
    public void onResume() {
        ABELog.d(TAG, "onResume " + getClass());
        super.onResume();
        if (mFragmentHandler != null)
            mFragmentHandler.onResume();
    }

    @Override
    public void onPause() {
        ABELog.d(TAG, "onPause " + getClass());
        super.onPause();
        if (mFragmentHandler != null)
            mFragmentHandler.onPause();
    }

    @Override
    public void onStop() {
        ABELog.d(TAG, "onStop " + getClass());
        super.onStop();
        if (mFragmentHandler != null)
            mFragmentHandler.onStop();

    }

    @Override
    public void onDestroy() {
        ABELog.d(TAG, "onDestroy " + getClass());
        super.onDestroy();
        if (mFragmentHandler != null)
            mFragmentHandler.onDestroy();
    }

    @Override
    public void onDetach() {
        ABELog.d(TAG, "onDetach " + getClass());
        super.onDetach();
        if (mFragmentHandler != null)
            mFragmentHandler.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ABELog.d(TAG, "onActivityResult " + getClass());
        super.onActivityResult(requestCode, resultCode, data);
        if (mFragmentHandler != null)
            mFragmentHandler.onActivityResult(requestCode, resultCode, data);
    }


}
