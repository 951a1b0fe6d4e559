/*
 * Holds page state; notifyChanged() tells observers to re-read these fields.
 */
package com.jalvanex.abelib.view;

import android.database.DataSetObservable;

public class PageIndicatorAdapter extends DataSetObservable {

	public int mPageCount;
	public int mCurrentPage;
	public boolean isVisible;
}
