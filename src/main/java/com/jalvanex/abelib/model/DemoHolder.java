/*
 * Wraps one int resource id, set once by the constructor.
 */
package com.jalvanex.abelib.model;

public class DemoHolder {

	public DemoHolder(int resId)
	{
		mResId = resId;
	}
	
	public int mResId;
	
}
