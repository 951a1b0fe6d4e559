/*
 * List fragment base that forwards its lifecycle to an ABaseFragmentHandler. The handler is
 * attached once with setFragmentHandler, or borrowed from an IBaseFragment parent in onCreate when
 * none is attached by then. The attached handler gets onAttach(Activity), onCreate, onStart
 * through onDetach and activity results. A borrowed handler is only handed to
 * onAttach(ABaseFragmentHandler) and onInitFragment.
 */
package com.jalvanex.abeauto.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;

import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;

public abstract class ABaseListFragment extends ListFragment implements IBaseFragment {

    private ABaseFragmentHandler mFragmentHandler;
    private ABaseFragmentHandler mParentFragmentHandler;

    public ABaseListFragment(){
        super();
        // Keeps the same instance, and so the same handler, when the activity is recreated;
        // onCreate is then not repeated.
        setRetainInstance(true);
    }
    public void setFragmentHandler(ABaseFragmentHandler fragmentHandler){
        // Accepts exactly one non-null handler; a second call throws, and a null first call throws
        // after storing null, so the slot stays free.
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
        // Falls back to the borrowed parent handler, and returns null if there is neither.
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
                // onAttach(ABaseFragmentHandler) is not implemented here; the value may be null
                // when the parent has no handler either.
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
        // Runs after the host activity's onCreate, so handlers can reach the list view and
        // activity; both run only if a handler was attached after a parent handler was borrowed.
        if (mFragmentHandler != null)
            mFragmentHandler.onInitFragment(this);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFragmentHandler != null)
            mFragmentHandler.onActivityResult(requestCode, resultCode, data);
    }
}
