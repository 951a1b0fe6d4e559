package com.jalvanex.abeauto.fragmenthandler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalvanex.abeauto.fragment.IBaseFragment;
import com.jalvanex.abelib.util.ABELog;

/**
 * Class handling the logic UI in a class IBaseFragment. It has several
 * method representing the Fragment LifeCycle.
 */
public abstract class ABaseFragmentHandler {
    private static final String TAG = ABaseFragmentHandler.class.getCanonicalName();
    // Context use when we need to access resource.
    private Activity mActivity = null;

    public ABaseFragmentHandler() {
        // Runs from the constructor, so a subclass's instantiateFragment executes before that
        // subclass's field initializers and must not rely on them; it must also not return null.
        IBaseFragment fragment = instantiateFragment();

        fragment.setFragmentHandler(this);
    }

    /**
     * Called when this fragmentHandler is attached to an activity.
     * @param in_activity the activity
     */
    public final void onAttach(Activity in_activity) {
        // The activity is held only between onAttach and onDetach; getActivity returns null
        // outside that window.
        mActivity = in_activity;
    }

    /**
     * Get the activity attach to the fragment.
     */
    protected final Activity getActivity() {
        return mActivity;
    }

    public Context getApplicationContext() {
        ABELog.d(TAG, "getApplicationContext " + this.getClass() + ", mActivity :" + mActivity);

        // Callers before onAttach or after onDetach get null, with an error logged.
        if (mActivity != null)
            return mActivity.getApplicationContext();
        else
            ABELog.e(TAG, "getApplicationContext return NULL !! ");
        return null;
    }
    /**
     * Called when this fragmentHandler is detach from an activity.
     */
    public final void onDetach() {
        // Drops the reference so a detached handler keeps no activity alive.
        mActivity = null;
    }

    /**
     * Get the fragment object linked to this fragmentHandler.
     */
    abstract public Fragment getFragment();

    /**
     * Instantiate a fragment corresponding to this handler class.
     * @return the newly instantiate object.
     */
    abstract protected IBaseFragment instantiateFragment();

    /**
     * Initialize the UI in the fragment.
     * @param in_fragment the Fragment that own the UI
     */
    abstract public void onInitFragment(Fragment in_fragment);

    /**
     * Handle the fragment lifeCycle
     *
     * @param savedInstanceState the Bundle use to recreate an old fragment
     */
    abstract public void onCreate(Bundle savedInstanceState);

    /** Called when the Activity becomes visible. */
    abstract public void onStart();

    /** Called when the Activity resumes. */
    abstract public void onResume();

    /** Called when the Activity pauses. */
    abstract public void onPause();

    /** Called when the Activity stops. */
    abstract public void onStop();

    /** Called when the Activity is destroyed. */
    abstract public void onDestroy();

    /** Called when a page return with a result for us */
    public abstract void onActivityResult(int in_requestCode, int in_resultCode, Intent in_data);
}
