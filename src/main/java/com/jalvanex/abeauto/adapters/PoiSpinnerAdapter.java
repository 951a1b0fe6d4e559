/*
 * The display strings are copied into the ArrayAdapter once, in the constructor, while the
 * descriptor list is kept by reference. A row's text and getObjectToSend for that position agree
 * only while that list keeps its order and size.
 */
package com.jalvanex.abeauto.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.jalvanex.abeauto.activity.CreateNewPoiActivity.ContentSpinnerDescriptor;

import java.util.List;

/**
 * Spinner adapter showing each entry's mStringToDisplay. The value behind a row is read with
 * getObjectToSend(position).
 */
public class PoiSpinnerAdapter<T> extends ArrayAdapter<String> {

	/**
	 * Index-aligned with the strings added to the adapter in the constructor.
	 */
	private final List<ContentSpinnerDescriptor<T>> mContent;

	public PoiSpinnerAdapter(Context context, List<ContentSpinnerDescriptor<T>> content) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mContent = content;
		for (ContentSpinnerDescriptor<T> descriptor : content) {
			add(descriptor.mStringToDisplay);
		}
	}

	public T getObjectToSend(int position) {
		// position is the spinner index; an index outside the list throws from List.get.
		return mContent.get(position).mObject;
	}
}
