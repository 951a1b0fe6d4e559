/*
 * Map fragment base that forwards its lifecycle to an ABaseFragmentHandler. It follows the same
 * attach-once or borrow-from-parent scheme as the other fragment bases. The attached handler is
 * notified from onAttach to onDetach, and activity results are not forwarded. A parent handler
 * borrowed in onCreate receives only onAttach(ABaseFragmentHandler) and onInitFragment.
 */
package com.jalvanex.abeauto.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;
import com.google.android.gms.maps.SupportMapFragment;

public abstract class ABaseMapFragment extends SupportMapFragment implements IBaseFragment {

    private ABaseFragmentHandler mFragmentHandler;
    private ABaseFragmentHandler mParentFragmentHandler;

    public ABaseMapFragment(){
        super();
        // Retained so the map fragment and its handler survive activity recreation without a new
        // onCreate.
        setRetainInstance(true);
    }
    public void setFragmentHandler(ABaseFragmentHandler fragmentHandler){
        // A second call throws IllegalStateException; a null handler throws NullPointerException
        // but leaves the field null.
        if(mFragmentHandler == null) {
            mFragmentHandler = fragmentHandler;
        } else {
            throw new IllegalStateException("A fragmentHandler is already attached");
        }
        if(mFragmentHandler == null){
            throw new NullPointerException("Base fragment needs a not null fragment handler");
        }
    }
    public ABaseFragmentHandler getFragmentHandler(){
        // Null when no handler was attached and onCreate found no handler on an IBaseFragment
        // parent.
        return mFragmentHandler != null ? mFragmentHandler : mParentFragmentHandler;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mFragmentHandler != null)
        {
            mFragmentHandler.onAttach(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mFragmentHandler == null) {
            Fragment parent = getParentFragment();
            if (parent != null && parent instanceof IBaseFragment) {
                mParentFragmentHandler = ((IBaseFragment) parent).getFragmentHandler();
                // Not implemented in this class; receives null if the parent has no handler.
                onAttach(mParentFragmentHandler);
            }
        }
        else
        {
            mFragmentHandler.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mFragmentHandler != null)
            mFragmentHandler.onInitFragment(this);
        // Reached only for a borrowed handler, or for both when setFragmentHandler ran after
        // onCreate.
        if (mParentFragmentHandler != null)
            mParentFragmentHandler.onInitFragment(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mFragmentHandler != null)
            mFragmentHandler.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFragmentHandler != null)
            mFragmentHandler.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFragmentHandler != null)
            mFragmentHandler.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mFragmentHandler != null)
            mFragmentHandler.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFragmentHandler != null)
            mFragmentHandler.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mFragmentHandler != null)
            mFragmentHandler.onDetach();
    }
}
