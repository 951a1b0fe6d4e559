/*
 * Shows the orange danger alert: the constructor inflates orange_alert_layout and sets the danger
 * icon, the upper-cased danger message and the background. updateInfo pushes the speed limit text,
 * a distance-based progress value, an icon bitmap and a direction arrow into child views fetched
 * lazily from mRoot. Flips are expected as prepareFlip then onFlipAnimationEnd. The first hides
 * the children and raises isAnimating, which keeps updateInfo from making views visible mid-flip;
 * the second shows them all and slides them in.
 */
package com.jalvanex.abeauto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.view.AlertLayout;

import dgirard.radar.R;

public class OrangeAlertLayout extends AlertLayout {
	protected static int INFLATE_RES = R.layout.orange_alert_layout;
	protected static int ICON_DANGER_RES = R.drawable.poi_type_danger;
	protected static int DEF_DANGER = R.string.danger_type_orange_message;
	protected static int COLOR_BACKGROUND = R.drawable.texture_type_2_drawable;
	
	private ImageView mIcon;
	private TextView mDefinitionDangerTextView;
	private ViewGroup mDangerDefinitionLayout;
	private ViewGroup mMaxSpeedLayout;
	private TextView mMaxSpeedAllowed;
	private ProgressBar mDangerProgressBar;
	private ImageView mDangerSensImageView;
	/**
	 * Distance, in the units of updateInfo's distanceFromDanger, at which the bar reads empty; it
	 * is also used as the bar's maximum.
	 */
	private int mMaxDistanceFromHotspot = 500;
	/**
	 * True between prepareFlip and onFlipAnimationEnd; visibility changes in updateInfo are
	 * skipped while it is set.
	 */
	private boolean isAnimating = false;
	
	public OrangeAlertLayout(Context context) {
		super(context, INFLATE_RES);
		getIconDanger().setImageResource(ICON_DANGER_RES);
		getDefinitionDangerTextView().setText(context.getString(DEF_DANGER).toUpperCase());
		mRoot.setBackgroundResource(COLOR_BACKGROUND);
	}

	@Override
	public void updateInfo(String speed, float distanceFromDanger, boolean isDangerInMyDirection, Bitmap btm) {
		changeMaxAllowedSpeed(speed);
		updateProgressBar(distanceFromDanger);
		getIconDanger().setImageBitmap(btm);
		updateDangerDirection(isDangerInMyDirection);
	}

	@Override
	public void onFlipAnimationEnd() {
		ABELog.d("AlertLayout", "onFlipAnimationEnd redAlertLayout");
		isAnimating = false;
		getMaxAllowedSpeedGroup().setVisibility(View.VISIBLE);
		getDangerProgressBar().setVisibility(View.VISIBLE);
		getIconDanger().setVisibility(View.VISIBLE);
		getDangerDefinitionGroup().setVisibility(View.VISIBLE);
		getDangerSens().setVisibility(View.VISIBLE);
		// Each child gets its own newly loaded animation, so they play together with independent
		// state.
		animateMaxSpeedLayout();
		animateDefinitionLayout();
		animateProgressBar();
		animateDangerDirection();
	}

	@Override
	public void prepareFlip() {
		ABELog.d("AlertLayout", "prepareFlip redAlertLayout");
		isAnimating = true;
		// A speed group that is already GONE stays GONE here instead of becoming INVISIBLE.
		if (getMaxAllowedSpeedGroup().getVisibility() != View.GONE){
			getMaxAllowedSpeedGroup().setVisibility(View.INVISIBLE);
		}
		getDangerProgressBar().setVisibility(View.INVISIBLE);
		// The bar's scale is set only here, so progress values sent before the first flip use the
		// maximum the layout gives the bar.
		getDangerProgressBar().setMax(mMaxDistanceFromHotspot);
		getIconDanger().setVisibility(View.INVISIBLE);
		getDangerDefinitionGroup().setVisibility(View.INVISIBLE);
		getDangerSens().setVisibility(View.INVISIBLE);
	}

	private void updateDangerDirection(boolean isInMyDirection){
		// The arrow is made visible in both cases, except during a flip, whose end shows it.
		if (isInMyDirection){
			getDangerSens().setImageResource(R.drawable.poi_sens_meme);
			if (!isAnimating){
				getDangerSens().setVisibility(View.VISIBLE);
			}
		} else {
			getDangerSens().setImageResource(R.drawable.poi_sens_inverse);
			if (!isAnimating){
				getDangerSens().setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void changeMaxAllowedSpeed(String speed) {
		ABELog.d("AlertLayout", "changeMaxAllowedSpeed");
		getMaxAllowedSpeedTextView().setText(speed);
		// A null, empty or "0" speed shows the not_define string and leaves the group's visibility
		// as it was; null is tested first so length() is never called on it.
		if (speed == null || speed.length() == 0 || speed.compareTo("0") == 0) {
			getMaxAllowedSpeedTextView().setText(mContext.getString(R.string.not_define));
		} else {
			if (!isAnimating){
				getMaxAllowedSpeedGroup().setVisibility(View.VISIBLE);
			}
		}
	}

	private void animateMaxSpeedLayout(){
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.move_in_from_left);
		getMaxAllowedSpeedGroup().startAnimation(animation);
	}

	private void animateDefinitionLayout(){
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.move_in_from_right);
		getDangerDefinitionGroup().startAnimation(animation);
	}	

	public void animateProgressBar() {
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.move_from_top_to_bottom);
		getDangerProgressBar().startAnimation(animation);
	}
	
	public void animateDangerDirection() {
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.move_in_from_left);
		getDangerSens().startAnimation(animation);
	}
	
	private void updateProgressBar(float distanceFromDanger) {
		// Progress grows as the danger nears: distance 120.7 gives 500 - 120.7 = 379.3, truncated
		// to 379; a distance above 500 gives a negative value, which ProgressBar clamps to its
		// minimum.
		getDangerProgressBar().setProgress((int) (mMaxDistanceFromHotspot - distanceFromDanger));
	}
	
	/**
	 * Each getter looks its view up in mRoot on first use and caches it, so repeated updates avoid
	 * searching the tree again.
	 */
	private ViewGroup getDangerDefinitionGroup(){
		if (mDangerDefinitionLayout == null){
			mDangerDefinitionLayout = (ViewGroup) mRoot.findViewById(R.id.danger_definition_container);
		}
		return mDangerDefinitionLayout;
	}
	
	private TextView getDefinitionDangerTextView(){
		if (mDefinitionDangerTextView == null){
			mDefinitionDangerTextView = (TextView) mRoot.findViewById(R.id.danger_definition_down);
		}
		return mDefinitionDangerTextView;
	}
	
	private ViewGroup getMaxAllowedSpeedGroup(){
		if (mMaxSpeedLayout == null){
			mMaxSpeedLayout = (ViewGroup) mRoot.findViewById(R.id.max_speed_allowed_container);
		}
		return mMaxSpeedLayout;
	}
	
	private TextView getMaxAllowedSpeedTextView(){
		if (mMaxSpeedAllowed == null){
			mMaxSpeedAllowed = (TextView) mRoot.findViewById(R.id.max_speed_allowed_textview);
		}
		return mMaxSpeedAllowed;
	}
	
	private ProgressBar getDangerProgressBar(){
		if (mDangerProgressBar == null){
			mDangerProgressBar = (ProgressBar) mRoot.findViewById(R.id.danger_progressBar);
		}
		return mDangerProgressBar;
	}
	
	private ImageView getIconDanger(){
		if (mIcon == null){
			mIcon = (ImageView) mRoot.findViewById(R.id.danger_icon);
		}
		return mIcon;
	}
	
	private ImageView getDangerSens(){
		if (mDangerSensImageView == null){
			mDangerSensImageView = (ImageView) mRoot.findViewById(R.id.danger_direction);
		}
		return mDangerSensImageView;
	}
}
