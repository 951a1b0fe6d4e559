/*
 * Shows one alert panel in a top container and chooses a red, orange, green or violet panel from
 * the state fields of a FragmentTopAdapter. The adapter notifies mObserver, which posts an empty
 * message to a main-looper Handler, so refreshUI runs only on the UI thread, whatever thread
 * changed the data. refreshUI either resets the panel or picks one by hotspot type, then applies
 * network state. When connected it removes a violet panel and the no-data texture; when not
 * connected it may show violet. mTopAlertLayout holds the panel on screen, and each handler
 * updates it in place when it already has the right type, otherwise builds a new one and flips to
 * it.
 */
package com.jalvanex.abeauto.fragment;

import abe.android.entity.AbePoiEntity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalvanex.abeauto.adapters.FragmentTopAdapter;
import com.jalvanex.abeauto.animation.LayoutFlipTransition;
import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;
import com.jalvanex.abeauto.view.GreenAlertLayout;
import com.jalvanex.abeauto.view.OrangeAlertLayout;
import com.jalvanex.abeauto.view.RedAlertLayout;
import com.jalvanex.abeauto.view.VioletAlertLayout;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.PoiEntityUtils;
import com.jalvanex.abelib.view.AlertLayout;

import dgirard.radar.R;

public class FragmentTop extends ABaseFragment {
	
	private final static String TAG = FragmentTop.class.getCanonicalName(); 
		
	/**
	 * Implemented by the fragment handler; it is queried only when the adapter reports no network
	 * connection.
	 */
	public interface FragmentTop_EventListener{
		public boolean noDataInMemory();
		public boolean areHotspotDataLoading();
	}

	protected FragmentTopAdapter mAdapter;
	/**
	 * Created with the fragment so that setAdapter registers, and onDetach unregisters, the same
	 * instance.
	 */
	protected DataSetObserver mObserver = new DataFragmentObserver();
			
	private FragmentTop_EventListener mListener;

	private FrameLayout mTopAlertContainer;
	/**
	 * The panel currently shown; null means the container is empty and the next alert builds a
	 * fresh panel.
	 */
	private AlertLayout mTopAlertLayout;

	/**
	 * Static, so the decoded icons are shared by every instance; it is keyed by hotspot type, and
	 * a type with no entry yields a null bitmap passed to updateInfo.
	 */
	private static final SparseArray<Bitmap> mMarkers = new SparseArray<Bitmap>();
		
	/**
	 * Set in onAttach(Activity); the alert handlers only build a new panel while this is non-null.
	 */
	private LayoutInflater mLayoutInflater;
		
	/**
	 * Bound to the main looper, so refreshes queued from any thread run on the UI thread; message
	 * contents are ignored.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			refreshUI();
		}
	};
	
	/**
	 * Stores the handler as the listener; a handler that does not implement
	 * FragmentTop_EventListener fails here with a message naming the required type.
	 */
	@Override
	public void onAttach(ABaseFragmentHandler fragmentHandler){
		try {
			mListener = (FragmentTop_EventListener) fragmentHandler;
		}
		catch(ClassCastException e){
			throw new ClassCastException(ABaseFragmentHandler.class.getCanonicalName() + " must extends " + this.getClass().getCanonicalName() + "_EventListener");
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ABELog.d(TAG, "onAttach");
		mLayoutInflater = activity.getLayoutInflater();
	}
	
	@Override
	public void onDetach() {
		// Unregistering and dropping queued messages keeps refreshUI from running against a
		// detached fragment.
		if(mAdapter != null)
			mAdapter.unregisterObserver(mObserver);
		mHandler.removeCallbacksAndMessages(null);
		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ABELog.d(TAG, "onActivityCreated");
		// Icons need getResources, so they are decoded once the activity exists.
		createIcon();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		ABELog.d(TAG, "onCreateView");
		
		View view = inflater.inflate(R.layout.fragment_top, container, false);
				
		// On view recreation this also moves an existing panel into the new container.
		initUI(view);
		
		return view;
	}
	
	/**
	 * If registration throws, for example on a null adapter, the error is ignored and a refresh is
	 * still queued; with a null adapter refreshUI then does nothing.
	 */
	public void setAdapter(FragmentTopAdapter adapter){
		mAdapter = adapter;
		try{
			mAdapter.registerObserver(mObserver);
		}
		catch(Exception e){}
		// Queues an immediate refresh so the panel reflects the adapter's current state without
		// waiting for its first change.
		mObserver.onChanged();
	}
	
	private void refreshUI(){
		ABELog.d(TAG, "refreshUI");
		
		if(mAdapter != null){

			// A reset skips both the panel choice and the network handling below.
			if(mAdapter.resetUI){
				resetUi();
			}
			else{
				// there is a danger
				if(mAdapter.isThereADanger && mAdapter.nearestHotspot != null){
					
					ABELog.d(TAG, "display red or orange panel");
					
					// A danger type that is neither red nor orange leaves the current panel
					// unchanged.
					int type = mAdapter.nearestHotspot.getType();
					if(PoiEntityUtils.isHotspotRed(type)){
						handleRedAlert(mAdapter.nearestHotspot, mAdapter.distanceFromDanger, mAdapter.speedKilometreByHour, mAdapter.isDangerInMyDirection);
					}
					else if(PoiEntityUtils.isHotspotOrange(type)){
						handleOrangeAlert(mAdapter.nearestHotspot, mAdapter.distanceFromDanger, mAdapter.speedKilometreByHour, mAdapter.isDangerInMyDirection);
					}
				}
				// there is no danger, but a poi
				else if(mAdapter.nearestHotspot != null){

					ABELog.d(TAG, "display green v panel");
					
					handleGreenAlert(mAdapter.distanceFromDanger, mAdapter.speedKilometreByHour);
				}

				// display no data ?
				if(mAdapter.isNetworkConnected)
					onNetworkConnected();
				else
					onNetworkNotConnected();
			}
		}
	}
	
	private void initUI(View root){
		
		ABELog.d(TAG, "initUI");

		// Empties the container of a previous view before the reference is replaced.
		if(mTopAlertContainer != null)
			mTopAlertContainer.removeAllViews();

		mTopAlertContainer = (FrameLayout) root.findViewById(R.id.top_alert_container);
		if(mTopAlertLayout != null){
			// The panel's root view is detached from its current parent, because Android refuses
			// to add a view that still has a parent.
			ViewGroup parent = (ViewGroup) mTopAlertLayout.getRootView().getParent();
			if(parent != null)
				parent.removeAllViews();
			mTopAlertContainer.addView(mTopAlertLayout.getRootView());
		}
	}

	/**
	 * Returns the hotspot's speed string, or an empty string when the hotspot is null.
	 */
	private String getSpeedLimit(int speedKilometreByHour, AbePoiEntity hotspot){

		String speedLimit = "";
	
		if(hotspot != null){
			speedLimit = hotspot.getSpeed();
		}
		
		return speedLimit;
	}
	
	private void resetUi(){		
		ABELog.d(TAG, "resetUi");
				
		if(mTopAlertLayout != null){
			// Plays the reverse flip from the current panel to itself before the container is
			// emptied.
			LayoutFlipTransition flipTransition = new LayoutFlipTransition(getFragmentHandler().getApplicationContext(), mTopAlertContainer, mTopAlertLayout, mTopAlertLayout);
			flipTransition.reverse();
		}

		mTopAlertContainer.removeAllViews();
		// Clearing the reference makes the next alert build a new panel instead of updating a
		// removed one.
		mTopAlertLayout = null;
	}

	/**
	 * An existing red panel only gets new info; otherwise a new one is filled, prepared, flipped
	 * in from the old panel (which may be null) and stored.
	 */
	private void handleRedAlert(AbePoiEntity hotspot, float distanceFromDanger, int speedKilometreByHour, boolean isDangerInMyDirection){

		String speedLimit = getSpeedLimit(speedKilometreByHour, hotspot);
		int type = hotspot.getType();

		if(mTopAlertLayout instanceof RedAlertLayout){

			ABELog.d(TAG, "updateInfo redAlertLayout");

			RedAlertLayout alert = (RedAlertLayout) mTopAlertLayout;
			alert.updateInfo(speedLimit, distanceFromDanger, isDangerInMyDirection, mMarkers.get(type));
		}
		else if(mLayoutInflater != null){

			ABELog.d(TAG, "inflate redAlertLayout");

			RedAlertLayout alert = new RedAlertLayout(getFragmentHandler().getApplicationContext());
			alert.updateInfo(speedLimit, distanceFromDanger, isDangerInMyDirection, mMarkers.get(type));
			alert.prepareFlip();
			LayoutFlipTransition flipTransition = new LayoutFlipTransition(getFragmentHandler().getApplicationContext(), mTopAlertContainer, mTopAlertLayout, alert);
			flipTransition.applyAnimation();
			
			ABELog.d(TAG, "inflate mTopAlertLayout = newLayout redLayout");
			mTopAlertLayout = alert;
		}
	}
	
	/**
	 * Same flow as the red case, except that the transition is built before the new panel is
	 * filled.
	 */
	private void handleOrangeAlert(AbePoiEntity hotspot, float distanceFromDanger, int speedKilometreByHour, boolean isDangerInMyDirection){
	
		int type = hotspot.getType();
		String speedLimit = getSpeedLimit(speedKilometreByHour, hotspot);
		
		if(mTopAlertLayout instanceof OrangeAlertLayout){
			OrangeAlertLayout alert = (OrangeAlertLayout) mTopAlertLayout;
			alert.updateInfo(speedLimit, distanceFromDanger, isDangerInMyDirection, mMarkers.get(type));
		}
		else if(mLayoutInflater != null){
			
			ABELog.d(TAG, "inflate orangeAlertLayout");
			
			OrangeAlertLayout alert = new OrangeAlertLayout(getFragmentHandler().getApplicationContext());

			LayoutFlipTransition flipTransition = new LayoutFlipTransition(getFragmentHandler().getApplicationContext(), mTopAlertContainer, mTopAlertLayout, alert);

			alert.updateInfo(speedLimit, distanceFromDanger, isDangerInMyDirection, mMarkers.get(type));
			alert.prepareFlip();
			flipTransition.applyAnimation();
			
			ABELog.d(TAG, "inflate mTopAlertLayout = newLayout orangeLayout");
			mTopAlertLayout = alert;
		}
	}
	
	private void handleVioletAlert(){
		
		ABELog.d(TAG, "handleVioletAlert");

		// An already shown violet panel is kept, so repeated offline refreshes do not replay the
		// flip.
		if((mTopAlertLayout instanceof VioletAlertLayout))
			return;

		if(mLayoutInflater != null){
			
			ABELog.d(TAG, "inflate VioletAlertLayout");
			
			VioletAlertLayout newVioletLayout = new VioletAlertLayout(getFragmentHandler().getApplicationContext());
			newVioletLayout.prepareFlip();
			LayoutFlipTransition flipTransition = new LayoutFlipTransition(getFragmentHandler().getApplicationContext(), mTopAlertContainer, mTopAlertLayout, newVioletLayout);
			flipTransition.applyAnimation();
			
			ABELog.d(TAG, "inflate mTopAlertLayout = newLayout violetLayout");
			mTopAlertLayout = newVioletLayout;
		}
	}
	
	private void handleGreenAlert(float distanceFromDanger, int speedKilometreByHour){

		// An existing green panel is left untouched; no distance or speed is pushed into it.
		if(!(mTopAlertLayout instanceof GreenAlertLayout)){
			
			if(mLayoutInflater != null){
				
				ABELog.d(TAG, "inflate greenAlertLayout");
				
				GreenAlertLayout newGreenLayout = new GreenAlertLayout(getFragmentHandler().getApplicationContext());

				LayoutFlipTransition flipTransition = new LayoutFlipTransition(getFragmentHandler().getApplicationContext(), mTopAlertContainer, mTopAlertLayout, newGreenLayout);
				flipTransition.applyAnimation();
				
				ABELog.d(TAG, "inflate mTopAlertLayout = newLayout greenLayout");
				mTopAlertLayout = newGreenLayout;
			}
		}
	}
	
	private void handleNetworkDataInformation(){
		
		boolean isThereNetworkData = mAdapter.isNetworkConnected;
		ABELog.d(TAG, "handleNetworkDataInformation isThereData = " + isThereNetworkData);
	
		// When there is no connection, a texture is drawn over the whole container, on top of
		// whichever panel is shown.
		if(isThereNetworkData)
			mTopAlertContainer.setForeground(null);
		else{
			// add network texture
			mTopAlertContainer.setForeground(getResources().getDrawable(R.drawable.texture_type_no_data_drawable));
		}
	}
		
	private void onNetworkConnected(){
		ABELog.d(TAG, "network IS connected");
		
		// remove no data screen on connect
		if(mTopAlertLayout instanceof VioletAlertLayout){
			((ViewGroup) mTopAlertLayout.getRootView().getParent()).removeAllViews();
			mTopAlertLayout = null;
		}
		
		handleNetworkDataInformation();
	}
	
	private void onNetworkNotConnected(){
		ABELog.d(TAG, "network IS NOT connected");

		// Violet is shown only when nothing is in memory and no hotspot load is in progress;
		// otherwise the current panel stays under the no-data texture.
		if(mListener.noDataInMemory() 
				&& !mListener.areHotspotDataLoading())
			handleVioletAlert();
		
		handleNetworkDataInformation();
	}
	
	private void createIcon(){

		// Only types 0, 1, 2, 4 and 6 get icons, and each is decoded only if absent, so later
		// instances reuse the static bitmaps.
		if(mMarkers.get(0) == null){
			mMarkers.put(0, BitmapFactory.decodeResource(getResources(), R.drawable.poi_type_mobile));
		}
		if(mMarkers.get(1) == null){
			mMarkers.put(1, BitmapFactory.decodeResource(getResources(), R.drawable.poi_type_fixe));
		}
		if(mMarkers.get(4) == null){
			mMarkers.put(4, BitmapFactory.decodeResource(getResources(), R.drawable.poi_type_croisement));
		}
		if(mMarkers.get(6) == null){
			mMarkers.put(6, BitmapFactory.decodeResource(getResources(), R.drawable.poi_type_troncon));
		}
		if(mMarkers.get(2) == null){
			mMarkers.put(2, BitmapFactory.decodeResource(getResources(), R.drawable.poi_type_danger));
		}
	}
	
	public class DataFragmentObserver extends DataSetObserver {
	    @Override
	    public void onChanged() {
	    	ABELog.d(TAG, "DataFragmentObserver onChanged");
	    	// Posts instead of refreshing directly, because onChanged may be called off the UI
	    	// thread.
	    	mHandler.sendEmptyMessage(0);
	    }
	}
}
