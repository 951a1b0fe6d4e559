/*
 * Supplies the green alert variant of AlertLayout: the constructor inflates green_alert_layout
 * through the superclass, and updateInfo, onFlipAnimationEnd and prepareFlip do nothing, so
 * updates and flips leave the inflated view as it is.
 */
package com.jalvanex.abeauto.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.jalvanex.abelib.view.AlertLayout;

import dgirard.radar.R;

public class GreenAlertLayout extends AlertLayout {
	protected static int INFLATE_RES = R.layout.green_alert_layout;
	
	public GreenAlertLayout(Context context) {
		super(context, INFLATE_RES);
	}
	
	@Override
	public void updateInfo(String speed, float distanceFromDanger, boolean isDangerInMyDirection,
			Bitmap btm) {

	}

	@Override
	public void onFlipAnimationEnd() {

	}

	@Override
	public void prepareFlip() {

	}

}
