/*
 * Runs as a sticky Android service that binds to the download, audio, location and route services
 * and turns each location fix into a danger check against the nearest known hotspot. Location
 * fixes, road-name replies, download completion and client start intents are all posted to one
 * private HandlerThread, so updateUILocation, the road-name state and the messenger list change on
 * that thread only. Each fix adds to travelled distance, derives a heading and merges fixed and
 * transient hotspots. It then picks the nearest hotspot and decides danger by road name, a 500 m
 * range and an optional direction rule. It notifies, speaks and beeps, and sends a Bundle copy to
 * every registered Messenger. A separate static handler speaks the user's speed at an interval
 * read from preferences.
 */
package com.pelnoria.abelib.service;

import abe.android.entity.AbePoiEntity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.jalvanex.abelib.R;
import com.jalvanex.abelib.business.Hotspot;
import com.jalvanex.abelib.business.HotspotFixed;
import com.jalvanex.abelib.business.HotspotTransient;
import com.jalvanex.abelib.business.address.Address;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.DirectionRule;
import com.jalvanex.abelib.util.PoiEntityUtils;
import com.appspot.eileiquio.abe.model.Caillou;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service which is doing most of the work in the background.
 * Interface with other services for doing it : Download : DownloadService, TTS : AudioService, Location : LocationService, Road name : RouteService.
 * Notifications are triggered by this class.
 * Each time the location is changed for the user, we check if there is a nearby hotspot and we tell the user.
 * If the user has already encounter the hotspot we don't tell him.
 * AbeService sends the current state (speed, hotspot, danger,...) to the registered messengers on each update.
 *
 */
public class AbeService extends Service {

    /**
     * Log tag passed to every ABELog call in this class.
     */
    private static final String TAG = AbeService.class.getCanonicalName();
    /**
     * Extra key under which a start intent carries the client Messenger to register in
     * createOutMessenger.
     */
    public static final String MESSENGER = "messenger";
    /**
     * Speed in km/h, computed from the fix's metres-per-second speed times 3.6.
     */
    public static final String KEY_SPEED = "speed";
    public static final String KEY_HOTSPOT = "hotspot";
    /**
     * Distance in metres from the user to the nearest hotspot, as returned by Location.distanceTo.
     */
    public static final String KEY_DISTANCE_FROM_DANGER = "distanceFromDanger";
    public static final String KEY_IS_THERE_A_DANGER = "is_there_a_danger";
    public static final String KEY_LAST_LOCATION = "last_location";
    public static final String KEY_CURRENT_ROAD_NAME = "road_name";
    public static final String KEY_ROTATION = "key_rotation";
    /**
     * Despite its name, this key carries the DirectionRule.computeDirection result, not the
     * road-name match.
     */
    public static final String KEY_DANGER_ON_MY_ROAD = "key_is_on_my_road";
    /**
     * Extra holding a fully qualified activity class name, resolved with Class.forName to build
     * the notification's tap and stop intents.
     */
    public static final String TAG_INTENT_NAME = "tag_intent_name";
    /**
     * Boolean extra set to true on the intent behind the notification's stop action.
     */
    public static final String TAG_STOP_ABE_INTENT = "tag_stop_abe_intent";
    /**
     * Extra key that makes onStartCommand unregister the given Messenger instead of registering a
     * new client and starting the foreground notification.
     */
    public static final String KEY_REMOVE_MESSENGER = "key_remove_messenger";

    /**
     * Converts the speech-frequency preference from minutes to milliseconds, for example "2" gives
     * 120000.
     */
    private static final int ONE_MIN_IN_MS = 60000;

    /**
     * Range in metres: only a nearest hotspot strictly closer than this can raise a danger.
     */
    private static final int DISTANCE_MAX_FROM_DANGER = 500;

    /**
     * Heading in degrees, bearing minus 90 and wrapped into 0 to 360; static, so it is shared by
     * every instance and survives between updates.
     */
    private static float mRotation = 0f;

    /**
     * One id is used both for the foreground notification and for the hotspot alert, so an alert
     * replaces the foreground content and removeMovableNotification cancels that same id.
     */
    public static final int NOTIFICATION_ID_FIXED = 2;

    /**
     * Schedules mSpeedRunnable; removeCallbacks before each reschedule keeps a single pending
     * speed announcement.
     */
    private static final Handler mUserSpeedHandler = new Handler();


    /* Variable to store the current road name */
    private static String mCurrentRouteName = "";
    /* Hotspots currently considered (fixed and transient) */
    static final CopyOnWriteArrayList<AbePoiEntity> mHotspotList = new CopyOnWriteArrayList<AbePoiEntity>();

    /**
     * Metres travelled since the last kilometre report to DownloadService; reset to 0 once it
     * reaches 10000.
     */
    private float mMetresDoneToAddKm = 0f;
    /**
     * Metres travelled since the last Caillou was sent; reset to 0 once it reaches 1000.
     */
    private float mMetresDoneToAddCaillou = 0f;
    /**
     * Client Messengers that receive state Bundles; added and removed only from tasks run on
     * mServiceHandler.
     */
    private List<Messenger> mOutMessengers = new ArrayList<Messenger>();
    private NotificationManager mNotificationManager;
    private LocationService mLocationService;
    private AudioService mAudioService;
    private RouteService mRoadService;
    private DownloadService mServiceDownloadService;

    /**
     * Previous fix, used as the start point for distance and bearing, then replaced by the new fix
     * in updateUILocation.
     */
    private Location mCurrentLocation;
    /**
     * The four bound flags guard every call into the matching service; they turn true in
     * onServiceConnected and false on disconnect or in unbindAll.
     */
    private boolean mBoundDownloadService = false;
    private boolean mBoundLocationService = false;
    private boolean mBoundAudioService = false;
    private boolean mBoundRoadService = false;
    private SharedPreferences mPreferences;

    /** Each time a user changes a parameter relative to "frequency of sound user speed", we update the handler */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        // Re-reads the speed speech interval only when its own key changed; the value must be a
        // decimal string or Long.parseLong throws.
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                String key) {
            final String frequencySpinnerKey = getString(R.string.pref_speed_speech_key);
            if (key.equalsIgnoreCase(frequencySpinnerKey)) {
                String freqSpeedToSpeech = mPreferences.getString(frequencySpinnerKey, getString(R.string.pref_speed_speech_value4));
                // Example: a stored "5" gives 5 * 60000 = 300000 ms between announcements.
                long freq =  Long.parseLong(freqSpeedToSpeech) * ONE_MIN_IN_MS;
                // A new value of 0 leaves the pending callback in place; the runnable then reads 0
                // on its next run and stops rescheduling.
                if (freq != 0) {
                    // Removing first cancels the old schedule so the new interval counts from now
                    // instead of stacking a second loop.
                    mUserSpeedHandler.removeCallbacks(mSpeedRunnable);
                    mUserSpeedHandler.postDelayed(mSpeedRunnable, freq);
                }
            }
        }
    };

    /**
     * True once the alert has been cleared, so removeMovableNotification runs only once per danger
     * episode instead of on every fix.
     */
    private boolean isThereNoMoreDanger = false;
    /**
     * Last speed in km/h computed in sendMessageBackToActivity; mSpeedRunnable speaks this value.
     */
    private int mUserSpeed = 0;
    /**
     * Time of the last road-name request; starting at creation time delays the first request by at
     * least 5 seconds.
     */
    private long mLastRouteUpdate = System.currentTimeMillis();
    /**
     * Number of consecutive identical road-name replies; a name is adopted at 1, that is on its
     * second identical reply in a row.
     */
    private static  int sRoadHysteresis = 0;


    /** Messenger used to receive the road name */
    private Messenger mRouteServiceMessenger;
    /**
     * Activity class name taken from the last start intent; both notification builders resolve it
     * with Class.forName.
     */
    private String mNotificationActivityReturnName = "";
    /**
     * Last road name received, compared case-insensitively against the next reply for the
     * hysteresis count.
     */
    private String previousReceiveRoadName = "";
    private HandlerThread mHandlerThread;
    private Handler mServiceHandler;
    /**
     * Last state Bundle sent; cleared and refilled on each update and re-sent to each newly
     * registered client.
     */
    private Bundle mLastBundleData;

    /**
     * Receives RouteService replies on the thread that created the service, then reposts the work
     * so road-name state changes on the same thread as location updates.
     */
    private final Handler mRouteServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Bundle is read before posting so the Runnable works on this reply's data.
            final Bundle data = msg.getData();
            mServiceHandler.post(new Runnable() {
                public void run() {
                    if (data != null) {
                        String receiveRoadName = data.getString(RouteService.ROUTE_NAME_BUNDLE_KEY);
                        ABELog.d(TAG, "receive route name in handler name = "
                                + receiveRoadName);
                        // A null name becomes "" so the comparison below works and repeated
                        // missing names count as identical.
                        if (receiveRoadName == null) {
                            receiveRoadName = "";
                        }
                        // Trace from the initial "": replies "A", "A" give counts 0 then 1, so "A"
                        // is adopted on the second; "A", "B" resets to 0 and nothing changes.
                        if (previousReceiveRoadName.equalsIgnoreCase(receiveRoadName)) {
                            sRoadHysteresis++;
                        } else {
                            sRoadHysteresis = 0;
                        }
                        previousReceiveRoadName = receiveRoadName;
                        if (sRoadHysteresis >= 1) {
                            mCurrentRouteName = previousReceiveRoadName;
                            ABELog.d(TAG, "receive route name in handler sRoadHysteresis >= 1 set current road name =" + mCurrentRouteName);
                            // Re-evaluates with the same fix so a new road name takes effect at
                            // once; the distance added is 0 and a bearing of 0 keeps the previous
                            // heading.
                            updateUILocation(mCurrentLocation);
                        }
                    }
                }
            });
        }
    };
    /**
     * Speaks the current speed if audio is bound, then reschedules itself with the interval read
     * afresh from preferences.
     */
    private Runnable mSpeedRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBoundAudioService) {
                mAudioService.speakUserSpeed(mUserSpeed);
            }
            // Read on every run so a changed preference applies from the next announcement.
            String freqSpeedToSpeech = mPreferences.getString(getString(R.string.pref_speed_speech_key), getString(R.string.pref_speed_speech_value4));
            long freq = Long.parseLong(freqSpeedToSpeech) * ONE_MIN_IN_MS;
            ABELog.d(TAG, "TTS speed freq = " + freq);
            if (freq != 0) {
                mUserSpeedHandler.postDelayed(mSpeedRunnable, freq);
            } else {
                // An interval of 0 ends the loop; only the preference listener or onCreate can
                // start it again.
                mUserSpeedHandler.removeCallbacks(mSpeedRunnable);
            }

        }
    };
    /**
     * {@link LocationService.CustomLocationListener} used to listen the location of the user.
     */
    private final LocationService.CustomLocationListener mLocationListener = new LocationService.CustomLocationListener() {

        // Called by LocationService and directly from onServiceConnected; the work is posted so it
        // runs on the service thread.
        @Override
        public void onLocationChanged(final Location location) {
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    ABELog.d(TAG, "onLocationChanged location : " + String.valueOf(location));
                    // Null fixes, such as a missing last location at connect time, are dropped
                    // with no update to clients.
                    if (location != null) {
                        Double latitude = location.getLatitude();
                        Double longitude = location.getLongitude();

                        // The road-name request goes first; its reply arrives later and triggers
                        // its own re-evaluation.
                        updateRoute(latitude, longitude);
                        updateUILocation(location);
                    }
                }
            });
        }
    };

    /**
     * Only completion of the fixed-hotspot download has an effect here; the other callbacks do
     * nothing.
     */
    private DownloadService.OnDownloadListener mDownloadListener = new DownloadService.OnDownloadListener() {

        @Override
        public void onStartDownload() {

        }

        @Override
        public void onErrorWhiledownloading() {
        }

        @Override
        public void onNoDataAvailable() {
        }

        @Override
        public void onDownloadFixedcomplete() {
            ABELog.d(TAG, "onDownloadFixedcomplete");
            // Re-runs the check with the current fix now that fixed hotspots may be available.
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateUILocation(mCurrentLocation);
                }
            });
        }

        @Override
        public void onDownloadMovablecomplete() {

        }
    };

    private ServiceConnection mConnectionDownloadService = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {

            ABELog.d(TAG, " mConnectionDownloadService");
            // Because I have bound to an explicit
            // service that is running in my own process space,
            // so I can cast its IBinder to a concrete class and directly access it.
            DownloadService.LocalDownloadBinder binder = (DownloadService.LocalDownloadBinder) service;
            mServiceDownloadService = binder.getService();
            // The listener is registered before the bound flag is set, so unbindAll can remove it
            // whenever the flag is true.
            mServiceDownloadService.addOnDownloadListener(mDownloadListener);
            mBoundDownloadService = true;

        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName name) {
            ABELog.d(TAG, "downloadService onServiceDisconnected");
            // Only the flag is cleared here; the listener registration is left untouched.
            mBoundDownloadService = false;
        }
    };

    /** Connection used for the service which is observing the location */
    private ServiceConnection mConnectionLocationService = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Because I have bound to an explicit
            // service that is running in my own process space,
            // so I can cast its IBinder to a concrete class and directly access it.
            LocationService.LocationServiceBinder binder = (LocationService.LocationServiceBinder) service;
            mLocationService = binder.getService();
            mLocationService.addLocationListener(mLocationListener);
            mBoundLocationService = true;

            Location lastLocation = mLocationService.getLastLocation();
            ABELog.e(TAG, "mConnectionLocationService onServiceConnected location : " + lastLocation);
            // Feeds the last known fix straight in so clients get state without waiting for the
            // next location change.
            mLocationListener.onLocationChanged(lastLocation);
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName name) {
            mBoundLocationService = false;
        }
    };

    /** Connection used for the service which is doing TTS */
    private ServiceConnection mConnectionAudioService = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Because I have bound to an explicit
            // service that is running in my own process space,
            // so I can cast its IBinder to a concrete class and directly access it.
            AudioService.AudioServiceBinder binder = (AudioService.AudioServiceBinder) service;
            mAudioService = binder.getService();
            mBoundAudioService = true;
            ABELog.d(TAG, "on AudioService connected");
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName name) {
            mBoundAudioService = false;
        }
    };

    /** Service used to get the route */
    private ServiceConnection mConnectionRoadService = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Because I have bound to an explicit
            // service that is running in my own process space,
            // so I can cast its IBinder to a concrete class and directly access it.
            RouteService.RoadServiceBinder binder = (RouteService.RoadServiceBinder) service;
            mRoadService = binder.getService();
            mBoundRoadService = true;
            ABELog.d(TAG, "on RoadService connected");
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName name) {
            mBoundRoadService = false;
        }
    };

    @Override
    public void onCreate() {
        ABELog.d(TAG, "###### onCreate service #####");
        // The thread and its handler must exist before the bindings below, since every connection
        // and listener callback posts to mServiceHandler.
        mHandlerThread = new HandlerThread("AbeService");
        mHandlerThread.start();
        mServiceHandler = new Handler(mHandlerThread.getLooper());

        mRouteServiceMessenger = new Messenger(mRouteServiceHandler);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mPreferences.registerOnSharedPreferenceChangeListener(mPreferencesListener);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Starts the speed announcement loop, unless the stored interval is 0.
        String freqSpeedToSpeech = mPreferences.getString(getString(R.string.pref_speed_speech_key), getString(R.string.pref_speed_speech_value4));
        long freq =  Long.parseLong(freqSpeedToSpeech) * ONE_MIN_IN_MS;
        if (freq != 0) {
            mUserSpeedHandler.postDelayed(mSpeedRunnable, freq);
        }

        Intent intentAudioService = new Intent(getApplicationContext(), AudioService.class);
        bindService(intentAudioService, mConnectionAudioService, Context.BIND_AUTO_CREATE);

        Intent intentRoadService = new Intent(getApplicationContext(), RouteService.class);
        // RouteService gets the reply Messenger through this extra of the bind intent.
        intentRoadService.putExtra(RouteService.MESSENGER_KEY, mRouteServiceMessenger);
        bindService(intentRoadService, mConnectionRoadService,
                Context.BIND_AUTO_CREATE);

        Intent intentDownloadService = new Intent(getApplicationContext(), DownloadService.class);
        bindService(intentDownloadService, mConnectionDownloadService,
                Context.BIND_AUTO_CREATE);

        ABELog.d(TAG, "startService location");
        Intent intentLocationService = new Intent(getApplicationContext(), LocationService.class);
        // LocationService is started as well as bound, so unbindAll also calls stopSelf on it.
        startService(intentLocationService);
        bindService(intentLocationService, mConnectionLocationService,
                Context.BIND_AUTO_CREATE);

        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // All intent handling is posted to the service thread, where mOutMessengers is changed.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                ABELog.d(TAG, "onStartCommand intent = " + String.valueOf(intent));
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // A removal extra only unregisters the client; it neither restarts the
                        // notification nor sends data.
                        Messenger messenger = (Messenger) extras.get(KEY_REMOVE_MESSENGER);
                        ABELog.d(TAG, "onStartCommand remove messenger :" + messenger);
                        if (messenger != null) {
                            mOutMessengers.remove(messenger);
                            ABELog.d(TAG, "onStartCommand mOutMessengers size : " + mOutMessengers.size());
                        } else {
                            // Any other intent with extras starts the foreground notification and
                            // registers the MESSENGER extra as a client.
                            createAndStartFixedNotification(intent);
                            ABELog.d(TAG, "onStartCommand createOutMessenger");
                            createOutMessenger(intent);
                        }
                    }
                }
            }
        });

        // START_STICKY lets the system restart the service with a null intent, which the posted
        // task ignores.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients talk to this service only through start intents and
        // their own Messengers.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        ABELog.d(TAG, "###### onUnbind #####");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        ABELog.d(TAG, "###### onDestroy service #####");
        // HandlerThread.quit drops tasks still queued on the service thread, so no update runs
        // after this point.
        mHandlerThread.quit();
        stopService(new Intent(getApplicationContext(), RouteService.class));
        mUserSpeedHandler.removeCallbacks(mSpeedRunnable);
        // Clears both the foreground and the alert notification, since they share one id.
        mNotificationManager.cancelAll();
        mPreferences.unregisterOnSharedPreferenceChangeListener(mPreferencesListener);
        unbindAll();
        super.onDestroy();
        ABELog.d(TAG, "###### onDestroy service end #####");
    }

    /**
     * Each bound service has its listener detached before unbindService, and its flag reset so a
     * second call does nothing.
     */
    private void unbindAll() {
        ABELog.d(TAG, "###### unbindAll #####");
        if (mBoundDownloadService) {
            mServiceDownloadService.removeOnDownloadListener(mDownloadListener);
            unbindService(mConnectionDownloadService);
            mBoundDownloadService = false;
        }
        if (mBoundAudioService) {
            mAudioService.onStop();
            unbindService(mConnectionAudioService);
            mBoundAudioService = false;
        }
        if (mBoundLocationService) {
            mLocationService.removeLocationListener(mLocationListener);
            mLocationService.stopLocation();
            mLocationService.stopSelf();
            unbindService(mConnectionLocationService);
            mBoundLocationService = false;
        }
        if (mBoundRoadService) {
            unbindService(mConnectionRoadService);
            mBoundRoadService = false;
        }

    }

    /**
     * Builds the ongoing foreground notification with a tap intent and a stop action that both
     * open the activity named in TAG_INTENT_NAME.
     */
    private void createAndStartFixedNotification(Intent intent) {
        try {
            long when = System.currentTimeMillis();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            CharSequence tickerText = getString(R.string.notification_ticker);
            builder.setTicker(tickerText);
            builder.setWhen(when);
            builder.setSmallIcon(R.drawable.icon_notification);
            builder.setContentTitle(tickerText);
            CharSequence contentText = getString(R.string.notification_content);
            builder.setContentText(contentText);
            Resources res = getResources();
            Bitmap bitmap = ((BitmapDrawable) res.getDrawable(R.drawable.ic_launcher))
                    .getBitmap();
            builder.setLargeIcon(bitmap);
            if (intent != null) {
                // The activity name is stored in a field so later alert notifications can build
                // the same intents.
                mNotificationActivityReturnName = intent.getStringExtra(TAG_INTENT_NAME);
            } else {
                ABELog.d(TAG, "!!! intent is NULL !!!!!");
            }
            ABELog.d(TAG, "intent mNotificationActivityReturnName = " + mNotificationActivityReturnName);
            Intent notificationIntent = new Intent(this, Class
                    .forName(mNotificationActivityReturnName));
            notificationIntent.putExtra("menu_id", "abe");
            // Request codes 0 and 1 keep the tap and stop PendingIntents apart;
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            Intent stopAbeIntent = new Intent(this, Class
                    .forName(mNotificationActivityReturnName));
            stopAbeIntent.setAction("TAG_STOP_ABE_INTENT");
            stopAbeIntent.putExtra(TAG_STOP_ABE_INTENT, true);

            PendingIntent stopAbePendingIntent = PendingIntent.getActivity(this, 1, stopAbeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.btn_stop_dark, "Stop ABE", stopAbePendingIntent);
            builder.setOngoing(true);
            builder.setAutoCancel(false);


            Notification notification = builder.build();
            // Makes the service a foreground service under NOTIFICATION_ID_FIXED.
            startForeground(NOTIFICATION_ID_FIXED, notification);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ABELog.d(TAG, "ClassNotFoundException");
        }
    }


    /**
     * Inform activities of any updates in location (speed, hotspot,...)
     */
    private void updateUILocation(Location location) {
        // A null fix changes nothing and sends nothing to clients.
        if (location != null) {
            if (mCurrentLocation != null) {
                // distanceBetween writes the distance in metres to results[0]; the remaining slots
                // hold bearings that are not used here.
                float[] results = new float[4];
                Location.distanceBetween(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), location.getLatitude(), location.getLongitude(), results);
                mMetresDoneToAddKm = mMetresDoneToAddKm + results[0];
                mMetresDoneToAddCaillou = mMetresDoneToAddCaillou + results[0];
                ABELog.d(TAG, " mMetresDone = " + mMetresDoneToAddKm);
                // Dividing by 10000 means the threshold is 10 km; 10450 m casts to 10450, and
                // 10450 / 1000 reports 10 km, with the remaining 450 m dropped by the reset.
                if ((mMetresDoneToAddKm / 10000) >= 1) {
                    if (mBoundDownloadService) {
                        // The counter resets even when DownloadService is not bound, so that
                        // distance is not reported later.
                        mServiceDownloadService.userAddKm((int)mMetresDoneToAddKm / 1000);
                    }
                    mMetresDoneToAddKm = 0;
                }
                // Every 1000 m a Caillou is sent at the previous fix, because mCurrentLocation is
                // not yet replaced at this point.
                if ((mMetresDoneToAddCaillou/1000) >= 1) {
                    if (mBoundDownloadService) {
                        Caillou caillou = new Caillou();
                        caillou.setLatitude(mCurrentLocation.getLatitude());
                        caillou.setLongitude(mCurrentLocation.getLongitude());
                        mServiceDownloadService.userAddCaillou(caillou);
                    }
                    mMetresDoneToAddCaillou = 0;
                }
            }

            // compute user direction
            if (mCurrentLocation != null) {
                // bearingTo gives degrees east of north in -180 to 180; 45 becomes 315, 180
                // becomes 90 and -90 becomes 180, while exactly 0 keeps the old heading.
                float newRotation = mCurrentLocation.bearingTo(location);
                if (newRotation != 0) {
                    mRotation = newRotation - 90f;
                    if (mRotation < 0) {
                        mRotation = mRotation + 360f;
                    }
                }
                ABELog.d(TAG, "updateUILocation bearing = " + mRotation);
            }

            // Must come after the distance and heading steps, which both need the previous fix.
            mCurrentLocation = location;
            boolean isThereDanger = false;
            float smallestDistance = Float.MAX_VALUE;
            AbePoiEntity nearestHotspot = null;
            // The list is rebuilt from the fixed and transient sources on every fix.
            mHotspotList.clear();
            /** If no fixed hotspot is available, ask the download service to retrieve them */
            Collection<AbePoiEntity> fixedHotspots = HotspotFixed.getInstance().getHotspotCollection();
            // With no fixed hotspots a download is requested, and its completion callback re-runs
            // this method.
            if (fixedHotspots == null || fixedHotspots.isEmpty()) {
                ABELog.d(TAG, " fixedHotspots null or empty");
                if (mBoundDownloadService) {
                    mServiceDownloadService.retrieveFixedHotspotFromPrefOrNetwork();
                }
            } else {
                mHotspotList.addAll(fixedHotspots);
            }
            if (!HotspotTransient.getInstance().isEmpty()) {
                mHotspotList.addAll(HotspotTransient.getInstance().getHotspotCollection());
            }

            boolean doesUserCareAboutRadarDirection = mPreferences.getBoolean(getString(R.string.pref_radar_direction_key), false);
            ABELog.d(TAG, " doesUserCareAboutRadarDirection = " + doesUserCareAboutRadarDirection);
            // One Location object is reused for each hotspot to measure the distance from the
            // user.
            Location hotspotLocation = new Location("reverseGeocoded");

            for (AbePoiEntity hotspotVO : mHotspotList) {
                hotspotLocation.setLatitude(hotspotVO.getLatitude());
                hotspotLocation.setLongitude(hotspotVO.getLongitude());

                float distanceFromDanger = location.distanceTo(hotspotLocation);
                // The strict comparison keeps the first of several hotspots at equal distance.
                if (distanceFromDanger < smallestDistance) {
                        smallestDistance = distanceFromDanger;
                        nearestHotspot = hotspotVO;
                }
            }
            // With no hotspots at all the method returns before any notification change or client
            // message.
            if (nearestHotspot == null) {
                ABELog.d(TAG, "nearestHotspot is NULL");
                return;
            }

            String routeNameNearestHP = "";
            if (nearestHotspot != null) {
                routeNameNearestHP = nearestHotspot.getRoad();
            }
            boolean areRoadNameMatching = doRoadsNameMatch(mCurrentRouteName, routeNameNearestHP);
            boolean isDangerOnMyRoad;
            // A missing road name on either side counts as the same road, so range and direction
            // alone decide.
            if ((mCurrentRouteName == null || mCurrentRouteName.length() <= 0 || routeNameNearestHP == null || routeNameNearestHP.length() <= 0) || areRoadNameMatching) {
                isDangerOnMyRoad = true;
            } else {
                isDangerOnMyRoad = false;
            }
            ABELog.d(TAG, "updateUILocation routeNameNearestHP = " + routeNameNearestHP);
            boolean isItInMyDirection = false;
            if (isDangerOnMyRoad) {
                ABELog.d(TAG, "updateUILocation isDangerOnMyRoad = " + isDangerOnMyRoad);
                // A nearby hotspot off the user's road never raises a danger.
                if (smallestDistance < DISTANCE_MAX_FROM_DANGER) {
                    isThereDanger = true;
                    ABELog.d(TAG, "updateUILocation < DISTANCE_MAX_FROM_DANGER");
                }

                // Computed only for on-road hotspots; it cancels the danger only when the
                // radar-direction preference is on, but is always sent to clients.
                isItInMyDirection = DirectionRule.computeDirection(mRotation, nearestHotspot);
                ABELog.d(TAG, "updateUILocation isItInMyDirection = " + isItInMyDirection);

                if (doesUserCareAboutRadarDirection && !isItInMyDirection) {
                    isThereDanger = false;
                }
            }
            // At 25 m or less while in danger, Address.signalPOIError is called for the hotspot on
            // each such fix; an IOException is only printed.
            if (isThereDanger && smallestDistance <= 25) {
                try {
                    // If hotspot is really near from user then send a signal error
                    Address.signalPOIError(nearestHotspot);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ABELog.e(TAG, "updateUILocation mCurrentRouteName = " + mCurrentRouteName);
            ABELog.d(TAG, "updateUILocation isThereDanger : " + isThereDanger);
            ABELog.d(TAG, "updateUILocation isThereNoMoreDanger : " + isThereNoMoreDanger);
            ABELog.d(TAG, "updateUILocation distance from danger : " + smallestDistance);
            ABELog.e(TAG, "updateUILocation selected hotspot name : " + nearestHotspot.getRoad());

            // Passed hotspot: drop the alert once; not passed: alert once per hotspot, then beep
            // on every fix while it stays in range.
            if (isThereDanger) {
                if (Hotspot.isHotspotPassed(nearestHotspot, smallestDistance)) {
                    ABELog.e(TAG, "updateUILocation hotspotPassed");
                    isThereDanger = false;
                    if (!isThereNoMoreDanger ) {
                        isThereNoMoreDanger = true;
                        removeMovableNotification();
                    }
                } else {
                    isThereNoMoreDanger = false;
                    // Danger is near and not yet crossed : notify it
                    // If it was a signaled hotspot do not notify it
                    if (!Hotspot.isHotspotAlreadySignaled(nearestHotspot, smallestDistance)) {
                        Hotspot.addNewSignaledHotspot(nearestHotspot);
                        addNotification(smallestDistance, nearestHotspot.getType());
                        if (mBoundAudioService) {
                            mAudioService.speakOut(smallestDistance, nearestHotspot.getType());
                        }
                        if (mBoundDownloadService) {
                            mServiceDownloadService.reputationInc(nearestHotspot.getGeohash());
                        }
                    }
                    // The beep repeats on each fix, with the distance passed to the audio service.
                    if (mBoundAudioService) {
                        mAudioService.alertBeep(smallestDistance);
                    }
                }
            } else if (!isThereNoMoreDanger) {
                // if there is no danger check if there was danger before :
                // just tag it and remove notifications
                isThereNoMoreDanger = true;
                removeMovableNotification();
            }
            ABELog.d(TAG, "updateUILocation isThereDanger : " + isThereDanger);
            ABELog.d(TAG, "updateUILocation isThereNoMoreDanger : " + isThereNoMoreDanger);
            // Clients receive the state on every fix that found a nearest hotspot, whether or not
            // there is a danger.
            sendMessageBackToActivity(nearestHotspot, location, smallestDistance, isThereDanger, isItInMyDirection);
        }
    }

    /**
     * Any empty or null name matches; otherwise a match is any "/"-separated part of the hotspot
     * road found inside the current name, so "A1/E15" matches "Autoroute A1", and "A1" also
     * matches "A10".
     */
    private boolean doRoadsNameMatch(String currentRoad, String poiRoad) {
        boolean roadAreMatching = false;
        if (currentRoad == null || poiRoad == null || currentRoad.equals("") || poiRoad.equals("")) {
            roadAreMatching = true;
        } else {
            String[] poiRoadSplit = poiRoad.split("/");
            for (int i = 0; i < poiRoadSplit.length; i++) {
                if (currentRoad.contains(poiRoadSplit[i])) {
                    roadAreMatching = true;
                    break;
                }
            }
        }
        return roadAreMatching;
    }

    private void sendMessageBackToActivity(AbePoiEntity hotspot, Location userLocation,
            float distanceFromDanger, boolean isThereADanger, boolean isDangerInMyDirection) {
        if (userLocation != null) {
            // One Bundle is reused and cleared for every update; each message, the one
            // createOutMessenger sends to a new client included, carries a copy of it.
            if (mLastBundleData == null) {
                mLastBundleData = new Bundle();
            } else {
                mLastBundleData.clear();
            }
            // Example: 13.9 m/s * 3.6 = 50.04, cast to 50 km/h.
            mUserSpeed = (int) (userLocation.getSpeed() * 3.6);
            mLastBundleData.putInt(KEY_SPEED, mUserSpeed);
            mLastBundleData.putSerializable(KEY_HOTSPOT, hotspot);
            mLastBundleData.putFloat(KEY_DISTANCE_FROM_DANGER, distanceFromDanger);
            mLastBundleData.putBoolean(KEY_IS_THERE_A_DANGER, isThereADanger);
            // Here mCurrentLocation is the same fix as userLocation, since updateUILocation
            // replaced it before calling this method.
            mLastBundleData.putParcelable(KEY_LAST_LOCATION, mCurrentLocation);
            mLastBundleData.putString(KEY_CURRENT_ROAD_NAME, mCurrentRouteName);
            mLastBundleData.putFloat(KEY_ROTATION, mRotation);
            mLastBundleData.putBoolean(KEY_DANGER_ON_MY_ROAD, isDangerInMyDirection);

            sendMessageBackToActivity(mLastBundleData);
        }
    }

    /**
     * Sends a separate Message to each registered client, each carrying its own copy of the
     * Bundle.
     */
    private void sendMessageBackToActivity(Bundle data) {
        ABELog.d(TAG, "sendMessageBackToActivity bundle data =" + data);
        try {
            // A RemoteException from one Messenger ends the loop, so the clients after it miss
            // this update.
            if (data != null && mOutMessengers != null) {
                ABELog.d(TAG, "sendMessageBackToActivity mOutMessenger =" + mOutMessengers);
                        for (Messenger messenger : mOutMessengers) {
                            Message message = Message.obtain();
                            // The copy keeps each Message independent of mLastBundleData, which is
                            // cleared and refilled on the next update.
                            message.setData(new Bundle(data));
                            messenger.send(message);
                        }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show the alert notification for the nearest hotspot
     */
    private void addNotification(float distanceFromDanger, int hotspotType) {
        try {
            long when = System.currentTimeMillis();
            // The chosen pattern receives the hotspot-type text and then the distance as whole
            // metres, so 312.8 is passed as 312.
            String msg = mPreferences.getString(getString(R.string.pref_alert_message_choice_key), getString(R.string.pref_alert_message_value_1));
            String contentText = String.format(Locale.getDefault(),
                    msg,
                    PoiEntityUtils.getMessageForHotspotType(hotspotType, getApplicationContext()),
                    (int) distanceFromDanger);

            CharSequence tickerText = getString(R.string.notification_ticker);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setTicker(tickerText);
            builder.setWhen(when);
            builder.setSmallIcon(R.drawable.icon_notification);
            Resources res = getResources();
            Bitmap bitmap = ((BitmapDrawable) res.getDrawable(R.drawable.ic_launcher))
                    .getBitmap();
            builder.setLargeIcon(bitmap);
            builder.setContentTitle(getString(R.string.notification_ticker));
            builder.setContentText(contentText);
            // Re-notifying under the same id updates the text without alerting the user again.
            builder.setOnlyAlertOnce(true);
            builder.setAutoCancel(false);

            Intent notificationIntent = new Intent(this, Class
                    .forName(mNotificationActivityReturnName));
            notificationIntent.putExtra("menu_id", "abe");
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            Intent stopAbeIntent = new Intent(this, Class.forName(mNotificationActivityReturnName));
            stopAbeIntent.setAction("TAG_STOP_ABE_INTENT");
            stopAbeIntent.putExtra(TAG_STOP_ABE_INTENT, true);

            PendingIntent stopAbePendingIntent = PendingIntent.getActivity(this, 1, stopAbeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.btn_stop_dark, "Stop ABE", stopAbePendingIntent);

            Notification notification = builder.build();

            boolean doesUserWantVibration = mPreferences.getBoolean(getString(R.string.pref_alert_vibrate_key), false);
            if (doesUserWantVibration) {
                notification.defaults = notification.defaults
                        | Notification.DEFAULT_VIBRATE;
            }

            if (mBoundAudioService) {
                // Called before notify so the audio service can adjust the notification for its
                // current stream.
                mAudioService.setCurrentStreamMode(notification);
            }

            String doesUserWantRing = mPreferences.getString(getString(R.string.pref_alert_type_alert_key), getString(R.string.pref_alert_type_value3));
            ABELog.d(TAG, "doesUserWantRing = " + doesUserWantRing);

            // The default is value3, so a sound plays through the audio service unless the
            // preference holds a different value.
            if (doesUserWantRing.equals(getString(R.string.pref_alert_type_value2)) || doesUserWantRing.equals(getString(R.string.pref_alert_type_value3))) {
                String notificationSoundUri = mPreferences.getString(getString(R.string.pref_alert_sound_choice_for_notif_key), getString(R.string.pref_alert_ring_value_1));
                if (mBoundAudioService) {
                    mAudioService.playSound(Uri.parse(notificationSoundUri));
                }
            }
            // Posting under the foreground id replaces the ongoing notification with this alert.
            mNotificationManager.notify(NOTIFICATION_ID_FIXED, notification);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Remove notification for hotspot alert */
    private void removeMovableNotification() {
        // Cancels whatever currently uses the shared id, alert or foreground notification alike.
        mNotificationManager.cancel(NOTIFICATION_ID_FIXED);
    }

    /**
     * Register the messenger given in the intent and send it the last known data
     */
    private void createOutMessenger(Intent intent) {
        // Registers the client and sends it the last state at once, or an empty Bundle if no
        // update has run yet.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            ABELog.d(TAG, "createOutMessenger");
            if (extras != null) {
                Messenger messenger = (Messenger) extras.get(MESSENGER);
                mOutMessengers.add(messenger);
                ABELog.d(TAG, "createOutMessenger extras NOT null");
                if (mLastBundleData == null) {
                    mLastBundleData = new Bundle();
                }
               sendMessageBackToActivity(mLastBundleData);
            }
        }
    }

    /**
     * Ask RouteService for the road name, at most every 5 seconds
     */
    private void updateRoute(Double latitude, Double longitude) {
        ABELog.d(TAG, "updateRoute");
        long currentTime = System.currentTimeMillis();
        // Requests are throttled to one per 5 seconds; fixes in between only update the hotspot
        // check.
        if (currentTime >= (mLastRouteUpdate + 5000)) {
            // After a gap over 10 seconds the old name is cleared, for example a last request at 7
            // s and a fix at 18 s, so road matching treats the road as unknown until a new name is
            // adopted.
            if (currentTime > (mLastRouteUpdate + 10000)) {
                ABELog.e(TAG, "erase currentRouteName");
                mCurrentRouteName = "";
            }
            mLastRouteUpdate = System.currentTimeMillis();
            if (mBoundRoadService) {
                mRoadService.getRoadName(latitude, longitude);
            }
        }
    }

}
