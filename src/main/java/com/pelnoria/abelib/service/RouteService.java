/*
 * Runs reverse and forward geocoding through one Address instance on a single background
 * HandlerThread, so lookups run one at a time in the order posted. Results leave by two paths.
 * getRoadName replies through a Messenger taken from the binding intent. getRoadAndCityName and
 * getGeoCoding call the listeners in a static list.
 */
package com.pelnoria.abelib.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jalvanex.abelib.business.address.Address;
import com.jalvanex.abelib.util.ABELog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

public class RouteService extends Service {


    private static final String TAG = RouteService.class.getCanonicalName();
    public static final String ROUTE_NAME_BUNDLE_KEY = "route_name_key";
    public static final String CITY_NAME_BUNDLE_KEY = "city_name_key";

    public static final String USER_QUERY_RESULT_KEY = "query_result_key";

    private Address mAdress;

    public interface RouteServiceListener {
        void onObtainedGeocoding(ArrayList<Address.GeoCoding> results);
        void onObtainedRoadAndCityName(String routeName, String cityName);
    }

    private Handler mServiceHandler;
    /**
     * Static, so the listeners are shared by every instance and stay after a service is destroyed
     * until removed. The copy-on-write list lets a lookup iterate a snapshot while other threads
     * add or remove listeners.
     */
    private static final List<RouteServiceListener> mlisteners = new CopyOnWriteArrayList<RouteServiceListener>();

    public class RoadServiceBinder extends Binder {
        public RouteService getService() {
            return RouteService.this;
        }
    }

    private final IBinder mBinder = new RoadServiceBinder();

    public void addListener(RouteServiceListener listener) {
        mlisteners.add(listener);
    }

    public void removeListener(RouteServiceListener listener) {
        mlisteners.remove(listener);
    }



    @Override
    public IBinder onBind(Intent intent) {
        ABELog.d(TAG, "onBind");
        // Takes the reply Messenger from this bind's intent. Without one, getRoadName still runs
        // its lookup but sends nothing.
        createOutMessengers(intent);
        return mBinder;
    }

    @Override
    public void onCreate() {
        ABELog.d(TAG,"###### onCreate service #####");
        mAdress = new Address();
        // The thread is not kept in a field. onDestroy clears queued tasks and quits its looper.
        HandlerThread roadServiceThread = new HandlerThread("RouteService");
        roadServiceThread.start();
        mServiceHandler = new Handler(roadServiceThread.getLooper());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        ABELog.d(TAG,"###### onDestroy service #####");
        mServiceHandler.removeCallbacksAndMessages(null);
        // Removing queued runnables first drops pending lookups, and quit ends the looper after
        // any running lookup finishes. Lookups posted after this are discarded by the handler.
        mServiceHandler.getLooper().quit();
        super.onDestroy();
    }

    public void getRoadName(final Double latitude, final Double longitude) {
        mServiceHandler.post(new Runnable() {
            public void run() {
                ABELog.d(TAG, "try to getRoadName.....");
                Address.RoadAndCity roadAndCity = null;
                try {

                    // Only IOException and JSONException are caught. Either one leaves roadAndCity
                    // null, and a reply is still sent, carrying an empty bundle.
                    roadAndCity = mAdress.getRoadAndCity(latitude, longitude);
                    ABELog.d(TAG, "obtained roadAndCity");

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sendMessageBackToActivityForRoadName(roadAndCity);
            }
        });
    }

    public void getRoadAndCityName(final Double latitude, final Double longitude) {
        mServiceHandler.post(new Runnable() {
            public void run() {
                Address.RoadAndCity roadAndCity = null;
                try {

                    roadAndCity = mAdress.getRoadAndCity(latitude, longitude);
                    ABELog.d(TAG, "obtained roadAndCity in service");

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Listeners hear about a road and city only when the lookup succeeds. A failed
                // lookup notifies nobody.
                if ((mlisteners != null) && (roadAndCity != null)) {
                    for (RouteServiceListener listener : mlisteners) {
                        listener.onObtainedRoadAndCityName(roadAndCity.mRoad, roadAndCity.mCity);
                    }
                }
            }
        });
    }

    public void getGeoCoding(final String query) {
        mServiceHandler.post(new Runnable() {
            public void run() {
                ArrayList<Address.GeoCoding> result = null;
                try {

                    result = mAdress.getAddress(query);
                    ABELog.d(TAG, "obtained geocoding result");

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Listeners are called even when the lookup failed, and they then receive null
                // instead of a list.
                for (RouteServiceListener listener : mlisteners) {
                    listener.onObtainedGeocoding(result);
                }

            }
        });
    }

    private Messenger mOutMessenger;

    public static final String MESSENGER_KEY = "messenger_key";

    private void createOutMessengers(Intent data) {
        if (data != null) {
            Bundle extras = data.getExtras();
            ABELog.d(TAG, "createOutMessenger");
            if (extras != null) {
                // If the extras lack MESSENGER_KEY, this sets the messenger to null. With no
                // extras at all, the previous messenger is kept.
                mOutMessenger = (Messenger) extras.get(MESSENGER_KEY);
                ABELog.d(TAG, "createOutMessenger extras NOT null");
            } else {
                ABELog.d(TAG, "createOutMessenger extras NULL");
            }
        }
    }

    private Bundle mLastBundleData;

    private void sendMessageBackToActivityForRoadName(Address.RoadAndCity roadAndCity) {
        ABELog.d(TAG, "sendMessageBackToActivityForRoadName roadAndCity = " + roadAndCity);

        // One Bundle is reused for every reply, and each message carries a copy of it. Clearing it
        // stops an earlier road or city from reaching a failed lookup's reply.
        if(mLastBundleData==null) {
            mLastBundleData = new Bundle();
        } else {
            mLastBundleData.clear();
        }

        Bundle bundle = mLastBundleData;
        if (roadAndCity != null)
        {
            bundle.putString(ROUTE_NAME_BUNDLE_KEY, roadAndCity.mRoad);
            bundle.putString(CITY_NAME_BUNDLE_KEY, roadAndCity.mCity);

        }
        sendMessageBackToActivity(bundle);
    }

    private void sendMessageBackToActivity(Bundle data) {
        ABELog.d(TAG, "sendMessageBackToActivity bundle data =" + data);
        if (data != null) {
            Message msg = Message.obtain();
            msg.setData(new Bundle(data));
            // Every reply carries arg1 101 and a copy of the data. The copy is needed because the
            // source bundle is cleared and refilled for the next reply.
            msg.arg1 = 101;
            try {
                // With no messenger, the message is not sent. A RemoteException from the receiving
                // side is printed and that reply is lost.
                if (mOutMessenger != null) {
                    ABELog.d(TAG, "sendMessageBackToActivity send message");
                    mOutMessenger.send(msg);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


}
