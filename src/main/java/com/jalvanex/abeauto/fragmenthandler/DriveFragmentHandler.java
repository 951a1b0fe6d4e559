/*
 * Runs the driving screen. It binds four local services in onStart and starts AbeService with a
 * Messenger. It turns each status message from that service into fields on six adapters that feed
 * the screen's fragments. Fragment events such as clicks, stop, notify and votes come back through
 * the listener interfaces and go either to the container fragment or to a bound service. onCreate
 * must run before onStart or any message, because it builds the adapters and the handler that the
 * other methods write to. onDestroy hands the messenger back to AbeService, unbinds the services
 * and empties the handler queue.
 */
package com.jalvanex.abeauto.fragmenthandler;

import abe.android.entity.AbePoiEntity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import com.jalvanex.abeauto.activity.CreateNewPoiActivity;
import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abeauto.activity.IBaseActivity;
import com.jalvanex.abeauto.activity.PoiDescriptionActivity;
import com.jalvanex.abeauto.adapters.FragmentAbeAutoContainerAdapter;
import com.jalvanex.abeauto.adapters.FragmentBottomAdapter;
import com.jalvanex.abeauto.adapters.FragmentMiddleAdapter;
import com.jalvanex.abeauto.adapters.FragmentRoadInfoAdapter;
import com.jalvanex.abeauto.adapters.FragmentTopAdapter;
import com.jalvanex.abeauto.adapters.MapAdapter;
import com.jalvanex.abeauto.fragment.ABEautoFragmentContainer;
import com.jalvanex.abeauto.fragment.AbeMapFragment;
import com.jalvanex.abeauto.fragment.FragmentBottom;
import com.jalvanex.abeauto.fragment.FragmentMiddle;
import com.jalvanex.abeauto.fragment.FragmentRoadInfo;
import com.jalvanex.abeauto.fragment.FragmentTop;
import com.jalvanex.abeauto.fragment.IBaseFragment;
import com.jalvanex.abeauto.fragment.MyDialogFragment;
import com.jalvanex.abelib.request.RequestTask;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.pelnoria.abelib.service.AbeService;
import com.pelnoria.abelib.service.AudioService;
import com.pelnoria.abelib.service.DownloadService;
import com.pelnoria.abelib.service.LocationService;
import com.pelnoria.abelib.service.NetworkStateService;
import com.appspot.eileiquio.abe.model.ResultCreatePOI;

import dgirard.radar.R;

/**
 * Implements the event interfaces of each child fragment, the network and GPS service listeners
 * and the dialog, so this one object receives every callback from the screen. The protected hooks
 * inherited from ALoginFragmentHandler are overridden at the end, and most of them are left empty.
 */
public class DriveFragmentHandler extends ALoginFragmentHandler implements
	ABEautoFragmentContainer.ABEautoFragmentContainer_EventListener,
	FragmentTop.FragmentTop_EventListener, FragmentBottom.FragmentBottom_EventListener,
	FragmentRoadInfo.FragmentRoadInfo_EventListener, AbeMapFragment.AbeMapFragment_EventListener,
	NetworkStateService.NetworkStateServiceListener, LocationService.CustomGPSstatusListener,
	MyDialogFragment.MyDialogFragment_EventListener
{

	private static final String TAG = DriveFragmentHandler.class.getCanonicalName();

	/**
	 * Set in instantiateFragment. The click handlers, the provider dialogs and handleMessage use
	 * it without a null check, so they rely on instantiateFragment having run first.
	 */
	private ABEautoFragmentContainer mFragmentContainer;
	/**
	 * Each adapter is created once in onCreate and holds public fields that its fragment reads.
	 * The notify methods below write those fields and then call notifyChanged so the fragment
	 * redraws.
	 */
	private FragmentTopAdapter mFragmentTopAdapter;
	private FragmentBottomAdapter mFragmentBottomAdapter;
	private FragmentMiddleAdapter mFragmentMiddleAdapter;
	private MapAdapter mFragmentMapAdapter;
	private FragmentRoadInfoAdapter mFragmentRoadInfoAdapter;
	private FragmentAbeAutoContainerAdapter mFragmentAbeAutoContainerAdapter;

	/**
	 * The hosting activity, cast in onCreate. It is used for the loading indicator, the menu
	 * refresh and the left panel update.
	 */
	private IBaseActivity mListener;
	/**
	 * Wraps mHandler. It is sent to AbeService in the start intent and again under
	 * key_remove_messenger in onDestroy, then set to null.
	 */
	private Messenger mMessenger = null;
	private MyHandler mHandler = null;

	/**
	 * Each service field is set only in its onServiceConnected and is not cleared on disconnect.
	 * Use it only while the matching bound flag below is true.
	 */
	private NetworkStateService mNetworkService;
	private AudioService mAudioService;
	private LocationService mLocationService;
	private DownloadService mDownloadService;

	/**
	 * Each flag becomes true in onServiceConnected, not when bindService is called. A call made
	 * before the connection arrives sees false and is skipped. The flags also decide which
	 * connections unbindAllServices releases.
	 */
	private boolean mNetworkServiceBound = false;
	private boolean mBoundLocationService = false;
	private boolean mBoundAudioService = false;
	private boolean mBoundDownloadService = false;

	/**
	 * Passed to startCreateNewPoi in onTimerEnd to report the result of creating a point of
	 * interest. Failure and cancellation show the same error toast.
	 */
	private RequestTask.RequestTaskListener<ResultCreatePOI> mCreateNewPoiListener = new RequestTask.RequestTaskListener<ResultCreatePOI>()
	{

		@Override
		public void onRequestStart()
		{
		}

		@Override
		public void onRequestSuccess(ResultCreatePOI result)
		{
			// If no application context is available when the result arrives, the toast is skipped
			// instead of being built on a null context.
			if (getApplicationContext() != null)
				Toast.makeText(getApplicationContext(), R.string.network_message_poi_created, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRequestFailed(Exception e)
		{
			if (getApplicationContext() != null)
				Toast.makeText(getApplicationContext(), R.string.network_message_poi_created_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRequestCancelled(Exception e)
		{
			if (getApplicationContext() != null)
				Toast.makeText(getApplicationContext(), R.string.network_message_poi_created_error, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Registered in onDownloadServiceConnected and removed in onDestroy. It keeps the loading
	 * indicator, the load message and the map refresh flag in step with the download service.
	 */
	private DownloadService.OnDownloadListener mDownloadListener = new DownloadService.OnDownloadListener()
	{

		@Override
		public void onStartDownload()
		{
			ABELog.d(TAG, "onStartDownload");
			// Raises the container adapter's refresh-load-message flag and notifies it before the
			// indicator is shown.
			notifyRefreshLoadMessage(true, true);
			mListener.displayLoadingIndicator();
		}

		@Override
		public void onErrorWhiledownloading()
		{
			ABELog.d(TAG, "onErrorWhiledownloading");
			notifyRefreshLoadMessage(true, true);
			// The error can be reported after unbinding. In that case the indicator is left as it
			// is.
			if (mBoundDownloadService)
			{
				mListener.hideLoadingIndicator();
			}
		}

		@Override
		public void onDownloadMovablecomplete()
		{
			// The indicator is hidden only when the service is bound and no longer reports hotspot
			// data loading. While loading is still reported, it stays up until a later completion
			// callback hides it.
			boolean hideLoading = mBoundDownloadService && !mDownloadService.areHotspotDataLoading();
			ABELog.d(TAG, "onDownloadMovablecomplete hideLoading : " + hideLoading);
			if (hideLoading)
			{
				mListener.hideLoadingIndicator();
			}
		}

		@Override
		public void onDownloadFixedcomplete()
		{
			ABELog.d(TAG, "onDownloadFixedcomplete");
			mListener.hideLoadingIndicator();
			// Forces the map adapter to redraw so the newly downloaded fixed data shows up, then
			// refreshes the load message.
			notifyMustForceMapToRefresh(true, true);
			notifyRefreshLoadMessage(true, true);
		}

		@Override
		public void onNoDataAvailable()
		{
			// Unlike onDownloadFixedcomplete, this case leaves the load message flag untouched.
			mListener.hideLoadingIndicator();
			notifyMustForceMapToRefresh(true, true);
		}

	};

	/**
	 * Registers this handler for network changes, then reads the current state once. The adapters
	 * therefore hold a connection state even before any change callback arrives.
	 */
	private ServiceConnection mConnectionNetworkService = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ABELog.d(TAG, "onServiceConnected network");
			NetworkStateService.LocalBinder binder = (NetworkStateService.LocalBinder) service;
			mNetworkService = binder.getService();
			mNetworkService.registerNetworkStateReceiverListener(DriveFragmentHandler.this);

			boolean isNetworkConnected = mNetworkService.canReceiveData();

			notifyNetworkConnection(isNetworkConnected, true);

			// Set only after the listener is registered, so unbindAllServices unregisters only a
			// listener that was actually added.
			mNetworkServiceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			mNetworkServiceBound = false;
		}
	};

	private ServiceConnection mConnectionLocationService = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ABELog.d(TAG, "onServiceConnected location");
			LocationService.LocationServiceBinder binder = (LocationService.LocationServiceBinder) service;
			mLocationService = binder.getService();
			// Registers this handler for the GPS status callbacks onAllProviderDisable and
			// onGPSProviderDisable. unbindAllServices removes it again.
			mLocationService.addGPSstatusListener(DriveFragmentHandler.this);
			mBoundLocationService = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			ABELog.d(TAG, "location onServiceDisconnected");
			mBoundLocationService = false;
		}
	};

	private ServiceConnection mConnectionAudioService = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ABELog.d(TAG, "onServiceConnected audio");
			AudioService.AudioServiceBinder binder = (AudioService.AudioServiceBinder) service;
			// The audio service is used only by setTextToSpeechVolume.
			mAudioService = binder.getService();
			mBoundAudioService = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			mBoundAudioService = false;
		}
	};

	private ServiceConnection mConnectionDownloadService = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ABELog.d(TAG, "onServiceConnected download");
			DownloadService.LocalDownloadBinder binder = (DownloadService.LocalDownloadBinder) service;
			mDownloadService = binder.getService();
			// Set before onDownloadServiceConnected runs, so any listener callback reached from
			// there sees the service as bound.
			mBoundDownloadService = true;
			onDownloadServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			mBoundDownloadService = false;
		}
	};

	/**
	 * Keeps the new container so that getFragment returns this same instance. getFragment returns
	 * null until this has run.
	 */
	@Override
	protected IBaseFragment instantiateFragment()
	{
		mFragmentContainer = new ABEautoFragmentContainer();
		return mFragmentContainer;
	}

	@Override
	public Fragment getFragment()
	{
		return mFragmentContainer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ABELog.d(TAG, "onCreate");

		try
		{
			// The activity must implement IBaseActivity. Otherwise the cast failure is rethrown
			// with a clearer message.
			mListener = (IBaseActivity) getActivity();
		}
		catch (ClassCastException cce)
		{
			throw new ClassCastException("Activity must extends IBaseActivity");
		}

		// The adapters must exist before notifyServiceRunning and startAbeService below, because
		// both write to the bottom adapter.
		mFragmentAbeAutoContainerAdapter = new FragmentAbeAutoContainerAdapter();
		mFragmentTopAdapter = new FragmentTopAdapter();
		mFragmentBottomAdapter = new FragmentBottomAdapter();
		mFragmentMiddleAdapter = new FragmentMiddleAdapter();
		mFragmentMapAdapter = new MapAdapter();
		mFragmentRoadInfoAdapter = new FragmentRoadInfoAdapter();

		mHandler = new MyHandler();

		// Records whether AbeService was already running before this start. startAbeService then
		// sets the bottom adapter's flag to true anyway.
		boolean isServiceRunning = isAbeServiceRunning();
		notifyServiceRunning(isServiceRunning, true);

		// Created before startAbeService because createIntentToStartAbeService puts mMessenger
		// into the intent. In the other order, the service would receive a null messenger.
		mMessenger = new Messenger(mHandler);

		startAbeService();
	}

	@Override
	public void onInitFragment(Fragment fragment)
	{
		// Each child fragment receives its adapter by runtime type. A fragment of any other type
		// is left without one.
		if (fragment instanceof ABEautoFragmentContainer)
		{
			((ABEautoFragmentContainer) fragment).setAdapter(mFragmentAbeAutoContainerAdapter);
		}
		else if (fragment instanceof FragmentTop)
		{
			ABELog.d(TAG, "##### onInitFragment mFragmentTop");
			((FragmentTop) fragment).setAdapter(mFragmentTopAdapter);
		}
		else if (fragment instanceof FragmentBottom)
		{
			ABELog.d(TAG, "##### onInitFragment mFragmentBottom");
			((FragmentBottom) fragment).setAdapter(mFragmentBottomAdapter);
		}
		else if (fragment instanceof FragmentMiddle)
		{
			ABELog.d(TAG, "##### onInitFragment FragmentMiddle");
			((FragmentMiddle) fragment).setAdapter(mFragmentMiddleAdapter);
		}
		else if (fragment instanceof AbeMapFragment)
		{
			ABELog.d(TAG, "##### onInitFragment AbeMapFragment");
			((AbeMapFragment) fragment).setAdapter(mFragmentMapAdapter);
		}
		else if (fragment instanceof FragmentRoadInfo)
		{
			ABELog.d(TAG, "##### onInitFragment FragmentRoadInfo");
			((FragmentRoadInfo) fragment).setAdapter(mFragmentRoadInfoAdapter);
		}
	}

	/** Lifecycles **/

	@Override
	public void onStart()
	{
		ABELog.d(TAG, "onStart");
		// The login part's own DownloadService binding, which a sign-in from this screen uses.
		super.onStart();
		// Binds all four services each time the fragment starts, using BIND_AUTO_CREATE so a
		// service that is not running is created.
		bindToServices();
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onStop()
	{
		ABELog.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		ABELog.d(TAG, "onDestroy");
		// Only a running AbeService is sent the messenger to drop. Starting the service here just
		// for the removal would be pointless.
		if (isAbeServiceRunning())
		{
			ABELog.d(TAG, "onDestroy remove messenger");
			Intent intentAbeService = new Intent(getApplicationContext(), AbeService.class);
			// put the messenger as extra data
			intentAbeService.putExtra("key_remove_messenger", mMessenger);
			getApplicationContext().startService(intentAbeService);
		}
		// From here on, createIntentToStartAbeService would put a null messenger into the intent.
		mMessenger = null;

		// The download listener is removed while mDownloadService still holds the service
		// reference, before unbinding; a service not connected yet has none to remove.
		if (mBoundDownloadService)
			mDownloadService.removeOnDownloadListener(mDownloadListener);

		// Unbinding clears every bound flag, so any later guarded call does nothing.
		unbindAllServices();

		// remove all message
		mHandler.removeCallbacksAndMessages(null);
		// After this, handleMessage returns at once for any message that is still dispatched.
		mHandler = null;
	}

	/** Activity Handler **/

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ABELog.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// Either a description or a creation result with RESULT_OK counts. The map is forced to
		// refresh, then the event is passed on to the container as a map click.
		if ((requestCode == PoiDescriptionActivity.POI_DESCRIPTION_REQUEST_CODE || requestCode == CreateNewPoiActivity.POI_CREATE_REQUEST_CODE) && resultCode == Activity.RESULT_OK)
		{
			ABELog.d(TAG, "onActivityResult RESULT_OK");
			onAddOrDeleteAPoi();
			onMapClick();
		}
	}

	/** Event Triggered **/

	@Override
	public void onMapClick()
	{
		ABELog.d(TAG, "onMapClick");
		// The container decides what a map click does on screen.
		mFragmentContainer.onMapClick();
	}

	@Override
	public void onInfoMarkerClick(AbePoiEntity abePoiEntity)
	{
		mFragmentContainer.onInfoMarkerClick(abePoiEntity);
	}

	@Override
	public void onMarkerClick(AbePoiEntity abePoiEntity)
	{
		mFragmentContainer.onMarkerClick(abePoiEntity);
	}

	@Override
	public void onIconVolumeClicked()
	{
		mFragmentContainer.onIconVolumeClicked();
	}

	@Override
	public void onIconLuminosityClicked()
	{
		ABELog.d(TAG, "onIconLuminosityClicked");
		mFragmentContainer.onIconLuminosityClicked();
	}

	/**
	 * Clears the reset flag on all six adapters and notifies them before the start intent is sent.
	 * handleMessage ignores messages while the container adapter's resetUI is true.
	 */
	private void startAbeService()
	{
		ABELog.d(TAG, "onStartAbeService");

		mListener.updateLeftPanelContent();
		mFragmentBottomAdapter.isServiceRunning = true;
		resetUi(false, true);

		Intent i = createIntentToStartAbeService();
		getApplicationContext().startService(i);
	}

	@Override
	public void onStopButtonClicked()
	{
		ABELog.d(TAG, "onStopButtonClicked");

		// The service is stopped through the activity only when one is attached. HomeActivity is
		// launched either way, with menu_id set to login.
		if (getActivity() != null)
		{
			((IBaseActivity) getActivity()).stopService();
		}

		final Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
		intent.putExtra("menu_id", "login");
		// NEW_TASK is required because the activity is started from the application context, not
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(intent);
	}

	@Override
	public void onNetworkConnected()
	{
		notifyNetworkConnection(true, true);
	}

	@Override
	public void onNetworkNotConnected()
	{
		notifyNetworkConnection(false, true);
	}

	@Override
	public void onAllProviderDisable()
	{
		ABELog.d(TAG, "onAllProviderDisable");
		// Both provider callbacks load a title and a message from resources and show them through
		// the container's dialog. The dialog's button leads to onDialogButtonClick.
		String title = getApplicationContext().getString(R.string.no_source_of_geoloc_title);
		String message = getApplicationContext().getString(R.string.no_source_of_geoloc_message);

		mFragmentContainer.showProviderDisableDialog(title, message);
	}

	@Override
	public void onGPSProviderDisable()
	{
		ABELog.d(TAG, "onGPSProviderDisable");
		String title = getApplicationContext().getString(R.string.no_gps_enable_title);
		String message = getApplicationContext().getString(R.string.no_gps_enable_message);

		mFragmentContainer.showProviderDisableDialog(title, message);
	}

	@Override
	public boolean areHotspotDataLoading()
	{
		// If the download service is not bound, this returns false, so callers treat it as "not
		// loading". The other status queries below follow the same rule.
		return mBoundDownloadService ? mDownloadService.areHotspotDataLoading() : false;
	}

	@Override
	public boolean areFixedHotspotDataDownloaded()
	{
		return mBoundDownloadService ? mDownloadService.areFixedHotspotDataDownloaded() : false;
	}

	@Override
	public void onPOInotifyStart(AbePoiEntity abePoiEntity)
	{
		ABELog.d(TAG, "onPOInotify");
		// Fills the new entity from the last location held by the container adapter. The rotation
		// becomes the bearing as a string, for example 87.5f gives "87.5". The road name comes
		// from the road info adapter. With no location yet, the entity is left unchanged.
		Location location = mFragmentAbeAutoContainerAdapter.mLocation;
		if (location != null)
		{
			abePoiEntity.setLatitude(location.getLatitude());
			abePoiEntity.setLongitude(location.getLongitude());
			abePoiEntity.setBearing(String.valueOf(mFragmentAbeAutoContainerAdapter.mRotation));
			abePoiEntity.setRoad(mFragmentRoadInfoAdapter.roadCurrentName);
		}
	}

	@Override
	public void onTimerEnd(AbePoiEntity abePoiEntity)
	{
		ABELog.d(TAG, "onTimerEnd mBoundDownloadService = " + mBoundDownloadService);

		// The creation request is sent only when the download service is bound and the entity's
		// type is zero or greater. The map is forced to refresh in every case.
		if (mBoundDownloadService
				&& abePoiEntity.getType() >= 0)
			mDownloadService.startCreateNewPoi(abePoiEntity, mCreateNewPoiListener);

		notifyMustForceMapToRefresh(true, true);
	}

	@Override
	public void onAuthentClicked()
	{
		chooseAccount();
	}

	@Override
	public boolean isNotifyButtonEnable()
	{
		ABELog.d(TAG, "isNotifyButtonEnable");
		// The conditions are checked in order. The network service is read only after its bound
		// flag is found true, and isAbeServiceRunning scans the running services on every call.
		if (isAbeServiceRunning()
				&& mNetworkServiceBound
				&& mNetworkService.canReceiveData()
				&& CreditManager.getInstance().isUserAuthent())
		{
			ABELog.d(TAG, "isNotifyButtonEnable true");
			return true;
		}
		else
		{
			ABELog.d(TAG, "isNotifyButtonEnable false");
			return false;
		}
	}

	@Override
	public boolean noDataInMemory()
	{
		// Returns false while unbound, the same as areHotspotDataLoading.
		return mBoundDownloadService ? mDownloadService.noDataInMemory() : false;
	}

	@Override
	public boolean isErrorObtained()
	{
		return mBoundDownloadService ? mDownloadService.isErrorObtained() : false;
	}

	@Override
	public void onDayModeChanged(boolean isDayMode)
	{
		notifyDayMode(isDayMode, true);
	}

	@Override
	public void onSoundChanged(boolean isThereSoundAvailable)
	{
		notifySoundChanged(isThereSoundAvailable, true);
	}

	@Override
	public void setTextToSpeechVolume(float volume)
	{
		ABELog.d(TAG, "setTextToSpeechVolume");
		// The volume is dropped if the audio service has not connected yet.
		if (mBoundAudioService)
			mAudioService.setTextToSpeechVolume(volume);
	}

	@Override
	public void onPoiPlus(AbePoiEntity abePoiEntity)
	{
		ABELog.d(TAG, "onPoiPlus");
		// Votes are sent by the entity's geohash. Nothing is sent while the download service is
		// unbound.
		if (mBoundDownloadService)
			mDownloadService.poiPlus(abePoiEntity.getGeohash());
	}

	@Override
	public void onPoiMinus(AbePoiEntity abePoiEntity)
	{
		ABELog.d(TAG, "onPoiMinus");
		if (mBoundDownloadService)
			mDownloadService.poiMinus(abePoiEntity.getGeohash());
	}

	@Override
	public void onDialogButtonClick()
	{
		// Opens the system location settings from the provider dialog. NEW_TASK is needed because
		// the application context starts it.
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(intent);
	}

	private Intent createIntentToStartAbeService()
	{
		// Carries the messenger for status messages and the name of HomeActivity under
		// tag_intent_name.
		Intent intent = new Intent(getApplicationContext(), AbeService.class);
		intent.putExtra("messenger", mMessenger);
		intent.putExtra("tag_intent_name", HomeActivity.class.getName());
		ABELog.d(TAG, "createIntentToStartAbeService is mMessenger null " + (mMessenger == null));
		return intent;
	}

	private void onAddOrDeleteAPoi()
	{
		// Forcing the map to refresh is the only step taken after a point of interest is added or
		// deleted.
		notifyMustForceMapToRefresh(true, true);
	}

	private boolean isAbeServiceRunning()
	{
		boolean serviceRunning = false;
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for up to Integer.MAX_VALUE entries so the list is not cut short. An empty list
		// gives false.
		List<ActivityManager.RunningServiceInfo> l = am.getRunningServices(Integer.MAX_VALUE);
		Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();
		while (i.hasNext())
		{
			ActivityManager.RunningServiceInfo runningServiceInfo = i.next();

			// Matches on the full class name. The loop keeps going after a match, and the result
			// stays true.
			if (AbeService.class.getName().equals(runningServiceInfo.service.getClassName()))
			{
				serviceRunning = true;
			}
		}
		return serviceRunning;
	}

	/**
	 * Bind to all services
	 */
	private void bindToServices()
	{
		// Binding is asynchronous. Each connection object's onServiceConnected runs later, and the
		// four services may connect in any order.
		ABELog.d(TAG, "bindToServices mConnectionLocationService : " + mConnectionLocationService);

		Intent intentNetworkService = new Intent(getApplicationContext(), NetworkStateService.class);
		getApplicationContext().bindService(intentNetworkService, mConnectionNetworkService, Context.BIND_AUTO_CREATE);

		Intent intentLocationService = new Intent(getApplicationContext(), LocationService.class);
		getApplicationContext().bindService(intentLocationService, mConnectionLocationService, Context.BIND_AUTO_CREATE);

		Intent intentAudioService = new Intent(getApplicationContext(), AudioService.class);
		getApplicationContext().bindService(intentAudioService, mConnectionAudioService, Context.BIND_AUTO_CREATE);

		Intent intentDownloadService = new Intent(getApplicationContext(), DownloadService.class);
		getApplicationContext().bindService(intentDownloadService, mConnectionDownloadService, Context.BIND_AUTO_CREATE);
	}

	private void onDownloadServiceConnected()
	{
		// Registers the download listener, then sets the indicator from the current loading state,
		// since a download may have started before the listener was added.
		mListener.onRefreshMenu();

		mDownloadService.addOnDownloadListener(mDownloadListener);

		if (mDownloadService.areHotspotDataLoading())
		{
			mListener.displayLoadingIndicator();
		}
		else
		{
			mListener.hideLoadingIndicator();
		}
	}

	private void unbindAllServices()
	{
		ABELog.d(TAG, "!!! unbindAllServices !!!");

		// Each listener is removed while its service reference is still valid, then the connection
		// is released and the flag cleared. A second call therefore does nothing.
		if (mNetworkServiceBound)
		{
			// remove network listener
			mNetworkService.unregisterNetworkStateReceiverListener(this);

			getApplicationContext().unbindService(mConnectionNetworkService);
			mNetworkServiceBound = false;
		}

		ABELog.e(TAG, "unbindAllServices mBoundLocationService : " + mBoundLocationService);
		if (mBoundLocationService)
		{
			ABELog.e(TAG, "unbindAllServices mConnectionLocationService : " + mConnectionLocationService);
			// remove gps listener
			mLocationService.removeGPSstatusListener(this);

			getApplicationContext().unbindService(mConnectionLocationService);
			mBoundLocationService = false;
		}

		if (mBoundAudioService)
		{
			getApplicationContext().unbindService(mConnectionAudioService);
			mBoundAudioService = false;
		}

		if (mBoundDownloadService)
		{
			getApplicationContext().unbindService(mConnectionDownloadService);
			mBoundDownloadService = false;
		}
	}

	private void notifyAllAdapters()
	{
		// Notifies each adapter exactly once. handleMessage uses this after writing all fields
		// without notifying.
		mFragmentTopAdapter.notifyChanged();
		mFragmentMiddleAdapter.notifyChanged();
		mFragmentBottomAdapter.notifyChanged();
		mFragmentMapAdapter.notifyChanged();
		mFragmentRoadInfoAdapter.notifyChanged();
		mFragmentAbeAutoContainerAdapter.notifyChanged();
	}

	/** Update adapters properties **/

	private void notifyDistanceFromDanger(float distanceFromDanger, boolean notify)
	{
		// Each notify method follows the same pattern: it writes the value to every adapter that
		// shows it. Only when notify is true does it call notifyChanged on those adapters.
		mFragmentMiddleAdapter.distanceFromDanger = distanceFromDanger;
		mFragmentTopAdapter.distanceFromDanger = distanceFromDanger;
		if (notify)
		{
			mFragmentMiddleAdapter.notifyChanged();
			mFragmentTopAdapter.notifyChanged();
		}
	}

	private void notifyNearestHotspot(AbePoiEntity nearestHotspot, boolean notify)
	{
		mFragmentMiddleAdapter.nearestHotspot = nearestHotspot;
		mFragmentTopAdapter.nearestHotspot = nearestHotspot;
		mFragmentAbeAutoContainerAdapter.nearestHotspot = nearestHotspot;
		if (notify)
		{
			mFragmentTopAdapter.notifyChanged();
			mFragmentMiddleAdapter.notifyChanged();
			mFragmentAbeAutoContainerAdapter.notifyChanged();
		}
	}

	private void notifyIsThereADanger(boolean isThereADanger, boolean notify)
	{
		mFragmentMiddleAdapter.isThereADanger = isThereADanger;
		mFragmentTopAdapter.isThereADanger = isThereADanger;
		mFragmentAbeAutoContainerAdapter.isThereADanger = isThereADanger;
		if (notify)
		{
			mFragmentMiddleAdapter.notifyChanged();
			mFragmentAbeAutoContainerAdapter.notifyChanged();
			mFragmentTopAdapter.notifyChanged();
		}
	}

	private void notifyRoadCurrentName(String roadCurrentName, boolean notify)
	{
		mFragmentRoadInfoAdapter.roadCurrentName = roadCurrentName;
		if (notify)
		{
			mFragmentRoadInfoAdapter.notifyChanged();
		}
	}

	private void notifySpeedKilometreByHour(int speedKilometreByHour, boolean notify)
	{
		mFragmentMiddleAdapter.speedKilometreByHour = speedKilometreByHour;
		mFragmentTopAdapter.speedKilometreByHour = speedKilometreByHour;
		if (notify)
		{
			mFragmentMiddleAdapter.notifyChanged();
			mFragmentTopAdapter.notifyChanged();
		}
	}

	private void notifyServiceRunning(boolean isServiceRunning, boolean notify)
	{
		// Only the bottom adapter tracks whether the service is running.
		mFragmentBottomAdapter.isServiceRunning = isServiceRunning;
		if (notify)
			mFragmentBottomAdapter.notifyChanged();
	}

	private void notifyLocation(Location location, boolean notify)
	{
		// The container adapter's copy is read by onPOInotifyStart to place a new point of
		// interest.
		mFragmentAbeAutoContainerAdapter.mLocation = location;
		mFragmentMapAdapter.mLocation = location;
		if (notify)
		{
			mFragmentMapAdapter.notifyChanged();
			mFragmentAbeAutoContainerAdapter.notifyChanged();
		}
	}

	private void notifyRotation(float rotation, boolean notify)
	{
		mFragmentAbeAutoContainerAdapter.mRotation = rotation;
		if (notify)
		{
			mFragmentAbeAutoContainerAdapter.notifyChanged();
		}
	}

	private void notifyIsDangerInMyDirection(boolean isDangerInMyDirection, boolean notify)
	{
		mFragmentTopAdapter.isDangerInMyDirection = isDangerInMyDirection;
		if (notify)
		{
			mFragmentTopAdapter.notifyChanged();
		}
	}

	private void notifyDayMode(boolean isDayMode, boolean notify)
	{
		mFragmentAbeAutoContainerAdapter.isDayMode = isDayMode;
		mFragmentRoadInfoAdapter.isDayMode = isDayMode;
		if (notify)
		{
			mFragmentAbeAutoContainerAdapter.notifyChanged();
			mFragmentRoadInfoAdapter.notifyChanged();
		}
	}

	private void notifySoundChanged(boolean isThereSound, boolean notify)
	{
		mFragmentAbeAutoContainerAdapter.isThereSound = isThereSound;
		mFragmentRoadInfoAdapter.isThereSound = isThereSound;
		if (notify)
		{
			mFragmentAbeAutoContainerAdapter.notifyChanged();
			mFragmentRoadInfoAdapter.notifyChanged();
		}
	}

	private void resetUi(boolean resetUi, boolean notify)
	{
		ABELog.d(TAG, "resetUi");
		// The reset flag is written to all six adapters. While the container adapter's copy is
		// true, handleMessage drops every status message.
		mFragmentBottomAdapter.resetUI = resetUi;
		mFragmentMapAdapter.resetUI = resetUi;
		mFragmentMiddleAdapter.resetUI = resetUi;
		mFragmentRoadInfoAdapter.resetUI = resetUi;
		mFragmentTopAdapter.resetUI = resetUi;
		mFragmentAbeAutoContainerAdapter.resetUI = resetUi;

		if (notify)
		{
			mFragmentAbeAutoContainerAdapter.notifyChanged();
			mFragmentTopAdapter.notifyChanged();
			mFragmentRoadInfoAdapter.notifyChanged();
			mFragmentMiddleAdapter.notifyChanged();
			mFragmentMapAdapter.notifyChanged();
			mFragmentBottomAdapter.notifyChanged();
		}
	}

	private void notifyNetworkConnection(boolean isNetworkConnected, boolean notify)
	{
		// The top, bottom and container adapters share the connection state. The middle, map and
		// road info adapters do not receive it.
		mFragmentTopAdapter.isNetworkConnected = isNetworkConnected;
		mFragmentBottomAdapter.isNetworkConnected = isNetworkConnected;
		mFragmentAbeAutoContainerAdapter.isNetworkConnected = isNetworkConnected;
		if (notify)
		{
			mFragmentAbeAutoContainerAdapter.notifyChanged();
			mFragmentBottomAdapter.notifyChanged();
			mFragmentTopAdapter.notifyChanged();
		}
	}

	private void notifyRefreshLoadMessage(boolean refreshLoadMessage, boolean notify)
	{
		// Only the container adapter carries this flag.
		mFragmentAbeAutoContainerAdapter.mRefreshLoadMessage = refreshLoadMessage;
		if (notify)
			mFragmentAbeAutoContainerAdapter.notifyChanged();
	}

	private void notifyMustForceMapToRefresh(boolean mustForceMapToRefresh, boolean notify)
	{
		// Only the map adapter carries this flag.
		mFragmentMapAdapter.mMustForceMapToRefresh = mustForceMapToRefresh;
		if (notify)
			mFragmentMapAdapter.notifyChanged();
	}

	/** Handlers **/

	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Checks the field rather than this handler instance, so a message dispatched after
			// onDestroy has set the field to null is ignored.
			if (mHandler == null)
			{
				ABELog.e(TAG, "handleMessage mHandler IS NULL DO NOTHING !!!");
				return;
			}
			ABELog.d(TAG, "handleMessage");

			// Updates are dropped while the container is detached or being removed.
			if (mFragmentContainer.isDetached() || mFragmentContainer.isRemoving())
			{
				ABELog.d(TAG, "fragment is detached or removings");
				return;
			}

			Bundle bundle = msg.getData();
			boolean isServiceRunning = isAbeServiceRunning();
			// A message is dropped if it carries no bundle, if AbeService is no longer running, or
			// if the UI is still flagged for reset.
			if (bundle == null || !isServiceRunning || mFragmentAbeAutoContainerAdapter.resetUI)
			{
				return;
			}

			// A missing key gives 0 for the distance and the speed, false for the danger flag and
			// null for the object values.
			final float distanceFromDanger = bundle.getFloat("distanceFromDanger", 0);
			final int speedKilometreByHour = bundle.getInt("speed", 0);
			final AbePoiEntity nearestHotspot = (AbePoiEntity) bundle.getSerializable("hotspot");
			final boolean isThereADanger = bundle.getBoolean("is_there_a_danger", false);
			final String roadCurrentName = bundle.getString("road_name");
			ABELog.d(TAG, "roadCurrentName : " + roadCurrentName);
			final float rotation = bundle.getFloat("key_rotation");
			final Location currentLocation = bundle.getParcelable("last_location");
			// A missing key here defaults to true, so the danger is treated as being in the
			// driver's direction.
			boolean isInMyDirection = bundle.getBoolean("key_is_on_my_road", true);

			ABELog.d(TAG, "speed = " + speedKilometreByHour);
			ABELog.d(TAG, "distanceFromDanger = " + distanceFromDanger);
			ABELog.d(TAG, "is nearestHotspot null = " + (nearestHotspot == null));

			// Every setter below writes fields only, and then notifyAllAdapters notifies once per
			// adapter. That makes six notifyChanged calls instead of the twenty-two that the same
			// setters would make with notify set to true.
			boolean notifyAdapter = false;
			resetUi(notifyAdapter, notifyAdapter);
			notifyDistanceFromDanger(distanceFromDanger, notifyAdapter);
			notifyIsDangerInMyDirection(isInMyDirection, notifyAdapter);
			notifyIsThereADanger(isThereADanger, notifyAdapter);
			notifyLocation(currentLocation, notifyAdapter);
			notifyNearestHotspot(nearestHotspot, notifyAdapter);
			notifyRoadCurrentName(roadCurrentName, notifyAdapter);
			notifyRotation(rotation, notifyAdapter);
			notifyServiceRunning(isServiceRunning, notifyAdapter);
			notifySpeedKilometreByHour(speedKilometreByHour, notifyAdapter);

			notifyAllAdapters();
		}
	}

	@Override
	protected void onSignIn()
	{
		// Only the container adapter is refreshed after sign-in.
		mFragmentAbeAutoContainerAdapter.notifyChanged();
	}

	/**
	 * Events for user creation and user download have no effect on this screen.
	 */
	@Override
	protected void onUserCreatedRequestStart()
	{
	}

	@Override
	protected void onUserCreatedRequestFailed()
	{
	}

	@Override
	protected void onUserCreatedRequestCancelled()
	{
	}

	@Override
	protected void onUserDownloadRequestStart()
	{
	}

	@Override
	protected void onUserDownloadRequestSucess()
	{
	}

	@Override
	protected void onUserDownloadRequestFailed()
	{
	}

	@Override
	protected void onUserDownloadRequestCancelled()
	{
	}

}
