/*
 * Dialog fragment base that forwards its lifecycle to an optional ABaseFragmentHandler. A handler
 * is attached once through setFragmentHandler, or, when none is attached by onCreate, borrowed
 * from an IBaseFragment parent; getFragmentHandler prefers the attached one. Only the attached
 * handler receives onCreate, onStart through onDetach and activity results. A borrowed handler is
 * passed to onAttach(ABaseFragmentHandler) and to onInitFragment only.
 */
package com.jalvanex.abeauto.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;

public abstract class ABaseDialogFragment extends DialogFragment implements IBaseFragment {

    private ABaseFragmentHandler mFragmentHandler;
    private ABaseFragmentHandler mParentFragmentHandler;

    public ABaseDialogFragment(){
        super();
        // A retained instance keeps its handler fields across activity recreation; such fragments
        // get onAttach and onDetach again but not onCreate or onDestroy.
        setRetainInstance(true);
    }

    @Override
    public void setFragmentHandler(ABaseFragmentHandler fragmentHandler) {
        // One-shot: a second call throws even with the same handler. A null argument is stored and
        // then rejected, leaving the field null so a later call can still succeed.
        if (mFragmentHandler == null)
            mFragmentHandler = fragmentHandler;
        else
            throw new IllegalStateException("A fragmentHandler is already attached");
        if(mFragmentHandler == null){
            throw new NullPointerException("Base fragment needs a not null fragment handler");
        }
    }

    @Override
    public ABaseFragmentHandler getFragmentHandler() {
        // Null when nothing was attached and no parent handler was borrowed, e.g. a dialog shown
        // from an activity without setFragmentHandler.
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
                // The parent may itself return null, which is then stored and passed on;
                // onAttach(ABaseFragmentHandler) is not implemented in this class.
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
        // Both checks pass only if a handler was attached after onCreate had already borrowed the
        // parent's; both are then initialised with this dialog.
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
