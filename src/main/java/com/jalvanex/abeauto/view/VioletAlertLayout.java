/*
 * Shows the violet alert, whose content is a no-data image and text inflated from
 * violet_alert_layout. updateInfo ignores its input, and a flip hides both views in prepareFlip,
 * then shows them and slides them in from opposite sides in onFlipAnimationEnd.
 */
package com.jalvanex.abeauto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.view.AlertLayout;

import dgirard.radar.R;

public class VioletAlertLayout extends AlertLayout {
	private static final String TAG = "VioletAlertLayout";
	protected static int INFLATE_RES = R.layout.violet_alert_layout;
	private ImageView mNoDataImage;
	private TextView mNoDataTextView;
	
	public VioletAlertLayout(Context context) {
		super(context, INFLATE_RES);
	}
	
	/**
	 * Both getters find their view in mRoot on the first call and cache it.
	 */
	private ImageView getNoDataImageView(){
		if (mNoDataImage == null){
			mNoDataImage = (ImageView) mRoot.findViewById(R.id.no_data_image);
		}
		return mNoDataImage;
	}
	
	private TextView getNoDataTextView(){
		if (mNoDataTextView == null){
			mNoDataTextView = (TextView) mRoot.findViewById(R.id.no_data_textview);
		}
		return mNoDataTextView;
	}
	
	public void animateNoDataImageView() {
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.move_in_from_left);
		getNoDataImageView().startAnimation(animation);
	}
	
	public void animateNoDataTextView() {
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.move_in_from_right);
		getNoDataTextView().startAnimation(animation);
	}

	/**
	 * Speed, distance, direction and bitmap are all discarded, and the view content does not
	 * change.
	 */
	@Override
	public void updateInfo(String speed, float distanceFromDanger,
			boolean isDangerInMyDirection, Bitmap btm) {
		
	}

	@Override
	public void onFlipAnimationEnd() {
		ABELog.d(TAG, "onFlipAnimationEnd violetAlertLayout");
		// The views are made visible before their animations start, since prepareFlip left them
		// INVISIBLE.
		getNoDataImageView().setVisibility(View.VISIBLE);
		getNoDataTextView().setVisibility(View.VISIBLE);
		animateNoDataImageView();
		animateNoDataTextView();
	}

	@Override
	public void prepareFlip() {
		ABELog.d(TAG, "prepareFlip violetAlertLayout");
		// INVISIBLE rather than GONE keeps their space in the layout during the flip.
		getNoDataImageView().setVisibility(View.INVISIBLE);
		getNoDataTextView().setVisibility(View.INVISIBLE);
	}

}
