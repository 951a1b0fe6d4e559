/*
 * Backs an alert screen with four paged lists of points of interest: added, thanked, contested and
 * proposed. Each page has a list, an adapter over that list and a loaded flag. onStart binds a
 * download service, and once it connects the current page is loaded. After that, selecting a page
 * either starts that page's request or, if it is already loaded, just refreshes its adapter. Added
 * and proposed pages take entity lists from the service, while thanked and contested pages take a
 * user entity whose entries are matched by geohash against a hotspot collection. Results from the
 * description and creation screens patch the lists in place, and onStop drops the user listeners
 * and unbinds.
 */
package com.jalvanex.abeauto.fragmenthandler;

import abe.android.entity.AbePoiEntity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import com.jalvanex.abeauto.activity.CreateNewPoiActivity;
import com.jalvanex.abeauto.activity.IBaseActivity;
import com.jalvanex.abeauto.activity.PoiDescriptionActivity;
import com.jalvanex.abeauto.adapters.AlertListAdapter;
import com.jalvanex.abeauto.fragment.AlertListFragment;
import com.jalvanex.abeauto.fragment.FragmentAlertContainer;
import com.jalvanex.abeauto.fragment.IBaseFragment;
import com.jalvanex.abelib.business.HotspotFixed;
import com.jalvanex.abelib.request.RequestTask;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.pelnoria.abelib.service.DownloadService;
import com.appspot.eileiquio.abe.model.UserEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * One instance listens to the container, its list pages and credit manager user events, so it
 * receives page changes, item clicks and user loads.
 */
public class AlertFragmentHandler extends ABaseFragmentHandler implements FragmentAlertContainer.FragmentAlertContainer_EventListener, AlertListFragment.AlertListFragment_EventListener, CreditManager.CreditManagerListener {

	private static final String TAG = AlertFragmentHandler.class.getCanonicalName();
	/**
	 * Created by instantiateFragment and returned by getFragment; also used to start the
	 * description screen so the result comes back with its request code.
	 */
	private FragmentAlertContainer mFragment;
	/**
	 * Hosting activity, required to be an IBaseActivity; every request callback shows or hides its
	 * loading indicator through it.
	 */
	private IBaseActivity mListener;
	/**
	 * Adapters are created in onCreate, one per page, each given the matching list below.
	 */
	private AlertListAdapter mAlertAddedPoiListAdapter;
	private AlertListAdapter mAlertThankedPoiListAdapter;
	private AlertListAdapter mAlertContestedPoiListAdapter;
	private AlertListAdapter mAlertProposedPoiListAdapter;

	/**
	 * Each list is paired with a loaded flag. A flag turns true on any successful reply, even a
	 * null one, and stays false after failure or cancellation, so the next selection of that page
	 * requests again.
	 */
	private List<AbePoiEntity> mAlertAddedPOIList= new ArrayList<>();
	private boolean mAlertAddedLoaded= false;
	private List<AbePoiEntity> mAlertThankedPOIList= new ArrayList<>();
	private boolean mAlertThankedLoaded= false;
	private List<AbePoiEntity> mAlertContestedPOIList= new ArrayList<>();
	private boolean mAlertContestLoaded= false;
	private List<AbePoiEntity> mAlertProposedPOIList= new ArrayList<>();
	private boolean mAlertProposedLoaded= false;

	//----------------------------------------------------------------------------------------------
	//				Services
	//----------------------------------------------------------------------------------------------
	private DownloadService mDownloadService;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop. Every
	 * request method checks it before touching mDownloadService, which is null until the first
	 * connection.
	 */
	private boolean mBoundDownloadService = false;

	@Override public Fragment getFragment() {
		return mFragment;
	}

	@Override protected IBaseFragment instantiateFragment() {
		mFragment = new FragmentAlertContainer();
		return mFragment;
	}

	//----------------------------------------------------------------------------------------------
	//				Lifecycle
	//----------------------------------------------------------------------------------------------

	@Override public void onCreate(Bundle savedInstanceState) {
		ABELog.d(TAG, "onCreate");
		try {
			// getActivity must be an IBaseActivity; a failing cast is rethrown with a clearer
			// message.
			mListener = (IBaseActivity) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must extends IBaseActivity");
		}
		// Flags are reset so each page is requested again after onCreate instead of reusing what
		// the lists already hold.
		mAlertAddedLoaded= false;
		mAlertContestLoaded= false;
		mAlertProposedLoaded= false;
		mAlertThankedLoaded= false;
		mAlertAddedPoiListAdapter= new AlertListAdapter(getApplicationContext(), mAlertAddedPOIList);
		mAlertThankedPoiListAdapter= new AlertListAdapter(getApplicationContext(), mAlertThankedPOIList);
		mAlertContestedPoiListAdapter= new AlertListAdapter(getApplicationContext(), mAlertContestedPOIList);
		mAlertProposedPoiListAdapter= new AlertListAdapter(getApplicationContext(), mAlertProposedPOIList);

		// Registered here and removed in onDestroy; onUserObtained then rebuilds the pager pages.
		CreditManager.getInstance().addListener(this);
	}

	@Override public void onInitFragment(Fragment fragment) {
		// On fragment created
		if (fragment instanceof AlertListFragment) {
			// The innerid argument uses the same 0 to 3 numbering as onPageSelected; any other id
			// leaves the fragment without an adapter from this handler.
			int id = ((AlertListFragment) fragment).getArguments().getInt("innerid");
			ABELog.d(TAG, "onInitFragment on AlertListFragment id : " + id);
			//Decide on cache or service call data depending if data is already loaded

			switch (id) {
				case 0:
					((AlertListFragment) fragment).setListAdapter(mAlertAddedPoiListAdapter);
					ABELog.d(TAG, "onInitFragment mAlertAddedLoaded :"+mAlertAddedLoaded);
					if (mAlertAddedLoaded) {
						mAlertAddedPoiListAdapter.notifyDataSetChanged();
					}
					break;
				case 1:
					((AlertListFragment) fragment).setListAdapter(mAlertThankedPoiListAdapter);
					if (mAlertThankedLoaded) {
						mAlertThankedPoiListAdapter.notifyDataSetChanged();
					}
					break;
				case 2:
					((AlertListFragment) fragment).setListAdapter(mAlertContestedPoiListAdapter);
					if (mAlertContestLoaded) {
						mAlertContestedPoiListAdapter.notifyDataSetChanged();
					}
					break;
				case 3:
					((AlertListFragment) fragment).setListAdapter(mAlertProposedPoiListAdapter);
					if (mAlertProposedLoaded) {
						mAlertProposedPoiListAdapter.notifyDataSetChanged();
					}
					break;
			}
		}
	}

	@Override public void onStart() {
		// Bind download service
		Intent intentDownloadService= new Intent(getApplicationContext(), DownloadService.class);
		// Binding is asynchronous, so no request starts here; the first load happens in
		// onServiceConnected.
		getApplicationContext().bindService(intentDownloadService, mConnectionDownloadService, Context.BIND_AUTO_CREATE);
	}

	@Override public void onResume() {

	}

	@Override public void onPause() {

	}

	@Override public void onStop() {
		ABELog.d(TAG, "onStop");
		if (mBoundDownloadService) {
			// On enleve les listeners
			mDownloadService.removeGetUserListener(mGetUserPoiContestedListener);
			mDownloadService.removeGetUserListener(mGetUserPoiThankedListener);
			mBoundDownloadService= false;
		}
		// onStart bound it, whether or not the service has connected since.
		getApplicationContext().unbindService(mConnectionDownloadService);
	}

	@Override public void onDestroy() {
		ABELog.d(TAG, "onDestroy");
		CreditManager.getInstance().removeListener(this);
		// Hides the indicator so one shown by a request start does not stay up once the handler is
		// destroyed.
		mListener.hideLoadingIndicator();
		super.onDetach();
	}


	@Override public void onActivityResult(int requestCode, int resultCode, Intent data){
		ABELog.d(TAG, "onActivityResult requestCode = "+requestCode);
		// Choose what to do based on the request code
		if( requestCode == PoiDescriptionActivity.POI_DESCRIPTION_REQUEST_CODE ){
			// If poi already exist normal behaviour nothing have be done
			if(resultCode == Activity.RESULT_OK&&data!=null) {// If POI have been changed
				ABELog.d(TAG, "onActivityResult POI_DESCRIPTION_REQUEST_CODE RESULT_OK");
				// The description screen returns the possibly changed entity under the same key
				// used in onListItemClick.
				AbePoiEntity receivedEntity = (AbePoiEntity) data.getSerializableExtra("flag_intent_poi");
				ABELog.d(TAG, "onActivityResult geoHash = "+receivedEntity.getGeohash());
				// The loop leaves positionToChange at the match index, or at the list size when
				// nothing matches. With three entries and the geohash equal to the second, it
				// stops at 1; with no match it ends at 3 with the flag false.
				int positionToChange= 0;
				boolean foundPoiToModifyInAddedPoiList= false;
				// Trying to find the position of the POI in mAlertAddedPoiListAdapter
				for (AbePoiEntity poi : mAlertAddedPOIList ){
					if(poi.getGeohash().equalsIgnoreCase(receivedEntity.getGeohash())){
						foundPoiToModifyInAddedPoiList= true;
						break;
					}
					positionToChange++;
				}
				// States 0 to 2 replace the entry in place, and states 3 and 4 remove it. Any
				// other state leaves the lists alone but still refreshes the added adapter.
				int state= receivedEntity.getState();
				ABELog.d(TAG, "onActivityResult state = "+state);
				/*
				* Depending on the state of the received POI entity several behaviours
				*/
				if(state==0||state==1||state==2){
					ABELog.d(TAG, "onActivityResult change poi at position = "+positionToChange);
					if(foundPoiToModifyInAddedPoiList&&positionToChange<mAlertAddedPOIList.size()){
						// Removing then adding at the same index keeps the entry's place in the
						// list; for example, index 1 stays index 1.
						mAlertAddedPOIList.remove(positionToChange);
						mAlertAddedPOIList.add(positionToChange,receivedEntity);
					}
					// In state 0, an entity found in the proposed list is moved out of it and
					// appended to the end of the added list, unless it was already replaced there.
					if(state==0){
						int positionToRemoveProposedItem = 0;
						boolean foundElementToRemoveInProposedList = false;
						for (AbePoiEntity entityProposed : mAlertProposedPOIList) {
							if (entityProposed.getGeohash().equalsIgnoreCase(receivedEntity.getGeohash())) {
								foundElementToRemoveInProposedList = true;
								break;
							}
							positionToRemoveProposedItem++;
						}
						if(foundElementToRemoveInProposedList){
							mAlertProposedPOIList.remove(positionToRemoveProposedItem);
							mAlertProposedPoiListAdapter.notifyDataSetChanged();
							if(!foundPoiToModifyInAddedPoiList){
								mAlertAddedPOIList.add(receivedEntity);
							}
						}
					}
				}else if(state==3||state==4){
					ABELog.d(TAG, "onActivityResult delete poi at position = "+positionToChange);
					if(foundPoiToModifyInAddedPoiList&&mAlertAddedPOIList.size()>positionToChange){
						// Removes only when the geohash was found; the size check also guards the
						// no-match case where the index equals the size.
						mAlertAddedPOIList.remove(positionToChange);
					}else{
						ABELog.d(TAG, "onActivityResult can't delete in mAlertAddedPOIList");
					}
					// Try to find the element in the proposed list and remove it
					int positionToRemoveProposedItem = 0;
					boolean foundElementToRemoveInProposedList = false;
					for (AbePoiEntity entityProposed : mAlertProposedPOIList) {
						if (entityProposed.getGeohash().equalsIgnoreCase(receivedEntity.getGeohash())) {
							foundElementToRemoveInProposedList = true;
							break;
						}
						positionToRemoveProposedItem++;
					}
					// Unlike state 0, a match here is only removed from the proposed list, not
					// moved to the added list.
					if(foundElementToRemoveInProposedList){
						mAlertProposedPOIList.remove(positionToRemoveProposedItem);
						mAlertProposedPoiListAdapter.notifyDataSetChanged();
					}
				}
				// Refreshes the added page for every handled state, since its list may have
				// changed in any branch.
				mAlertAddedPoiListAdapter.notifyDataSetChanged();
			}
		}else if( requestCode == CreateNewPoiActivity.POI_CREATE_REQUEST_CODE ){
			// If on POI_CREATE_REQUEST_CODE Resultcode does not matter the behaviour is the same
			if(data!=null){
				ABELog.d(TAG, "onActivityResult POI_CREATE_REQUEST_CODE add new poi");
				AbePoiEntity entity= (AbePoiEntity) data.getSerializableExtra("flag_intent_poi");
				// Inserted at index 0 whatever the result code, with no duplicate geohash check,
				// so the newest item shows first.
				mAlertAddedPOIList.add(0, entity);
				mAlertAddedPoiListAdapter.notifyDataSetChanged();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	//				Res√©aux
	//----------------------------------------------------------------------------------------------

	private RequestTask.RequestTaskListener<List<AbePoiEntity>> mGetUserPoiAddedListener= new RequestTask.RequestTaskListener<List<AbePoiEntity>>() {
		// Each request start shows the indicator and each outcome hides it, one pairing per
		// request.
		@Override public void onRequestStart() {
			mListener.displayLoadingIndicator();
		}

		@Override public void onRequestSuccess(final List<AbePoiEntity> result) {
			ABELog.d(TAG, "mGetUserPoiAddedListener onRequestSuccess");
			mAlertAddedLoaded= true;
			if (result != null) {
				// Clear then addAll keeps the same list object the adapter was given, rather than
				// replacing the field.
				mAlertAddedPOIList.clear();
				mAlertAddedPOIList.addAll(result);
				mAlertAddedPoiListAdapter.notifyDataSetChanged();
			}
			mListener.hideLoadingIndicator();
		}

		@Override public void onRequestFailed(Exception e) {
			ABELog.d(TAG, "mGetUserPoiAddedListener onRequestFailed e : ");
			e.printStackTrace();
			mListener.hideLoadingIndicator();
			// Failure and cancellation let the adapter show its error state; the loaded flag stays
			// false, so reselecting the page retries.
			mAlertAddedPoiListAdapter.onErrorWhileLoadingData();
		}

		@Override public void onRequestCancelled(Exception e) {
			ABELog.d(TAG, "mGetUserPoiAddedListener onRequestCancelled e : ");
			e.printStackTrace();
			mListener.hideLoadingIndicator();
			mAlertAddedPoiListAdapter.onErrorWhileLoadingData();
		}
	};

	/**
	 * One parsed entry of a user's plus or minus list: the geohash before the first | and an
	 * optional time after it, which stays 0 when absent.
	 */
	private class Holder{
		public String hash;
		public long time;
	}

	private RequestTask.RequestTaskListener<UserEntity> mGetUserPoiThankedListener= new RequestTask.RequestTaskListener<UserEntity>() {
		@Override
		public void onRequestStart() {
			mListener.displayLoadingIndicator();
		}

		@Override
		public void onRequestSuccess(final UserEntity result) {
			ABELog.d(TAG, "mGetUserPoiThankedListener onRequestSuccess");
			mAlertThankedLoaded= true;
			if (result != null) {
				List<String> plus= result.getPlus();
				if(plus!=null){
					List<Holder> plusHolderList= new ArrayList<>();
					for(String p : plus){
						ABELog.d(TAG, "holder create : "+p);
						// Parses an entry such as abc|1500 into hash abc and time 1500, while abc
						// alone gives time 0. An empty or delimiter-only entry makes nextToken
						// throw, and a non-numeric time makes Long.valueOf throw.
						StringTokenizer tokenizer= new StringTokenizer(p, "|");
						Holder holder= new Holder();
						holder.hash= tokenizer.nextToken();
						if(tokenizer.hasMoreTokens()){
							holder.time= Long.valueOf(tokenizer.nextToken());
						}
						plusHolderList.add(holder);
					}
					mAlertThankedPOIList.clear();
					// Thanked entities come from the hotspot collection, not from the reply. A
					// geohash absent from that collection is skipped, and a null collection leaves
					// the page empty.
					Collection<AbePoiEntity> list= HotspotFixed.getInstance().getHotspotCollection();
					if(list!=null){
						for(AbePoiEntity entity : list){
							for(Holder holderEntity : plusHolderList){
								// Matching is case-sensitive here, unlike the case-insensitive
								// geohash match in onActivityResult. An entity is added once per
								// matching entry, so a repeated hash adds it twice.
								if(holderEntity.hash.equals(entity.getGeohash())){
									entity.setLastUpdateTime(holderEntity.time);
									mAlertThankedPOIList.add(entity);
								}
							}
						}
					}
				}
				mAlertThankedPoiListAdapter.notifyDataSetChanged();
			}
			mListener.hideLoadingIndicator();
		}

		@Override
		public void onRequestFailed(Exception e) {
			ABELog.d(TAG, "mGetUserPoiThankedListener onRequestFailed e : ");
			e.printStackTrace();
			mListener.hideLoadingIndicator();
			mAlertThankedPoiListAdapter.onErrorWhileLoadingData();
		}

		@Override
		public void onRequestCancelled(Exception e) {
			ABELog.d(TAG, "onRequestCancelled e : ");
			e.printStackTrace();
			mListener.hideLoadingIndicator();
			mAlertThankedPoiListAdapter.onErrorWhileLoadingData();
		}
	};

	private RequestTask.RequestTaskListener<UserEntity> mGetUserPoiContestedListener= new RequestTask.RequestTaskListener<UserEntity>() {
		@Override
		public void onRequestStart() {
			mListener.displayLoadingIndicator();
		}

		@Override
		public void onRequestSuccess(final UserEntity result) {
			ABELog.d(TAG, "mGetUserPoiContestedListener onRequestSuccess");
			mAlertContestLoaded= true;
			if (result != null) {
				List<String> minus= result.getMinus();
				if(minus!=null){
					List<Holder> minusHolderList= new ArrayList<>();
					for(String p : minus){
						ABELog.d(TAG, "holder create : "+p);
						StringTokenizer tokenizer= new StringTokenizer(p, "|");
						Holder holder= new Holder();
						holder.hash= tokenizer.nextToken();
						if(tokenizer.hasMoreTokens()){
							holder.time= Long.valueOf(tokenizer.nextToken());
						}
						minusHolderList.add(holder);
						ABELog.d(TAG, "holder hash : "+holder.hash+", time :"+holder.time);
					}
					mAlertContestedPOIList.clear();
					Collection<AbePoiEntity> list= HotspotFixed.getInstance().getHotspotCollection();
					if(list!=null){
						for(AbePoiEntity entity : list){
							for(Holder holderEntity : minusHolderList){
								if(holderEntity.hash.equals(entity.getGeohash())){
									// An entity whose last update time is 0 keeps 0; only a
									// non-zero time is overwritten by the entry's time.
									if(entity.getLastUpdateTime()!=0){
										entity.setLastUpdateTime(holderEntity.time);
									}
									mAlertContestedPOIList.add(entity);
								}
							}
						}
					}
				}
				// Notified even when minus is null, in which case the list is left as it was.
				mAlertContestedPoiListAdapter.notifyDataSetChanged();
			}
			mListener.hideLoadingIndicator();
		}

		@Override
		public void onRequestFailed(Exception e) {
			ABELog.d(TAG, "mGetUserPoiContestedListener onRequestFailed e : ");
			e.printStackTrace();
			mListener.hideLoadingIndicator();
			mAlertContestedPoiListAdapter.onErrorWhileLoadingData();
		}

		@Override
		public void onRequestCancelled(Exception e) {
			ABELog.d(TAG, "mGetUserPoiContestedListener onRequestCancelled e : ");
			e.printStackTrace();
			mListener.hideLoadingIndicator();
			mAlertContestedPoiListAdapter.onErrorWhileLoadingData();
		}
	};

	private RequestTask.RequestTaskListener<List<AbePoiEntity>> mGetProposedPoiListener= new RequestTask.RequestTaskListener<List<AbePoiEntity>>() {
		@Override
		public void onRequestStart() {
			mListener.displayLoadingIndicator();
		}

		@Override
		public void onRequestSuccess(final List<AbePoiEntity> result) {
			ABELog.d(TAG, "mGetProposedPoiListener onRequestSuccess");
			mAlertProposedLoaded= true;
			if (result != null) {
				mAlertProposedPOIList.clear();
				mAlertProposedPOIList.addAll(result);
				mAlertProposedPoiListAdapter.notifyDataSetChanged();
			}
			mListener.hideLoadingIndicator();
		}

		@Override
		public void onRequestFailed(Exception e) {
			ABELog.d(TAG, "mGetProposedPoiListener onRequestFailed e : ");
			e.printStackTrace();
			mListener.hideLoadingIndicator();
			mAlertProposedPoiListAdapter.onErrorWhileLoadingData();
		}

		@Override
		public void onRequestCancelled(Exception e) {
			ABELog.d(TAG, "mGetProposedPoiListener onRequestCancelled e : ");
			e.printStackTrace();
			mListener.hideLoadingIndicator();
			mAlertProposedPoiListAdapter.onErrorWhileLoadingData();
		}
	};

	private ServiceConnection mConnectionDownloadService = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			DownloadService.LocalDownloadBinder binder = (DownloadService.LocalDownloadBinder) service;
			mDownloadService = binder.getService();
			mBoundDownloadService = true;
			ABELog.d(TAG, "onServiceConnected download");
			// Calls made before connection did nothing, so the page already on screen is loaded
			// now that requests can run.
			onPageSelected(mFragment.getCurrentPage());
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// After a disconnect, the request methods do nothing until the next connection sets
			// the flag again.
			mBoundDownloadService = false;
		}
	};

	//----------------------------------------------------------------------------------------------
	//				Callbacks
	//----------------------------------------------------------------------------------------------

	@Override public void onPageSelected(int position) {
		ABELog.d(TAG, "onPageSelected position : "+position);
		// Positions 0 to 3 match the innerid numbering in onInitFragment; other positions do
		// nothing.
		switch(position){
			case 0: // Added
				if(!mAlertAddedLoaded){
					createUserAddedPoiList(mGetUserPoiAddedListener);
				}else{
					mAlertAddedPoiListAdapter.notifyDataSetChanged();
				}
				break;
			case 1: // Thanked
				if(!mAlertThankedLoaded){
					getUserThankedPoiList(mGetUserPoiThankedListener);
				}else{
					mAlertThankedPoiListAdapter.notifyDataSetChanged();
				}
				break;
			case 2: // Contested
				if(!mAlertContestLoaded){
					getUserContestedPoiList(mGetUserPoiContestedListener);
				}else{
					mAlertContestedPoiListAdapter.notifyDataSetChanged();
				}
				break;
			case 3:
				if(!mAlertProposedLoaded){
					createAllProposedPoiList(mGetProposedPoiListener);
				}else{
					mAlertProposedPoiListAdapter.notifyDataSetChanged();
				}
				break;
		}
	}
	//----------------------------------------------------------------------------------------------
	//				Public
	//----------------------------------------------------------------------------------------------

	@Override public void onUserObtained(UserEntity user) {
		ABELog.d(TAG, "onUserObtained");
		// A newly obtained user may change what the pages show, so the container rebuilds its
		// pages.
		mFragment.createViewPagerPages();
	}

	@Override public void onUserObtainedFailed() {
		ABELog.d(TAG, "onUserObtainedFailed do nothing");
	}

	public void createUserAddedPoiList(RequestTask.RequestTaskListener<List<AbePoiEntity>> listener) {
		// Unbound calls do nothing. Binding happens in onStart, so after onStop unbinds, no page
		// loads again until onStart binds again.
		if (mBoundDownloadService) {
			mDownloadService.startDownloadUserAddedPoi(listener);
		}
	}

	public void getUserThankedPoiList(RequestTask.RequestTaskListener<UserEntity> listener) {
		// A cached user answers synchronously through onRequestSuccess without touching the
		// service. Otherwise the listener waits for the service download and is removed in onStop.
		UserEntity user= CreditManager.getInstance().getUser();
		if(user==null){
			if(mBoundDownloadService){
				mDownloadService.addGetUserListener(listener);
				mDownloadService.startDownloadUser();
			}
		}else{
			listener.onRequestSuccess(user);
		}
	}

	/**
	 * Same flow as the thanked page. Both listeners can be registered at once, and onStop removes
	 * both.
	 */
	public void getUserContestedPoiList(RequestTask.RequestTaskListener<UserEntity> listener) {
		UserEntity user= CreditManager.getInstance().getUser();
		if(user==null){
			if(mBoundDownloadService){
				mDownloadService.addGetUserListener(listener);
				mDownloadService.startDownloadUser();
			}
		}else{
			listener.onRequestSuccess(user);
		}
	}
	/**
	 * Like the added list, this does nothing while the service is unbound.
	 */
	public void createAllProposedPoiList(RequestTask.RequestTaskListener<List<AbePoiEntity>> listener) {
		if(mBoundDownloadService){
			mDownloadService.startDownloadProposedPoi(listener);
		}
	}

	@Override public void onListItemClick(AbePoiEntity entity, int position) {
		Intent intent= new Intent(getApplicationContext(), PoiDescriptionActivity.class);
		intent.putExtra("flag_intent_poi", entity);
		// Started from the container fragment with the description request code, which
		// onActivityResult checks to decide how to merge the returned entity.
		mFragment.startActivityForResult(intent, PoiDescriptionActivity.POI_DESCRIPTION_REQUEST_CODE);
	}
}
