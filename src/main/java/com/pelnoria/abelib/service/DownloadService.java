/*
 * Keeps point-of-interest data for the app. It is a bound service that loads a fixed list once,
 * from shared preferences or else from the server, and refreshes a movable list on a repeating
 * timer. On creation it binds to NetworkStateService. Once that binding connects, it registers for
 * network changes, starts the movable refresh if data can be received, and then starts the fixed
 * load. Server calls are wrapped in request objects, run on a cached thread pool, and reach
 * registered OnDownloadListener objects through the listener fields. Four volatile flags track the
 * fixed list, and the editing methods change in-memory collections and write the fixed list back
 * to preferences as JSON.
 */
package com.pelnoria.abelib.service;

import abe.android.entity.AbePoiEntity;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalvanex.abelib.business.HotspotFixed;
import com.jalvanex.abelib.business.HotspotTransient;
import com.jalvanex.abelib.request.AddCaillouRequest;
import com.jalvanex.abelib.request.AddKmRequest;
import com.jalvanex.abelib.request.CreateNewPoiRequest;
import com.jalvanex.abelib.request.CreateUserRequest;
import com.jalvanex.abelib.request.FixedHotspotRequest;
import com.jalvanex.abelib.request.GetAllProposedDeleteRequest;
import com.jalvanex.abelib.request.GetAllProposedPoiRequest;
import com.jalvanex.abelib.request.GetUserPoiAddedRequest;
import com.jalvanex.abelib.request.GetUserRequest;
import com.jalvanex.abelib.request.MovableHotspotRequest;
import com.jalvanex.abelib.request.PoiMinusRequest;
import com.jalvanex.abelib.request.PoiPlusRequest;
import com.jalvanex.abelib.request.ProposePoiRequest;
import com.jalvanex.abelib.request.RemovePoiRequest;
import com.jalvanex.abelib.request.ReputationIncRequest;
import com.jalvanex.abelib.request.RequestTask;
import com.jalvanex.abelib.request.RetrieveFixedHotspotFromPref;
import com.jalvanex.abelib.request.UpdatePoiRequest;
import com.jalvanex.abelib.request.UpdateUserNickname;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.model.Caillou;
import com.appspot.eileiquio.abe.model.POIEntity4Update;
import com.appspot.eileiquio.abe.model.ResultCreatePOI;
import com.appspot.eileiquio.abe.model.UserEntity;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Callers get the instance through LocalDownloadBinder and then call its public methods directly.
 * Once registered with the network service, it also receives onNetworkConnected and
 * onNetworkNotConnected.
 */
public class DownloadService extends Service implements NetworkStateService.NetworkStateServiceListener {

	public DownloadService() {
	}

	/**
	 * Preference key under which setFixedHotspotDataInPrefs stores the fixed list as JSON.
	 */
	public static final String DATA_JSON_FIXED_POI="DATA_JSON_FIXE_POI";
	
    private static final String TAG = DownloadService.class.getCanonicalName();

    /**
     * Set only in onServiceConnected. Outside that callback it is used only while
     * mNetworkServiceBound is true.
     */
    private NetworkStateService mNetworkService;
    
    /**
     * Created in onCreate, so no request can be submitted before onCreate has run. Every request
     * goes through submit to this pool.
     */
    private ExecutorService mExecutorService;

    /**
     * Created lazily by startDownloadMovableHotspot and then reused, so removeCallbacks always
     * targets the same object that was posted.
     */
    private Runnable mDownloadMovableRunnable;
    
    /**
     * Static, so these listeners are shared by every instance of the service and outlive any one
     * of them. The copy-on-write list lets each notify loop iterate a snapshot while listeners add
     * or remove themselves during a callback.
     */
    private final static CopyOnWriteArrayList<OnDownloadListener> mListeners = new CopyOnWriteArrayList<OnDownloadListener>();
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that first loads this
     * class. The movable refresh runnable runs on that thread.
     */
    private static final Handler mHandler = new Handler();
    /**
     * Request callbacks write these four flags and the getters below read them. Volatile makes
     * each write visible across threads, but the four are not updated together atomically.
     */
    private volatile boolean areFixedHotspotDataDownloaded = false;
    private volatile boolean areFixedHotspotDataLoading = false;
    private volatile boolean noDataInMemory = false;
    private volatile boolean errorObtained = false;
    
    
	/**
	 * 1000 * 60 * 5 = 300000 ms between movable refreshes.
	 */
	private static final int REFRESH_PERIOD = 1000 * 60 * 5; // 5 minutes

	
    /**
     * True from onServiceConnected until onServiceDisconnected or unbindServices. It guards the
     * uses of mNetworkService outside the connection callback.
     */
    private boolean mNetworkServiceBound = false;

    
    private final IBinder mBinder = new LocalDownloadBinder();

    /**
     * Handles the preference load submitted by retrieveFixedHotspotFromPrefOrNetwork. A non-null
     * list means stored data was found. A null list falls back to the server, but only when the
     * network service is bound and reports it can receive data.
     */
    private RequestTask.RequestTaskListener<List<AbePoiEntity>> mRetrieveFixedFromPrefListener = new RequestTask.RequestTaskListener<List<AbePoiEntity>>(){

		@Override
		public void onRequestStart() {
	        ABELog.d(TAG, "mRetrieveFixedFromPrefListener onRequestStart");
	        // Marking loading here stops retrieveFixedHotspotFromPrefOrNetwork from submitting a
	        // second load while this one runs.
	        areFixedHotspotDataLoading = true;
			for (OnDownloadListener listener : mListeners) {
				if (listener != null) {
					listener.onStartDownload();
				}
			}

		}

		@Override
		public void onRequestSuccess(List<AbePoiEntity> result) {
	        ABELog.d(TAG, "mRetrieveFixedFromPrefListener onRequestSuccess");
	        // Any non-null list, even an empty one, counts as fixed data loaded. Only null takes
	        // the fallback branch.
	        if(result != null){
		        ABELog.d(TAG, "mRetrieveFixedFromPrefListener onRequestSuccess result size" + result.size());
				areFixedHotspotDataDownloaded = true;
				areFixedHotspotDataLoading = false;
				noDataInMemory = false;
				errorObtained = false;
				for (OnDownloadListener listener : mListeners) {
					if (listener != null) {
						listener.onDownloadFixedcomplete();
					}
				}
	        }
	        else{
		        ABELog.d(TAG, "mRetrieveFixedFromPrefListener onRequestSuccess result NULL ie data not in pref");
				boolean isNetworkConnected = false;
	            // If the network service is not bound yet, the network counts as unavailable and
	            // the no-data branch runs.
	            if(mNetworkServiceBound){
	            	isNetworkConnected = mNetworkService.canReceiveData();
	            }
	            if(isNetworkConnected){
			        ABELog.d(TAG, "retrieve fixed Hotspot from network");
			        // startDownloadFixedHotspot returns false only when there is no credential or
			        // selected account. When it returns true, mFixedHotspotListener reports the
			        // outcome instead.
			        boolean res = startDownloadFixedHotspot();
			        if(!res){
				        ABELog.d(TAG, "no data available");
						areFixedHotspotDataDownloaded = false;
						areFixedHotspotDataLoading = false;
						// Leaving noDataInMemory true lets a later onNetworkConnected, with a
						// cached user, retry the fixed download.
						noDataInMemory = true;
						errorObtained = true;
						for (OnDownloadListener listener : mListeners) {
							if (listener != null) {
								listener.onNoDataAvailable();
							}
						}
			        }
	            }
	            else{
			        ABELog.d(TAG, "no data available");
					areFixedHotspotDataDownloaded = false;
					areFixedHotspotDataLoading = false;
					noDataInMemory = true;
					errorObtained = true;
					for (OnDownloadListener listener : mListeners) {
						if (listener != null) {
							listener.onNoDataAvailable();
						}
					}
	            }

	        
	        }
			
		}

		@Override
		public void onRequestFailed(Exception e) {
			// Failures and cancellations of the preference load are both reported as download
			// errors, and both leave noDataInMemory set.
			areFixedHotspotDataDownloaded = false;
			areFixedHotspotDataLoading = false;
			noDataInMemory = true;
			errorObtained = true;
			for (OnDownloadListener listener : mListeners) {
				if (listener != null) {
					listener.onErrorWhiledownloading();
				}
			}

		}

		@Override
		public void onRequestCancelled(Exception e) {
	        ABELog.d(TAG, "mRetrieveFixedFromPrefListener onRequestCancelled");
			areFixedHotspotDataDownloaded = false;
			areFixedHotspotDataLoading = false;
			noDataInMemory = true;
			errorObtained = true;
			for (OnDownloadListener listener : mListeners) {
				if (listener != null) {
					listener.onErrorWhiledownloading();
				}
			}

		}
    	
    };
    
	/**
	 * Holds the callers subscribed through addGetUserListener. mListenerGetUser forwards every
	 * user request event to each of them.
	 */
	private List<RequestTask.RequestTaskListener<UserEntity>> mGetUserListener = new CopyOnWriteArrayList<RequestTask.RequestTaskListener<UserEntity>>();
    
    /**
     * The single listener passed to every GetUserRequest. It fans each event out to
     * mGetUserListener.
     */
    private RequestTask.RequestTaskListener<UserEntity> mListenerGetUser = new RequestTask.RequestTaskListener<UserEntity>(){

		@Override
		public void onRequestSuccess(UserEntity result) {
			ABELog.d(TAG, "onRequestSuccess startDownloadUser, result : " + result);
			// The user is cached before forwarding, so forwarded listeners can read it. Later
			// startDownloadUser or createUser calls also see it and skip their request.
			CreditManager.getInstance().setUser(result);
			for(RequestTask.RequestTaskListener<UserEntity> listener : mGetUserListener){
				listener.onRequestSuccess(result);
			}

		}

		@Override
		public void onRequestCancelled(Exception e) {
			for(RequestTask.RequestTaskListener<UserEntity> listener : mGetUserListener){
				listener.onRequestCancelled(e);
			}

		}

		@Override
		public void onRequestFailed(Exception e) {
			ABELog.d(TAG, "onRequestFailed");
			for(RequestTask.RequestTaskListener<UserEntity> listener : mGetUserListener){
				listener.onRequestFailed(e);
			}

		}

		@Override
		public void onRequestStart() {
			ABELog.d(TAG, "onRequestStart startDownloadUser");
			for(RequestTask.RequestTaskListener<UserEntity> listener : mGetUserListener){
				listener.onRequestStart();
			}

		}};
    
    /**
     * Used by writeJsonStream to serialise the point lists.
     */
    private Gson gsonUtil = new Gson();
		
	/**
	 * Receives the server download started by startDownloadFixedHotspot. It hands the list to
	 * HotspotFixed, then updates the flags and notifies listeners.
	 */
	private RequestTask.RequestTaskListener<List<AbePoiEntity>> mFixedHotspotListener = 
			new RequestTask.RequestTaskListener<List<AbePoiEntity>>() {

        @Override
        public void onRequestSuccess(List<AbePoiEntity> result) {
            ABELog.d(TAG, "mFixedHotspotListener onRequestSuccess result size : " + (result != null ? result.size() : -1));
            // HotspotFixed receives the list, even a null one, before any listener is told.
            // Listeners can therefore read the new data inside onDownloadFixedcomplete.
            HotspotFixed.getInstance().onSuccess(getApplicationContext(),result);
            
            ABELog.d(TAG, "mFixedHotspotListener onHotspotsObtained call listener size : " + mListeners.size());
            areFixedHotspotDataLoading = false;
            areFixedHotspotDataDownloaded = true;
            noDataInMemory = false;
            errorObtained = false;
			for (OnDownloadListener listener : mListeners) {
				if (listener != null) {
					listener.onDownloadFixedcomplete();
				}
			}
        	
        }

        @Override
        public void onRequestFailed(Exception e) {
            ABELog.e(TAG, "mFixedHotspotListener onRequestFailed exception");
            e.printStackTrace();
            areFixedHotspotDataLoading = false;
            areFixedHotspotDataDownloaded = false;
            // With no fixed list in memory, onNetworkConnected downloads it again.
            noDataInMemory = HotspotFixed.getInstance().getHotspotCollection() == null;
            errorObtained = true;
			for (OnDownloadListener listener : mListeners) {
				if (listener != null) {
					listener.onErrorWhiledownloading();
				}
			}

        }

        @Override
        public void onRequestCancelled(Exception e) {
            ABELog.e(TAG, "mFixedHotspotListener onRequestCancelled exception = " + e.getStackTrace());

        }

        @Override
        public void onRequestStart() {
            ABELog.d(TAG, "mFixedHotspotListener onRequestStart listeners = " + mListeners.size());
            // Matches the flags startDownloadFixedHotspot sets before submit. noDataInMemory is
            // left unchanged until the outcome is known.
            areFixedHotspotDataLoading = true;
            areFixedHotspotDataDownloaded = false;
            errorObtained = false;
			for (OnDownloadListener listener : mListeners) {
				listener.onStartDownload();
			}

        }
    };

    /**
     * Receives each periodic MovableHotspotRequest and passes successful results to
     * HotspotTransient. It touches none of the four flags, so fixed-list state is independent of
     * the movable refresh.
     */
    private RequestTask.RequestTaskListener<List<AbePoiEntity>> mMovableHotspotListener = new RequestTask.RequestTaskListener<List<AbePoiEntity>>() {

        @Override
        public void onRequestSuccess(List<AbePoiEntity> result) {
            ABELog.d(TAG, "mMovableHotspotListener onRequestSuccess result :" + result + ", mListeners.size : " + mListeners.size());
            HotspotTransient.getInstance().onSuccess(getApplicationContext(),result);
            
			for (OnDownloadListener listener : mListeners) {
				if (listener != null) {
					listener.onDownloadMovablecomplete();
				}
			}
        }

        @Override
        public void onRequestFailed(Exception e) {
            ABELog.e(TAG, "mMovableHotspotListener onRequestFailed exception = " + e.getStackTrace().toString());
            e.printStackTrace();
			// A movable failure uses the same onErrorWhiledownloading callback as fixed failures,
			// so the call alone does not tell listeners which load failed. The timer still posts
			// the next attempt.
			for (OnDownloadListener listener : mListeners) {
				if (listener != null) {
					listener.onErrorWhiledownloading();
				}
			}

        }

        @Override
        public void onRequestCancelled(Exception e) {
            ABELog.e(TAG, "mMovableHotspotListener onRequestCancelled exception = " + e.getStackTrace());
        }

        @Override
        public void onRequestStart() {
            ABELog.d(TAG, "mMovableHotspotListener onRequestStart");
			for (OnDownloadListener listener : mListeners) {
				listener.onStartDownload();
			}

        }
    };

    /**
     * Connection to NetworkStateService, opened by bindServices.
     */
    private ServiceConnection mNetworkConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
        	NetworkStateService.LocalBinder binder = (NetworkStateService.LocalBinder) service;
            mNetworkService = binder.getService();
            mNetworkServiceBound = true;
            // Registering before the first data check ensures later network changes reach
            // onNetworkConnected.
            mNetworkService.registerNetworkStateReceiverListener(DownloadService.this);
            boolean isNetworkConnected = mNetworkService.canReceiveData();
            ABELog.d(TAG, "onServiceConnected : mNetworkService ");
            // The movable timer starts here only if data is available now. Otherwise
            // onNetworkConnected starts it once the network comes up and a user is cached.
            if(isNetworkConnected){
                startDownloadMovableHotspot();
            }
            // Runs whether or not the network is up, because the copy stored in preferences may
            // still be usable.
            retrieveFixedHotspotFromPrefOrNetwork();

        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here, so unbindServices later skips unregistering and
            // unbinding.
            mNetworkServiceBound = false;

        }
    };

    @Override
    public void onCreate() {
        ABELog.d(TAG, "onCreate");
        // A cached pool creates threads as needed and reuses idle ones, so concurrent requests do
        // not queue behind each other.
        mExecutorService = Executors.newCachedThreadPool();
        bindServices();
    }

    @Override
    public void onDestroy() {
        ABELog.d(TAG, "onDestroy");
        // Removes the pending periodic refresh. The handler is static, so the post would otherwise
        // outlive this instance.
        mHandler.removeCallbacks(mDownloadMovableRunnable);
        unbindServices();
    }

    /**
     * Returned from onBind. getService gives callers in the same process the service object
     * itself.
     */
    public class LocalDownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean onUnbind(Intent intent) {
        ABELog.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }
    
    /**
     * Returns false without submitting when there is no credential or selected account, so
     * mRetrieveFixedFromPrefListener can report no data. When it returns true, the outcome arrives
     * later through mFixedHotspotListener.
     */
    public boolean startDownloadFixedHotspot() {
        ABELog.d(TAG, "startDownloadFixedHotspot");
        boolean res = true;
		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		ABELog.d(TAG, "startDownloadFixedHotspot credential = " + credential);
		if (credential != null && credential.getSelectedAccountName() != null) {
			ABELog.d(TAG, "startDownloadFixedHotspot has credential and account name");		
			areFixedHotspotDataDownloaded = false;
			// Set before submit, so a retrieveFixedHotspotFromPrefOrNetwork call made while the
			// request is queued sees loading and does nothing.
			areFixedHotspotDataLoading = true;
			errorObtained = false;
			FixedHotspotRequest request = new FixedHotspotRequest(mFixedHotspotListener);
			submit(request);
		}
		else{
			ABELog.d(TAG, "startDownloadFixedHotspot NO credential");
			res = false;
		}
		return res;
    }

	/**
	 * Does nothing when the fixed list is already downloaded or a load is under way. Calls from
	 * clients and from onServiceConnected therefore start at most one load at a time.
	 */
	public void retrieveFixedHotspotFromPrefOrNetwork(){
		ABELog.d(TAG, "retrieveFixedHotspotFromPrefOrNetwork areFixedHotspotDataLoading = " + areFixedHotspotDataLoading);
		if(!areFixedHotspotDataDownloaded){
			areFixedHotspotDataDownloaded = false;
			if(!areFixedHotspotDataLoading){
				RetrieveFixedHotspotFromPref request = new RetrieveFixedHotspotFromPref(mRetrieveFixedFromPrefListener, getApplicationContext());
				submit(request);
			} 
		}
	}
	
	/**
	 * Like the request methods below, returns silently when no credential or selected account
	 * exists. In that case the listener receives no callback at all.
	 */
	public void startDownloadUserAddedPoi(
			RequestTask.RequestTaskListener<List<AbePoiEntity>> listener) {
		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		if (credential != null && credential.getSelectedAccountName() != null) {
	        ABELog.d(TAG, "startDownloadUserAddedPoi");
	        GetUserPoiAddedRequest request = new GetUserPoiAddedRequest(listener);
	        submit(request);
		}
	}

    public void startDownloadUser() {
		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		// Skips the request when CreditManager already holds a user, so repeated network
		// reconnections do not refetch it.
		if (credential != null && credential.getSelectedAccountName() != null && CreditManager.getInstance().getUser() == null) {
			ABELog.d(TAG, "startDownloadUser");
			GetUserRequest request = new GetUserRequest(mListenerGetUser);
			submit(request);
		}

    }

    public void addGetUserListener(RequestTask.RequestTaskListener<UserEntity> listener){
    	// contains compares with equals, so adding the same listener twice keeps a single entry.
    	if(!mGetUserListener.contains(listener)){
    		mGetUserListener.add(listener);
    	}
    }
    
    public void removeGetUserListener(RequestTask.RequestTaskListener<UserEntity> listener){
    	mGetUserListener.remove(listener);
    }
    
	public void startDownloadProposedPoi(RequestTask.RequestTaskListener<List<AbePoiEntity>> listener) {

		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		if (credential != null && credential.getSelectedAccountName() != null) {
	        ABELog.d(TAG, "startDownloadProposedPoi");
	        GetAllProposedPoiRequest request = new GetAllProposedPoiRequest(listener);
	        submit(request);
		}
	}
	
	/**
	 * These two methods classify the int from AbePoiEntity.getType. A type in neither set, for
	 * example 3, leaves the list to modify null, so the local edit is skipped.
	 */
	private static boolean isFixedPoi(int type){
		boolean res = (type == 1 
				|| type == 4 
				|| type == 6);
		return res;
	}

	private static boolean isTemporaryPoi(int type){
		boolean res = (type == 0 
				|| type == 2 
				|| type == 5);
		return res;
	}

	
	/**
	 * Applies the edit locally on a background AsyncTask and sends entity4Update to the server at
	 * the same time. The two run independently, so a failure reported to listener does not undo
	 * the local change.
	 */
	public void updatePoi(
			final POIEntity4Update entity4Update, 
			final AbePoiEntity entityToUpdate,
			RequestTask.RequestTaskListener<Void> listener) {
		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		if (credential != null && credential.getSelectedAccountName() != null) {
	        ABELog.d(TAG, "updatePoi");
	        Collection<AbePoiEntity> listToModify = null;
	        // The type of entityToUpdate, not of the stored entry, decides which list is searched.
	        final int type = entityToUpdate.getType();
	        if(isFixedPoi(type)){
				listToModify = HotspotFixed.getInstance().getHotspotCollection();
			}
			else if(isTemporaryPoi(type)){
				listToModify = HotspotTransient.getInstance().getHotspotCollection();
			}
	        AsyncTask<Collection<AbePoiEntity>, Void, Void> task = new AsyncTask<Collection<AbePoiEntity>, Void, Void>() {

				@Override
				protected Void doInBackground(Collection<AbePoiEntity>... params) {
					 ABELog.d(TAG, "updatePoi doInBackground");
					 Collection<AbePoiEntity> listToModify = params[0];
					if(listToModify!= null){
						AbePoiEntity entityToModify = null;
						for(AbePoiEntity entity: listToModify){
							// Entries match by geohash, ignoring case. If none matches,
							// entityToUpdate is not added, but a fixed list is still written back
							// unchanged.
							if(entity.getGeohash().equalsIgnoreCase(entityToUpdate.getGeohash())){
								entityToModify = entity;
								break;
							}
						}
						if(entityToModify !=null){
							listToModify.remove(entityToModify);
							listToModify.add(entityToUpdate);
						}
						// Only the fixed list is written to preferences here. The movable list is
						// changed in memory only.
						if(isFixedPoi(type)){
							String res = saveListToGson(listToModify);
							if(res != null){
								setFixedHotspotDataInPrefs(res);
							}
						}
					}
					return null;
				}
				
			};
			// execute runs on AsyncTask's own executor, separate from mExecutorService. This local
			// edit and the server request may therefore finish in either order.
			task.execute(listToModify);
	        UpdatePoiRequest  request = new UpdatePoiRequest(listener, entity4Update);
	        submit(request);
		}
	}
	
	/**
	 * Adds the point locally before the server answers. When the request completes, the server's
	 * geohash is stored on the same object.
	 */
	public void startCreateNewPoi(final AbePoiEntity entityToAdd, 
			RequestTask.RequestTaskListener<ResultCreatePOI> listener) {
		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		if (credential != null && credential.getSelectedAccountName() != null) {
			Collection<AbePoiEntity> listToModify = null;
			final int type = entityToAdd.getType();
			ABELog.d(TAG, "startCreateNewPoi type =" + type);
			if(isFixedPoi(type)){
				listToModify = HotspotFixed.getInstance().getHotspotCollection();
			}
			else if(isTemporaryPoi(type)){
				listToModify = HotspotTransient.getInstance().getHotspotCollection();
			}
			// listToModify is null when the type is in neither set or the holder has no
			// collection. The server request is still submitted in that case.
			if(listToModify!= null){
				listToModify.add(entityToAdd);
				// Both values are set before the list is serialised, so the stored JSON carries
				// them.
				entityToAdd.setIsAlertAlreadyRepeat(true);
				entityToAdd.setCountTimesDepassed(11);
				if(isFixedPoi(type)){
					String res = saveListToGson(listToModify);
					if(res != null){
						setFixedHotspotDataInPrefs(res);
					}
				}
			}
			else{
				ABELog.d(TAG, "startCreateNewPoi listToModify IS NULL !!!");
			}
	        CreateNewPoiRequest request = new CreateNewPoiRequest(listener, entityToAdd) {
	        	@Override
	        	protected void onTaskCompleted(ResultCreatePOI result) {
	        		// The stored fixed list is written again once the server's geohash is known.
	        		entityToAdd.setGeohash(result.getGeohash());
	        		// type is final and captured here, so the same classification decides whether
	        		// this second write happens.
	        		if (isFixedPoi(type)) {
	        			String res = saveListToGson(HotspotFixed.getInstance().getHotspotCollection());
	        			if (res != null) {
	        				setFixedHotspotDataInPrefs(res);
	        			}
	        		}
	        		// super runs last, after the entity and the stored JSON have been updated.
	        		super.onTaskCompleted(result);
	        	}
	        };
	        submit(request);
		}

	}
	
	/**
	 * Serialises the list with the Collection<AbePoiEntity> type token and a two-space indent,
	 * through a UTF-8 writer into memory. For example, a two-entry list becomes an indented JSON
	 * array of two objects.
	 */
	public String writeJsonStream(Collection<AbePoiEntity> list) throws IOException {
	       ByteArrayOutputStream os = new ByteArrayOutputStream();
	       JsonWriter writer = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
	       writer.setIndent("  ");
	      
	       Type type = new TypeToken<Collection<AbePoiEntity>>(){}.getType();
	       gsonUtil.toJson(list, type, writer);

	       // close flushes buffered output into os. Reading the bytes before this line would miss
	       // it.
	       writer.close();
	       String result = new String(os.toByteArray(), "UTF-8");
	       return result;
	   }
	
	/**
	 * Returns null for a null list and the JSON text otherwise. If writeJsonStream throws, it
	 * returns an empty string, because s is set to "" before the try.
	 */
	private  String saveListToGson(Collection<AbePoiEntity> list){
		ABELog.d(TAG, "saveListToGson");
		String s = null;
		if(list != null){
			ABELog.d(TAG, "saveListToGson list size : " + list.size());
			s = "";
			try {
				s = this.writeJsonStream(list);
			} catch (IOException e) {

				e.printStackTrace();
				ABELog.d(TAG, e.toString());
			}
		}
		return s;
	}
	
	/**
	 * Sends a ProposePoiRequest for the geohash and leaves every local list untouched.
	 */
	public void stickPoi(final String geoHash, 
			RequestTask.RequestTaskListener<Void> listener){
		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		if (credential != null && credential.getSelectedAccountName() != null) {
	        ABELog.d(TAG, "poiPlus");
	        ProposePoiRequest request = new ProposePoiRequest(listener,geoHash);
	        submit(request);
		}

	}
	
	/**
	 * Submits the server removal first, with no listener, and then removes the point from memory
	 * on a background AsyncTask.
	 */
	public void deletePoi(final String geoHash ){
		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		if (credential != null && credential.getSelectedAccountName() != null) {
			ABELog.d(TAG, "deletePoi");
			RemovePoiRequest request = new RemovePoiRequest(null, geoHash);
			submit(request);
			// Both collections are read on the calling thread, so the task works on the lists
			// present at call time.
			final Collection<AbePoiEntity> fixedPoi = HotspotFixed.getInstance().getHotspotCollection();
			final Collection<AbePoiEntity> movablePoi = HotspotTransient.getInstance().getHotspotCollection();
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {


				@Override
				protected Void doInBackground(Void... params) {
					ABELog.d(TAG, "deletePoi doInBackground");
					boolean findPoiToModif = false;
					AbePoiEntity entityToModify = null;
					Collection<AbePoiEntity> listToModify = fixedPoi;
					if(listToModify!= null){
						for(AbePoiEntity entity: listToModify){
							if(entity.getGeohash().equalsIgnoreCase(geoHash)){
								entityToModify = entity;
								findPoiToModif = true;
								break;
							}
						}

					}
					// The movable list is searched only when the fixed list has no match. For
					// example, a geohash found only in the movable list is removed from memory and
					// the stored JSON stays unchanged.
					if(!findPoiToModif){
						listToModify = movablePoi;
						if(listToModify!= null){
							for(AbePoiEntity entity: listToModify){
								if(entity.getGeohash().equalsIgnoreCase(geoHash)){
									entityToModify = entity;
									break;
								}
							}

						}
					}
					if(entityToModify !=null){
						listToModify.remove(entityToModify);
					}
					// findPoiToModif is true only when the match came from the fixed list, so only
					// that list is ever written to preferences.
					if(listToModify!= null && findPoiToModif){
						String res = saveListToGson(listToModify);
						if(res != null){
							setFixedHotspotDataInPrefs(res);
						}
					}

					return null;
				}

			};
			task.execute();
        }
	}
	/**
	 * Uses the same credential check as the other request methods. The result list goes to the
	 * caller's listener.
	 */
	public void getAllProposedDeleteRequest(RequestTask.RequestTaskListener<List<AbePoiEntity>> listener){
		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		if (credential != null && credential.getSelectedAccountName() != null) {
			ABELog.d(TAG, "deletePoi");
			GetAllProposedDeleteRequest  request = new GetAllProposedDeleteRequest(listener);
			submit(request);
        }
	}
	
	/**
	 * poiPlus, poiMinus and reputationInc each send one request for the geohash with a null
	 * listener. No outcome is reported back to callers.
	 */
	public void poiPlus(final String geoHash ){
		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		if (credential != null && credential.getSelectedAccountName() != null) {
	        ABELog.d(TAG, "poiPlus");
	        PoiPlusRequest  request = new PoiPlusRequest(null,geoHash);
	        submit(request);
		}
	}

	public void poiMinus(final String geoHash ){
		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		if (credential != null && credential.getSelectedAccountName() != null) {
	        ABELog.d(TAG, "poiPlus");
	        PoiMinusRequest request = new PoiMinusRequest(null,geoHash);
	        submit(request);
		}
	}
	public void reputationInc(final String geoHash ){
		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		if (credential != null && credential.getSelectedAccountName() != null) {
	        ABELog.d(TAG, "poiPlus");
	        ReputationIncRequest request = new ReputationIncRequest(null,geoHash);
	        submit(request);
		}
	}

	/**
	 * The kilometre count is sent exactly as given. No range check is done here.
	 */
	public void userAddKm(final int kmToAdd ){
		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		if (credential != null && credential.getSelectedAccountName() != null) {
	        ABELog.d(TAG, "userAddKm kmToAdd : " + kmToAdd );
	        AddKmRequest request = new AddKmRequest(null,kmToAdd);
	        submit(request);		
		}
	}
	
	public void userAddCaillou(final Caillou caillou ){
		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		if (credential != null && credential.getSelectedAccountName() != null) {
	        ABELog.d(TAG, "userAddCaillou  : " );
	        AddCaillouRequest request = new AddCaillouRequest(null,caillou);
	        submit(request);	
		}
	}
	
	/**
	 * Like startDownloadUser, skips the request when CreditManager already caches a user.
	 */
	public void createUser(RequestTask.RequestTaskListener<Void> listener){
		
		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		if (credential != null && credential.getSelectedAccountName() != null && CreditManager.getInstance().getUser() == null) {			
			ABELog.d(TAG, "createUser");
			CreateUserRequest request = new CreateUserRequest(listener);
			submit(request);
		}

	}
	
	public void updateUserNickname(String nickName){
		GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
		if (credential != null && credential.getSelectedAccountName() != null) {
			ABELog.d(TAG, "updateUserNickname nickName : " + nickName);
			// The cached user gets the new nickname before the request is sent. Local reads see
			// the new name whatever the server call returns.
			if (CreditManager.getInstance().getUser() != null) {
				CreditManager.getInstance().getUser().setNickname(nickName);
			}
			UpdateUserNickname request = new UpdateUserNickname(null, nickName);
			submit(request);
		}

	}
	
    /**
     * A listener already present by equals is not added again, and the attempt is logged.
     */
    public void addOnDownloadListener(OnDownloadListener listener) {
    	
    	ABELog.e(TAG, "addOnDownloadListener listener = " + listener);
    	if(!mListeners.contains(listener)){
    		mListeners.add(listener);
            ABELog.d(TAG, "addOnDownloadListener size = " + mListeners.size() + ", listener = " +listener);
    	}
    	else{
        	ABELog.e(TAG, "addOnDownloadListener listener already added !!!");
    	}
    }

    public void removeOnDownloadListener(OnDownloadListener listener) {
        mListeners.remove(listener);
        ABELog.d(TAG, "removeOnDownloadListener size = " + mListeners.size() + ", listener = " + listener);
    }

    public boolean areFixedHotspotDataDownloaded() {
        ABELog.d(TAG, "areFixedHotspotDataDownloaded = " + areFixedHotspotDataDownloaded);
        return areFixedHotspotDataDownloaded;
    }

    /**
     * Reports only the fixed-list loading flag. The movable refresh sets no flag.
     */
    public boolean areHotspotDataLoading(){
        ABELog.d(TAG, "areHotspotDataLoading = " + areFixedHotspotDataLoading);
    	return areFixedHotspotDataLoading;
    }
    
    /**
     * True after the preference load fails, is cancelled or finds nothing without a server
     * fallback. It is also true after a server download failure while HotspotFixed holds no
     * collection.
     */
    public boolean noDataInMemory(){
        ABELog.d(TAG, "noDataInMemory = " + noDataInMemory);
    	return noDataInMemory;
    }
    
    public boolean isErrorObtained(){
    	return errorObtained;
    }
    
    /**
     * With a cached user, restarts the movable timer and retries the fixed download when
     * noDataInMemory is set. Without a cached user, it only requests the user, and the downloads
     * wait for a later connection event.
     */
    public void onNetworkConnected() {
        ABELog.d(TAG, "received onNetworkConnected");
        if(CreditManager.getInstance().getUser() != null){
        	 ABELog.d(TAG, "received onNetworkConnected user not null");
             startDownloadMovableHotspot();
        	 ABELog.d(TAG, "received onNetworkConnected noDataInMemory = " + noDataInMemory);
             if(noDataInMemory){
        		 startDownloadFixedHotspot();
             }
        }
        else{
       	 ABELog.d(TAG, "received onNetworkConnected user IS null");
        	startDownloadUser();
        }
    }

    public void onNetworkNotConnected() {
        ABELog.d(TAG, "received onNetworkNotConnected");

    }

    /**
     * Sends onDownloadMovablecomplete to every non-null listener without submitting any request.
     */
    public void addHotspot() {
        for (OnDownloadListener listener : mListeners) {
            if (listener != null) {
                listener.onDownloadMovablecomplete();
            }
        }
    }

    /**
     * The flag check turns a second call into a no-op.
     */
    private void unbindServices() {
        if (mNetworkServiceBound) {
            mNetworkService.unregisterNetworkStateReceiverListener(this);
            unbindService(mNetworkConnection);
            mNetworkServiceBound = false;
        }
    }

    /**
     * The returned Future is ignored by every caller in this class.
     */
    private <T> Future<?> submit(RequestTask<T> request) {
    	Log.d(TAG, "submit request task");
        return mExecutorService.submit(request);
    }

    private void bindServices() {
        ABELog.d(TAG, "bindServices");
        Intent netWorkServiceIntent = new Intent(getApplicationContext(),
        		NetworkStateService.class);
        // BIND_AUTO_CREATE creates NetworkStateService if it is not running. mNetworkConnection is
        // called back later, asynchronously.
        bindService(netWorkServiceIntent, mNetworkConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reuses one runnable: an existing one loses its pending post before the immediate post below.
     * Repeated calls therefore reset the schedule instead of stacking loops. For example, a call
     * two minutes into a wait downloads at once, and the next run comes 300000 ms later.
     */
    private void startDownloadMovableHotspot() {
        if (mDownloadMovableRunnable != null) {
            ABELog.d(TAG, "launchHotspotDownload removeCallbacks");
            mHandler.removeCallbacks(mDownloadMovableRunnable);
        } else {
            mDownloadMovableRunnable = new Runnable() {

                @Override
                public void run() {
					GoogleAccountCredential credential = CreditManager.getInstance().getAccountCredential();
					// The runnable reschedules itself even without a credential, so the loop keeps
					// checking each period until an account is selected.
					if (credential != null && credential.getSelectedAccountName() != null) {
						ABELog.d(TAG, "startDownloadMovableHotspot repeat loop");
						MovableHotspotRequest request = new MovableHotspotRequest(mMovableHotspotListener);
						submit(request);
					}
                    mHandler.postDelayed(this, REFRESH_PERIOD); // 5 minutes
                }
            };
        }
         mHandler.post(mDownloadMovableRunnable);
    }

    
    private void setFixedHotspotDataInPrefs(String gson){
    	ABELog.d(TAG, "setFixedHotspotDataInPrefs");
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	// commit() writes synchronously. It is called from the background tasks in updatePoi and
    	// deletePoi, and from startCreateNewPoi on the caller's thread and, once created, on the
    	// main thread.
    	preferences.edit().putString(DATA_JSON_FIXED_POI, gson).commit();
    }

    /**
     * Called from the listener fields above and from addHotspot. onStartDownload fires for both
     * fixed and movable loads, and onErrorWhiledownloading fires for failures of either.
     */
    public interface OnDownloadListener {

        public void onDownloadMovablecomplete();
        public void onDownloadFixedcomplete();
        public void onErrorWhiledownloading();
        public void onNoDataAvailable();
        public void onStartDownload();
      
    }
}
