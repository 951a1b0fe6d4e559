/*
 * Slides a replacement AlertLayout into a container and drops the previous one once the slide
 * finishes. applyAnimation and reverse differ only in the animation resource. Both add the new
 * layout's root view if it is missing and animate the new layout with this object as listener.
 * onAnimationEnd then tells the new layout the flip ended and queues the old layout's removal.
 */
package com.jalvanex.abeauto.animation;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.view.AlertLayout;

import dgirard.radar.R;

public class LayoutFlipTransition implements Animation.AnimationListener {

	private static final String TAG = "LayoutFlipTransition";

    private ViewGroup mMainLayout;
	private AlertLayout mOldLayout;
    private AlertLayout mNewLayout;
    private Context mContext;

	
    public LayoutFlipTransition(Context cxt, ViewGroup mainLayout, AlertLayout old, AlertLayout newlayout)
    {
        this.mMainLayout = mainLayout;
  		this.mOldLayout = old;
        this.mNewLayout = newlayout;
        this.mContext = cxt;
    }


    public void applyAnimation()
    {
        ABELog.d(TAG, "applyAnimation");
        // The resource's own duration is replaced two lines below, so every flip lasts 500 ms
        // whichever resource is loaded.
        Animation animation = AnimationUtils.loadAnimation(mContext,R.anim.move_from_top_to_bottom);
        animation.setAnimationListener(this);
        animation.setDuration(500);
        // A view that already has a parent cannot be added again, so the root view is added only
        // when this container is not already its parent; a repeated call just restarts the
        // animation on the same view.
        if (mMainLayout != mNewLayout.getRootView().getParent())
            mMainLayout.addView(mNewLayout.getRootView());
        mNewLayout.startAnimation(animation);
    }

    /**
     * Same flow as applyAnimation with the opposite movement resource; the end callback still
     * hides and removes the old layout.
     */
    public void reverse()
    {
    	Animation animation = AnimationUtils.loadAnimation(mContext,R.anim.move_from_bottom_to_top);
        animation.setAnimationListener(this);
        animation.setDuration(500);
        if (mMainLayout != mNewLayout.getRootView().getParent())
            mMainLayout.addView(mNewLayout.getRootView());
        mNewLayout.startAnimation(animation);
    }
	
	@Override
	public void onAnimationStart(Animation animation) { }


	@Override
	public void onAnimationEnd(Animation animation) {
        if (mOldLayout != null)
        {
            // The Handler is bound to the current thread's looper, so hiding and removal run on a
            // later message-loop turn, outside this callback; onFlipAnimationEnd below therefore
            // runs while the old layout is still attached.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mOldLayout.setVisibility(View.GONE);
                    mMainLayout.removeView(mOldLayout.getRootView());
                }
            });
        }
        mNewLayout.onFlipAnimationEnd();
    }


	@Override
	public void onAnimationRepeat(Animation animation) { }
}
