/*
 * Base for a view wrapper that inflates a layout resource into a root group and forwards animation
 * and visibility calls to it. Subclasses define the steps before and after a flip animation and
 * how the root shows a path, rate, finished flag and bitmap.
 */
package com.jalvanex.abelib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;

public abstract class AlertLayout {
	protected static final String TAG = "AlertLayout";
	
	protected ViewGroup mRoot;
	protected Context mContext;
	
	public AlertLayout(Context context, int layoutRes) {
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent returns the layout root unattached, so the caller must add
		// getRootView() to a container for it to appear.
		mRoot = (ViewGroup) inflater.inflate(layoutRes, null);
	}
	
	public void startAnimation(Animation anim) {
		mRoot.startAnimation(anim);
	}
	
	/**
	 * 在翻转动画开始前，对根布局进行初始化 
	 */
	public abstract void prepareFlip();
	
	/**
	 * 在翻转动画结束
	 */
	public abstract void onFlipAnimationEnd();
	
	public abstract void updateInfo(String path, float rate, boolean isFinished, Bitmap bm);
	
	public ViewGroup getRootView() {
		return mRoot;
	}
	
	public void setVisibility(int visibility) {
		mRoot.setVisibility(visibility);
	}
}
