/*
 * Binds geocoding results into a single-line list for a search field, showing each result's
 * address text. Its filter does not narrow the list: for any non-null text it republishes a copy
 * of the whole list, and the field shows each entry through its mAddress.
 */
package com.jalvanex.abeauto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.jalvanex.abelib.business.address.Address;
import com.jalvanex.abelib.util.ABELog;

import dgirard.radar.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends ArrayAdapter<Address.GeoCoding> {

	private static final String TAG = "SearchAdapter";
	private List<Address.GeoCoding> mList;
	private LayoutInflater inflater;

	public SearchAdapter(Context context, List<Address.GeoCoding> objects) {
		// The layout and text view ids given here are the same ones getView inflates and fills.
		super(context, R.layout.search_layout, R.id.search_item, objects);
		mList = objects;
		// The inflater is created once here and reused for every new row.
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		View result;

		if (pConvertView == null) {
			result = inflater.inflate(R.layout.search_layout, pParent, false);
		} else {
			result = pConvertView;
		}

		final TextView textView = (TextView) result.findViewById(R.id.search_item);
		// Reads from mList, the list passed in, which the base ArrayAdapter also uses as its
		// backing store.
		textView.setText(mList.get(pPosition).mAddress);
		return result;
	}

	private Filter nameFilter = new Filter() {

		@Override
		public String convertResultToString(Object resultValue) {
			ABELog.d(TAG, "Filter");

			return ((Address.GeoCoding) resultValue).mAddress;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults;
			// A null constraint returns empty results with count 0, and publishResults then leaves
			// the list unchanged.
			if (constraint != null) {
				ABELog.d(TAG, "performFiltering filterResults");
				filterResults = new FilterResults();
				// The copy is published as is, whatever the constraint text, so every current
				// entry stays visible.
				filterResults.values = new ArrayList<Address.GeoCoding>(mList);
				filterResults.count = mList.size();

			}else{
				filterResults = new FilterResults();
			}
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			@SuppressWarnings("unchecked")
			ArrayList<Address.GeoCoding> filteredList = (ArrayList<Address.GeoCoding>) results.values;
			// Only results with a count above 0 replace the contents; the copy keeps clear() from
			// emptying the list being iterated.
			if (results != null && results.count > 0) {
				ABELog.d(TAG, "publishResults result size = " + results.count);
				clear();
				for (Address.GeoCoding c : filteredList) {
					add(c);
				}
				notifyDataSetChanged();
			}
		}
	};

	@Override
	public Filter getFilter() {
		return nameFilter;
	}
}
