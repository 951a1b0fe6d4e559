package com.jalvanex.abelib.util;

import abe.android.entity.AbePoiEntity;

/**
 * This class contain a method to determine if the user can see
 * the direction of the bearing of a point of interest
 * 
 *
 */
public class DirectionRule {
	private static final String TAG = "DirectionRule";

	/**
	 * Method to determine the if the user can see the path of the hotspot with this rotation.
	 * In this method the direction intervals is 70 in each side of the user field
	 * @param userRotation the mobile rotation
	 * @param sens the sens of the direction
	 * @param hotspotBearing the bearing of the hotspot
	 * @return True if the user can see the hotspot direction otherwise false
	 */
	public static boolean computeDirectionCore(float userRotation, String sens, String hotspotBearing) {
		// Sens "0" skips the check and counts as in direction.
		boolean isInDirection = true;
		
		// A non-numeric bearing throws NumberFormatException, which computeDirection catches and
		// turns into false.
		float computed_bearing = Float.parseFloat(hotspotBearing);

		// *********************************************
		// Sens that can be (-1, 0, 1)
		// 0 : means same direction for all the route
		// 1 : OK we are in the right direction
		// -1 : OK we are in a contrary direction
		if(!sens.equals("0")) {
			// if -1 then we must to have opposite direction
			if (sens.equals("-1")) { 
				// Flips to the opposite heading: 200 becomes 20. Java % keeps the sign, so -200
				// becomes -20, then 340 below.
				computed_bearing = (computed_bearing + 180); 
				computed_bearing %= 360; 
			}
			// Any sens other than "0" and "-1" uses the bearing as given.
			if (computed_bearing < 0) {
				computed_bearing = 360 + computed_bearing;
			}
			ABELog.e(TAG, "computeDirectionCore directionRadar = " +  computed_bearing  + ", rotation = " + userRotation);
			
			// Difference wrapped to ±180: bearing 30 and rotation 80 give -50, bearing 350 and
			// rotation 10 give -20, both within 70.
			computed_bearing = computed_bearing - userRotation;
			if (computed_bearing > 180) {
				computed_bearing -= 360;
			} else if (computed_bearing < -180) {
				computed_bearing += 360;
			}
			
			ABELog.d(TAG, "computeDirectionCore directionRadar = " +  computed_bearing);
			if (Math.abs(computed_bearing) > 70) {
				isInDirection = false;
			}
		}
		return isInDirection;
	}
	
	
	/**
	 * Method to determine the if the user can see the path of the hotspot with this rotation
	 * @param rotation the mobile rotation
	 * @param hotspot the hotspot that we want to get the direction
	 * @return True if the user can see the hotspot direction otherwise false
	 */
	public static boolean computeDirection(float rotation, AbePoiEntity hotspot) {
		// A null hotspot, an empty sens or bearing, or a parse error all count as not in
		// direction, unlike sens "0".
		boolean isInDirection = false;
		
		if (hotspot != null) {
			try {
				String hotspotSens = hotspot.getSens();
				String hotspotBearing = hotspot.getBearing();
				
				if (hotspotSens != null && !hotspotSens.equals("") && hotspotBearing != null && !hotspotBearing.equals("")) {
					ABELog.d(TAG, "computeRotation user rotation = " + rotation);
					ABELog.d(TAG, "computeRotation hotspot sens = " + hotspotSens);
					ABELog.d(TAG, "computeRotation hotspot bearing = " + hotspotBearing);

					isInDirection = DirectionRule.computeDirectionCore(rotation, hotspotSens, hotspotBearing);
				}
			} catch (Exception e) {
				ABELog.e(TAG, "!!!! error e = " + e);
			}
		}

		return isInDirection;
	}


}
