package com.jalvanex.abelib.util;

/**
 * An enumeration for specifying the sens with the bearing of the user
 *
 */
public enum DirectionEnum {
	/**
	 * Same numbers as the sens strings "1", "-1" and "0" that DirectionRule handles.
	 */
	MY_DIRECTION(1),
	CONTRARY_DIRECTION(-1),
	UNKNOWN(0);
	
	private int mDirection;
	
	private DirectionEnum(int direction) {
		mDirection = direction;
	}
	
	public int getDirection() {
		return mDirection;
	}
}
