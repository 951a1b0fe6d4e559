/*
 * Base for holders that keep one root view, replaceable through setRootView, and bind a typed item
 * into that view through setContent.
 */
package com.jalvanex.abeauto.viewholder;

import android.content.Context;
import android.view.View;

public abstract class AbstractViewHolder<Tcontent> {

	protected View mRootView;

	public AbstractViewHolder(View rootView) {
		mRootView = rootView;
	}

	public void setRootView(View rootView) {
		mRootView = rootView;
	}

	public abstract void setContent(Context context, int position,
			int offsetPosition,Tcontent content);

}
