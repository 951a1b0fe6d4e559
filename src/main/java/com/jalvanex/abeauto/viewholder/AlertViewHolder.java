/*
 * Fills an alert row from a POI entity. The entity type alone sets the label, background colour
 * and top icon of one view, while town, road and speed fill three text views. Each child view is
 * looked up under the root view the first time it is needed and then reused.
 */
package com.jalvanex.abeauto.viewholder;

import abe.android.entity.AbePoiEntity;

import android.content.Context;
import android.view.View;

import com.jalvanex.abelib.util.PoiEntityUtils;
import com.jalvanex.abelib.view.RobotoTextView;

import dgirard.radar.R;

public class AlertViewHolder extends AbstractViewHolder<AbePoiEntity> {

	private RobotoTextView mTypePictoTextView;
	private RobotoTextView mRoadNameTextView;
	private RobotoTextView mSpeedLimitTextView;
	private RobotoTextView mCityNameTextView;

	/**
	 * Looks the view up only while the field is still null; later calls return the stored view, so
	 * the lookup happens once per holder.
	 */
	private RobotoTextView getTypePictoTextView() {
		if (mTypePictoTextView == null)
			mTypePictoTextView = (RobotoTextView) mRootView
					.findViewById(R.id.alert_indication_icon_type);
		return mTypePictoTextView;
	}

	private RobotoTextView getRoadNameTextView() {
		if (mRoadNameTextView == null)
			mRoadNameTextView = (RobotoTextView) mRootView
					.findViewById(R.id.alert_indication_road_name);
		return mRoadNameTextView;
	}

	private RobotoTextView getSpeedLimitTextView() {
		if (mSpeedLimitTextView == null)
			mSpeedLimitTextView = (RobotoTextView) mRootView
					.findViewById(R.id.alert_indication_speed);
		return mSpeedLimitTextView;
	}

	private RobotoTextView getCityNameTextView() {
		if (mCityNameTextView == null)
			mCityNameTextView = (RobotoTextView) mRootView
					.findViewById(R.id.alert_city_name);
		return mCityNameTextView;
	}

	public AlertViewHolder(View rootView) {
		super(rootView);
	}

	@Override
	public void setContent(Context context, int position, int offsetPosition,
			AbePoiEntity entity) {
		// Label, colour and drawable all come from PoiEntityUtils keyed by this type, so two
		// entities of the same type get identical icons.
		int type = entity.getType();
		getTypePictoTextView().setText(
				PoiEntityUtils.getPoiEntityText(context, type));
		getTypePictoTextView().setBackgroundColor(
				PoiEntityUtils.getPoiEntityColor(type));
		// Only the top drawable is set; passing null for the other sides clears any left, right or
		// bottom drawable a reused view may still carry.
		getTypePictoTextView().setCompoundDrawablesWithIntrinsicBounds(null,
				PoiEntityUtils.getPoiEntityDrawable(context, type), null, null);

		// A null or empty town and a null or empty road both fall back to this one resource
		// string.
		String unknowStr = context.getString(R.string.unknown_value);
		String city = entity.getTown();
		if (city == null || city.length() == 0)
			getCityNameTextView().setText(unknowStr);
		else
			getCityNameTextView().setText(entity.getTown());
		String roadName = entity.getRoad();
		if (roadName == null || roadName.length() == 0)
			getRoadNameTextView().setText(unknowStr);
		else
			getRoadNameTextView().setText(roadName);
		// A null or empty speed shows the literal "ND" rather than the resource string used for
		// town and road.
		String speed = entity.getSpeed();
		if (speed == null || speed.length() == 0) {
			getSpeedLimitTextView().setText("ND");
		} else {
			getSpeedLimitTextView().setText(speed);
		}

	}

}
