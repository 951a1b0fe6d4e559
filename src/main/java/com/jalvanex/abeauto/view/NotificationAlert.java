/*
 * Slides a RelativeLayout into a root ViewGroup and back out with two animations whose shared
 * listener is this view. addNotification moves the view to the top of the given root and starts
 * the in-animation, and removeNotification starts the out-animation. onAnimationEnd then picks the
 * final visibility from the adding flag and clears both flags. The flags also block repeat calls
 * while an animation runs, and reset cancels any animation and clears them without touching
 * visibility.
 */
package com.jalvanex.abeauto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.jalvanex.abelib.util.ABELog;

import dgirard.radar.R;

public class NotificationAlert extends RelativeLayout implements Animation.AnimationListener {
	private static final String TAG = "NotificationAlert";
	
	/**
	 * Set when the slide-in starts and read by onAnimationEnd to choose VISIBLE over GONE; it also
	 * stops a second add while one is running.
	 */
	private boolean addingNotification = false;
	private boolean removingNotification = false;
	
	private Animation mInAnimation;
	private Animation mOutAnimation;
	
	public NotificationAlert(Context context, AttributeSet attrs, int defStyle) {
       super(context, attrs, defStyle);  
       init(context);
	}
	
    public NotificationAlert(Context context, AttributeSet attrs) {
        super(context, attrs);    
        init(context);
    }

    public NotificationAlert(Context context) {
        super(context); 
       	init(context);
    }
    
    private void init(Context ctx){
    	mInAnimation = AnimationUtils.loadAnimation(ctx, R.anim.move_from_top_to_bottom);
    	mOutAnimation = AnimationUtils.loadAnimation(ctx, R.anim.move_from_bottom_to_top);
    	mOutAnimation.setAnimationListener(this);
    	mInAnimation.setAnimationListener(this);
    }
    
    public void reset(){
    	clearAnimation();
    	addingNotification = false;
    	removingNotification = false;
    }
    
    public void addNotification(ViewGroup viewRoot) {
    	ABELog.d(TAG, "addNotification");
    	// Without layout params nothing is added, since the re-add reuses the view's own params.
    	if (getLayoutParams() != null){
	    	View lastChild = viewRoot.getChildAt(viewRoot.getChildCount() - 1);
	    	// Re-adds when the view is missing from the root, is not the last (topmost) child, or
	    	// is not visible; an empty root gives a null last child, so it counts as not on top.
	    	if (viewRoot.findViewById(getId()) == null || lastChild != this || this.getVisibility() != View.VISIBLE){
	    		if (!addingNotification){
	    			// A running slide-out is ended first, so its onAnimationEnd runs before this
	    			// slide-in is flagged.
	    			this.clearAnimation();
	    			// A view can have only one parent, so it is detached first, otherwise addView
	    			// would throw.
	    			ViewGroup parent = (ViewGroup) this.getParent();
	    			if (parent != null){
	    				parent.removeView(this);
	    			}
	    			viewRoot.addView(this, this.getLayoutParams());
	    			ABELog.d(TAG, "addNotification addView");
	    			this.setVisibility(View.VISIBLE);
	    			addingNotification = true;
	    			this.startAnimation(mInAnimation);
	    		}
	    	}
    	}
    }
    
    public void removeNotification(ViewGroup viewRoot) {
    	ABELog.d(TAG, "removeNotification");
    	// Ignored while a removal is already running or once the view is GONE.
    	if (!removingNotification && this.getVisibility() != View.GONE){
    		removingNotification = true;
    		this.clearAnimation();
 			this.startAnimation(mOutAnimation);
    	}
    }

	@Override
	public void onAnimationEnd(Animation animation) {
		ABELog.d(TAG, "onAnimationEnd");
		if (addingNotification){
			this.setVisibility(View.VISIBLE);
		} else {
			this.setVisibility(View.GONE);
		}
		addingNotification = false;
		removingNotification = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		ABELog.d(TAG, "onAnimationStart");
		if (addingNotification){
			ABELog.d(TAG, "adding notif");
		} else {
			ABELog.d(TAG, "removing notif");
		}
		
	}
}
