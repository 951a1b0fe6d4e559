/*
 * Shows a side menu list and forwards each tapped item to the fragment handler, which must
 * implement the listener interface. setAdapter uses the list view created in onCreateView, so it
 * must be called after the view exists.
 */
package com.jalvanex.abeauto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;
import com.jalvanex.abelib.adapter.LeftMenuAdapter;
import com.jalvanex.abelib.adapter.SampleItem;

import dgirard.radar.R;

public class LeftMenuListFragment extends ABaseFragment implements AdapterView.OnItemClickListener {

	public interface LeftMenuListFragment_EventListener{
		public void onItemClick(SampleItem item);
	}

	private LeftMenuListFragment_EventListener mListener;
	
	private ListView mListView;
	private LeftMenuAdapter mAdapter;
	
	/**
	 * A handler without LeftMenuListFragment_EventListener fails here with a message naming the
	 * required type.
	 */
	@Override
	public void onAttach(ABaseFragmentHandler fragmentHandler){
		try {
			mListener = (LeftMenuListFragment_EventListener) fragmentHandler;
		}
		catch(ClassCastException e){
			throw new ClassCastException(ABaseFragmentHandler.class.getCanonicalName() + " must extends " + this.getClass().getCanonicalName() + "_EventListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root is returned unattached for the fragment manager
		// to add.
		View root = inflater.inflate(R.layout.left_menu_layout, null);
		mListView = (ListView) root.findViewById(R.id.left_menu_list);
		mListView.setOnItemClickListener(this);
		return root;
	}
	
	/**
	 * Calling this before onCreateView fails, because mListView is still null.
	 */
	public void setAdapter(LeftMenuAdapter adapter){
		mAdapter = adapter;
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped position indexes into mAdapter, so an adapter must be set before items can be
		// clicked.
		mListener.onItemClick((SampleItem)mAdapter.getItem(position));
	}
}
