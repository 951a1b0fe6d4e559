/*
 * Lets the user fill in a new POI entity or edit an existing one (type, speed, flash direction,
 * state, road, town, position) and sends it through a bound DownloadService. onCreate reads an
 * AbePoiEntity from the "flag_intent_poi" extra, or makes a fresh one in state 1 when the extra is
 * absent, and that create-or-update choice drives the later branches. initUI builds the whole
 * screen from that entity and runs again after the map activity returns and when CreditManager
 * reports the user. Spinner callbacks write selections back into the same entity. validatePoi
 * starts create, update, stick or delete requests, whose listeners count down a shared counter and
 * return the entity under "flag_intent_poi" before finishing.
 */
package com.jalvanex.abeauto.activity;

import abe.android.entity.AbePoiEntity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvanex.abeauto.adapters.MapAdapter;
import com.jalvanex.abeauto.adapters.PoiSpinnerAdapter;
import com.jalvanex.abeauto.fragment.PoiMapWithUserFragment;
import com.jalvanex.abelib.request.RequestTask;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.jalvanex.abelib.util.PoiEntityUtils;
import com.pelnoria.abelib.service.DownloadService;
import com.appspot.eileiquio.abe.model.POIEntity4Update;
import com.appspot.eileiquio.abe.model.ResultCreatePOI;
import com.appspot.eileiquio.abe.model.UserEntity;

import dgirard.radar.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own spinner, click and CreditManager listener, so the callbacks below
 * dispatch on which view or event fired.
 */
public class CreateNewPoiActivity extends APoiActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener, CreditManager.CreditManagerListener {

    private static final String TAG = CreateNewPoiActivity.class.getCanonicalName();

    /**
     * Request code offered to callers that start this activity for a result.
     */
    public static final int    POI_CREATE_REQUEST_CODE = 813;
    /**
     * Request code for CreateNewPoiMapActivity; onActivityResult reloads the entity only when a
     * result carries this code together with RESULT_OK.
     */
    public static final int    REQUEST_CODE_MAP = 2495;


    private ImageView           mPOItypeImageView;
    private TextView            mRoadNameTextView;
    private EditText            mAddRoadEditText;
    private TextView            mPoiStateTextview;
    private Spinner             mPoiTypeSpinner;
    private Spinner             mPoiSpeedSpinner;
    private Spinner             mPoiStateSpinner;
    private Spinner             mPoiFlashDirectionSpinner;
    private TextView            mCityNameTextView;
    private View                mCancelView;
    private View                mSaveView;
    private View                mPoiLoading;
    private PoiSpinnerAdapter<Integer> mPoiSpeedSpinnerAdapter;
    private PoiSpinnerAdapter<Integer>  mPoiTypeSpinnerAdapter;
    private PoiSpinnerAdapter<Integer>  mPoiFlashDirectionSpinnerAdapter;
    private PoiSpinnerAdapter<Integer>  mPoiStateAdapter;
    private List<ContentSpinnerDescriptor<Integer>> mPoiTypes;
    private List<ContentSpinnerDescriptor<Integer>> mPoiSpeeds;
    private List<ContentSpinnerDescriptor<Integer>> mPoiFlashDirections;
    private List<ContentSpinnerDescriptor<Integer>> mPoiState;

    private MapAdapter          mAlertMapAdapter;
    /**
     * The one entity edited on this screen: spinner callbacks, validatePoi and the map adapter all
     * read or write this object, and it is what goes back under "flag_intent_poi".
     */
    private AbePoiEntity        mReceivedPoiEntity;
    private DownloadService     mServiceDownloadService;
    /**
     * Set only by the service connection callbacks; validatePoi sends nothing while it is false,
     * so a save tapped before the service connects does nothing.
     */
    private boolean             mBoundDownloadService = false;
    /**
     * True when no entity came in the intent; it selects create over update in validatePoi, the
     * state options and the map centring.
     */
    private boolean             mCreateNewPoi = false;
    private TextView            mGoToMapButton;



    /**
     * Number of request callbacks still expected before the activity may finish; validatePoi sets
     * it to 1 or 2 just before starting requests, and each listener callback decrements it.
     * Example: update plus stick sets 2, the first answer brings it to 1 and leaves the screen
     * open, and the second brings it to 0 and finishes.
     */
    private int numberOfListenerToWaitBeforeFinish = 0;
    /**
     * Listener for updatePoi: success shows a toast on each call, but only the callback that
     * brings the counter to zero hides the loader, returns the entity with RESULT_OK and finishes.
     */
    private RequestTask.RequestTaskListener<Void> mUpdateListener = new RequestTask.RequestTaskListener<Void>() {

        @Override
        public void onRequestStart() {
            mPoiLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(Void result) {
            numberOfListenerToWaitBeforeFinish--;
            Toast.makeText(getApplicationContext(), R.string.network_message_poi_update, Toast.LENGTH_SHORT).show();
            if (numberOfListenerToWaitBeforeFinish == 0) {
                mPoiLoading.setVisibility(View.GONE);
                // The result carries the same entity object the spinners edited, under the key
                // onCreate reads.
                Intent intentResult          = new Intent();
                intentResult.putExtra("flag_intent_poi", mReceivedPoiEntity);
                setResult(RESULT_OK, intentResult);
                finish();
            }
        }

        // Failure and cancellation finish at zero without calling setResult themselves, so the
        // caller gets whatever result was set earlier, by default RESULT_CANCELED.
        @Override
        public void onRequestFailed(Exception result) {
            numberOfListenerToWaitBeforeFinish--;
            if (numberOfListenerToWaitBeforeFinish == 0) {
                mPoiLoading.setVisibility(View.GONE);
                finish();
            }
            Toast.makeText(getApplicationContext(), R.string.network_message_poi_update_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestCancelled(Exception result) {
            numberOfListenerToWaitBeforeFinish--;
            if (numberOfListenerToWaitBeforeFinish == 0) {
                mPoiLoading.setVisibility(View.GONE);
                finish();
            }
            Toast.makeText(getApplicationContext(), R.string.network_message_poi_update_error, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Listener for stickPoi, sharing the counter with mUpdateListener; whichever of the two
     * answers last decides how the activity finishes.
     */
    private RequestTask.RequestTaskListener<Void> mStickListener = new RequestTask.RequestTaskListener<Void>() {

        @Override
        public void onRequestStart() {
            mPoiLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(Void result) {
            numberOfListenerToWaitBeforeFinish--;
            if (numberOfListenerToWaitBeforeFinish == 0) {
                mPoiLoading.setVisibility(View.GONE);
                Intent intentResult          = new Intent();
                intentResult.putExtra("flag_intent_poi", mReceivedPoiEntity);
                setResult(RESULT_OK, intentResult);
                finish();
            }
            Toast.makeText(getApplicationContext(), R.string.network_message_poi_stick, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestFailed(Exception result) {
            numberOfListenerToWaitBeforeFinish--;
            if (numberOfListenerToWaitBeforeFinish == 0) {
                mPoiLoading.setVisibility(View.GONE);
                finish();
            }
            Toast.makeText(getApplicationContext(), R.string.network_message_poi_stick_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestCancelled(Exception result) {
            numberOfListenerToWaitBeforeFinish--;
            if (numberOfListenerToWaitBeforeFinish == 0) {
                mPoiLoading.setVisibility(View.GONE);
                finish();
            }
            Toast.makeText(getApplicationContext(), R.string.network_message_poi_stick_error, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Listener for startCreateNewPoi; unlike the other two it finishes on every outcome and uses
     * the counter only to decide when to hide the loader.
     */
    private RequestTask.RequestTaskListener<ResultCreatePOI> mCreateNewPoiListener = new RequestTask.RequestTaskListener<ResultCreatePOI>() {

        @Override
        public void onRequestStart() {
            mPoiLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(ResultCreatePOI result) {
            // Copies the geohash from the ResultCreatePOI reply into the entity so the entity
            // returned to the caller carries it.
            mReceivedPoiEntity.setGeohash(result.getGeohash());
            numberOfListenerToWaitBeforeFinish--;
            if (numberOfListenerToWaitBeforeFinish == 0) {
                mPoiLoading.setVisibility(View.GONE);
            }
            Toast.makeText(getApplicationContext(), R.string.network_message_poi_created, Toast.LENGTH_SHORT).show();
            // The result is set and the activity finishes even while the counter is still above
            // zero.
            Intent intentResult          = new Intent();
            intentResult.putExtra("flag_intent_poi", mReceivedPoiEntity);
            setResult(RESULT_OK, intentResult);
            finish();
        }

        @Override
        public void onRequestFailed(Exception result) {
            numberOfListenerToWaitBeforeFinish--;
            if (numberOfListenerToWaitBeforeFinish == 0) {
                mPoiLoading.setVisibility(View.GONE);
            }
            Toast.makeText(getApplicationContext(), R.string.network_message_poi_created_error, Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onRequestCancelled(Exception result) {
            numberOfListenerToWaitBeforeFinish--;
            if (numberOfListenerToWaitBeforeFinish == 0) {
                mPoiLoading.setVisibility(View.GONE);
            }
            Toast.makeText(getApplicationContext(), R.string.network_message_poi_created_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    /**
     * Set once the map activity has returned RESULT_OK; initUI then centres a new POI on the
     * entity's own coordinates instead of the fixed default.
     */
    private boolean mMapWasConsulted = false;
    /***********************************************************************************************
     * Download Service Connection
     **********************************************************************************************/
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnectionDownloadService = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast expects a LocalDownloadBinder; getService hands back the DownloadService
            // instance that validatePoi sends requests through.
            DownloadService.LocalDownloadBinder binder = (DownloadService.LocalDownloadBinder) service;
            mServiceDownloadService = binder.getService();
            mBoundDownloadService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mServiceDownloadService keeps its old reference, but
            // validatePoi checks the flag before using it.
            mBoundDownloadService = false;
        }
    };

    /**
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ABELog.d(TAG, "onCreate");

        // Registered before initUI so onUserObtained can rebuild the screen once the user is
        // known; onDestroy removes the listener.
        CreditManager.getInstance().addListener(this);

        Intent intentDownloadService = new Intent(this, DownloadService.class);
        // Binding is asynchronous; mBoundDownloadService stays false until onServiceConnected
        // runs.
        bindService(intentDownloadService, mConnectionDownloadService, Context.BIND_AUTO_CREATE);

        getSupportActionBar().hide();

        Intent intent = getIntent();
        // A missing extra means create mode; the new entity starts in state 1, which initUI reads
        // to colour the icon and build the state choices.
        mReceivedPoiEntity = (AbePoiEntity) intent.getSerializableExtra("flag_intent_poi");
        if (mReceivedPoiEntity == null) {
            ABELog.d(TAG, "onCreate, NEW POI");
            mCreateNewPoi = true;
            mReceivedPoiEntity = new AbePoiEntity();
            mReceivedPoiEntity.setState(1);
        } else {
            ABELog.d(TAG, "onCreate, update POI");
            mCreateNewPoi = false;
        }

        initUI(mReceivedPoiEntity);
    }

    /**
     * Rebuilds the whole screen from mReceivedPoiEntity, with a new content view, fresh lists and
     * adapters and a new map fragment, so repeat calls from onActivityResult and onUserObtained
     * replace the views and fragment rather than adding to them.
     */
    public void initUI(AbePoiEntity poi) {
        setContentView(R.layout.activity_create_poi);
        //--------
        mPoiLoading = findViewById(R.id.create_poi_load);
        mPoiLoading.setVisibility(View.GONE);
        mCancelView = findViewById(R.id.cancel_new_poi);
        mCancelView.setOnClickListener(this);
        mSaveView = findViewById(R.id.validate_new_poi);
        mSaveView.setOnClickListener(this);
        //--------
        mPoiTypeSpinner = (Spinner) findViewById(R.id.spinner_poi_type);
        mPoiSpeedSpinner = (Spinner) findViewById(R.id.spinner_poi_speed);
        mPoiFlashDirectionSpinner = (Spinner) findViewById(R.id.spinner_poi_flash_direction);
        mPoiStateSpinner = (Spinner) findViewById(R.id.spinner_poi_state);
        //-----
        UserEntity user = CreditManager.getInstance().getUser();
        mPoiTypeSpinner.setOnItemSelectedListener(this);
        mPoiSpeedSpinner.setOnItemSelectedListener(this);
        mPoiFlashDirectionSpinner.setOnItemSelectedListener(this);
        mPoiStateSpinner.setOnItemSelectedListener(this);
        //------
        mPOItypeImageView = (ImageView) findViewById(R.id.icon_poi_type);
        // The icon background starts with the colour for the entity's state; choosing a type later
        // recolours it by type instead.
        mPOItypeImageView.setBackgroundColor(PoiEntityUtils.getPoiEntityColor(mReceivedPoiEntity.getState()));

        //--------
        //- Road Info
        String roadNameCompleteStr              = null;
        //---------
        mCityNameTextView = (TextView) findViewById(R.id.alert_city_name_edittext);
        String cityName = mReceivedPoiEntity.getTown();
        // A null or empty town leaves the view's text as the layout set it.
        if (cityName != null && cityName.length() > 0) {
            mCityNameTextView.setText(cityName);
        }
        mRoadNameTextView = (TextView) findViewById(R.id.alert_info_road_name);
        mAddRoadEditText = (EditText)  findViewById(R.id.alert_info_add_road_name);
        roadNameCompleteStr = mReceivedPoiEntity.getRoad();
        if (roadNameCompleteStr != null && roadNameCompleteStr.length() > 0) {
            // The stored road is split so its first two segments go to the road name view and the
            // rest to the editable field. Example: "A/B/C/D" gives "A/B" and "C/D", and "A" gives
            // "A" and an empty field; validatePoi joins the two parts back with a slash.
            String[] tabRoadName = roadNameCompleteStr.split("/");
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < 2 && i < tabRoadName.length; i++) {
                builder.append(tabRoadName[i]);
                // No slash after the second segment or after the last one, so "A" stays "A" rather
                // than becoming "A/".
                if (i != 1 && i != tabRoadName.length - 1)
                    builder.append("/");
            }
            updateUIRoadName(builder.toString());
            builder = new StringBuilder();
            for(int i = 2; i < tabRoadName.length; i++) {
                builder.append(tabRoadName[i]);
                if (i != tabRoadName.length - 1)
                    builder.append("/");
            }
            mAddRoadEditText.setText(builder.toString());
        }


        // Type values skip 3; the spinners map positions to these values, so the value, not the
        // list index, is what reaches the entity.
        mPoiTypes = new ArrayList<ContentSpinnerDescriptor<Integer>>();
        mPoiTypes.add(new ContentSpinnerDescriptor(getString(R.string.danger_type_mobile), 0));
        mPoiTypes.add(new ContentSpinnerDescriptor(getString(R.string.danger_type_fixe), 1));
        mPoiTypes.add(new ContentSpinnerDescriptor(getString(R.string.danger_type_danger), 2));
        mPoiTypes.add(new ContentSpinnerDescriptor(getString(R.string.danger_type_croisement), 4));
        mPoiTypes.add(new ContentSpinnerDescriptor(getString(R.string.danger_type_traffic_jam), 5));
        mPoiTypes.add(new ContentSpinnerDescriptor(getString(R.string.danger_type_section), 6));

        // The state read here fixes which state actions are offered; picking a different state
        // later does not rebuild this list.
        int state = mReceivedPoiEntity.getState();
        mPoiStateTextview = (TextView) findViewById(R.id.poi_state_edittext);
        mPoiStateTextview.setText(PoiEntityUtils.getPoiEntityStateText(getApplicationContext(), state));

        //Init  poi state mPoiState
        if (user != null && user.getAdmin()) {
            mPoiState = new ArrayList<ContentSpinnerDescriptor<Integer>>();
            if (!mCreateNewPoi && state != 4)
                mPoiState.add(new ContentSpinnerDescriptor(PoiEntityUtils.getPoiEntityStateActionText(this, 5), 5));
            if (state != 0)
                mPoiState.add(new ContentSpinnerDescriptor(PoiEntityUtils.getPoiEntityStateActionText(this, 0), 0));
            if (!mCreateNewPoi && state != 4)
                mPoiState.add(new ContentSpinnerDescriptor(PoiEntityUtils.getPoiEntityStateActionText(this, 4), 4));
        } else {
            mPoiState = new ArrayList<ContentSpinnerDescriptor<Integer>>();
            if (!mCreateNewPoi && state != 4)
                mPoiState.add(new ContentSpinnerDescriptor(PoiEntityUtils.getPoiEntityStateActionText(this, 5), 5));
            if (state != 0 && state != 2)
                mPoiState.add(new ContentSpinnerDescriptor(PoiEntityUtils.getPoiEntityStateActionText(this, 2), 2));
            if (!mCreateNewPoi && state != 3)
                mPoiState.add(new ContentSpinnerDescriptor(PoiEntityUtils.getPoiEntityStateActionText(this, 3), 3));
        }

        // Speed 0 stands for the undefined label; validatePoi sends the chosen value as its
        // decimal string, so 50 becomes "50".
        mPoiSpeeds = new ArrayList<ContentSpinnerDescriptor<Integer>>();
        mPoiSpeeds.add(new ContentSpinnerDescriptor(getString(R.string.speed_undefined), 0));
        mPoiSpeeds.add(new ContentSpinnerDescriptor("20 km/h", 20));
        mPoiSpeeds.add(new ContentSpinnerDescriptor("30 km/h", 30));
        mPoiSpeeds.add(new ContentSpinnerDescriptor("40 km/h", 40));
        mPoiSpeeds.add(new ContentSpinnerDescriptor("50 km/h", 50));
        mPoiSpeeds.add(new ContentSpinnerDescriptor("70 km/h", 70));
        mPoiSpeeds.add(new ContentSpinnerDescriptor("80 km/h", 80));
        mPoiSpeeds.add(new ContentSpinnerDescriptor("90 km/h", 90));
        mPoiSpeeds.add(new ContentSpinnerDescriptor("110 km/h", 110));
        mPoiSpeeds.add(new ContentSpinnerDescriptor("120 km/h", 120));
        mPoiSpeeds.add(new ContentSpinnerDescriptor("130 km/h", 130));

        // Direction values are 0, 1 and 3; an entity direction outside these matches no item below
        // and the spinner keeps its current selection.
        mPoiFlashDirections = new ArrayList<ContentSpinnerDescriptor<Integer>>();
        mPoiFlashDirections.add(new ContentSpinnerDescriptor( getString(R.string.radar_front), 0));
        mPoiFlashDirections.add(new ContentSpinnerDescriptor( getString(R.string.radar_back), 1));
        mPoiFlashDirections.add(new ContentSpinnerDescriptor( getString(R.string.radar_direction_unknown), 3));

        //---
        mPoiTypeSpinnerAdapter = new PoiSpinnerAdapter<Integer>(this, mPoiTypes);
        mPoiSpeedSpinnerAdapter = new PoiSpinnerAdapter<Integer>(this, mPoiSpeeds);
        mPoiFlashDirectionSpinnerAdapter = new PoiSpinnerAdapter<Integer>(this, mPoiFlashDirections);
        mPoiStateAdapter = new PoiSpinnerAdapter<Integer>(this, mPoiState);

        mPoiTypeSpinner.setAdapter(mPoiTypeSpinnerAdapter);
        mPoiSpeedSpinner.setAdapter(mPoiSpeedSpinnerAdapter);
        mPoiFlashDirectionSpinner.setAdapter(mPoiFlashDirectionSpinnerAdapter);
        mPoiStateSpinner.setAdapter(mPoiStateAdapter);

        int index = 0;
        // Any exception while reading or matching the direction falls back to the first item.
        try {
            int frontOrBack = mReceivedPoiEntity.getFrontOrBack();
            index = 0;
            for (ContentSpinnerDescriptor<Integer> descriptor : mPoiFlashDirections) {
                // mObject is an Integer compared with an int, so Java unboxes it and compares
                // numbers, not references.
                if (descriptor.mObject == frontOrBack) {
                    mPoiFlashDirectionSpinner.setSelection(index);
                    break;
                }
                index++;
            }
        } catch (Exception e) {
            mPoiFlashDirectionSpinner.setSelection(0);
        }

        index = 0;
        // A type not in mPoiTypes, such as 3, matches no item, so no selection is made.
        int type = mReceivedPoiEntity.getType();
        for (ContentSpinnerDescriptor<Integer> descriptor : mPoiTypes) {
            if (descriptor.mObject == type) {
                mPoiTypeSpinner.setSelection(index);
                break;
            }
            index++;
        }

        String speed = mReceivedPoiEntity.getSpeed();
        // A null or empty speed skips the lookup; a string that is not a whole number, such as
        // "abc", makes Integer.valueOf throw NumberFormatException and selects the undefined speed
        // at index 0.
        if (speed != null && speed.length() > 0) {
            try {
                index = 0;
                int speedInt = Integer.valueOf(speed);
                for (ContentSpinnerDescriptor<Integer> descriptor : mPoiSpeeds) {

                    if (descriptor.mObject == speedInt) {
                        mPoiSpeedSpinner.setSelection(index);
                        break;
                    }
                    index++;
                }
            } catch (Exception e) {
                mPoiSpeedSpinner.setSelection(0);
            }
        }

        //-- ui map
        //-- handle Map
        mAlertMapAdapter = new MapAdapter();
        // A new POI starts on fixed default coordinates until the map activity has been used, and
        // those coordinates are also written into the entity so a save without visiting the map
        // still sends a position. Existing POIs, and new ones after a map visit, zoom onto the
        // entity's own position.
        if (mCreateNewPoi) {
            if (mMapWasConsulted) {
                double latitude     = mReceivedPoiEntity.getLatitude();
                double longitude    = mReceivedPoiEntity.getLongitude();
                Location location = new Location("previous activity provider");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                mAlertMapAdapter.mLocation = location;
                mAlertMapAdapter.mZoomAtFirst = true;
            } else {
                //Centrer sur la france...
                Location location = new Location("bibi provider");
                location.setLatitude(46.227672);
                location.setLongitude(2.213777);
                mAlertMapAdapter.mLocation = location;
                mAlertMapAdapter.mZoomAtFirst = false;
                //Write in received poi
                mReceivedPoiEntity.setLatitude(location.getLatitude());
                mReceivedPoiEntity.setLongitude(location.getLongitude());
            }
        } else
        {
            double latitude     = mReceivedPoiEntity.getLatitude();
            double longitude    = mReceivedPoiEntity.getLongitude();
            Location location = new Location("previous activity provider");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            mAlertMapAdapter.mLocation = location;
            mAlertMapAdapter.mZoomAtFirst = true;
        }

        // The adapter holds a reference to the entity itself, so direction changes made in
        // onItemSelected show up through notifyChanged without a new adapter.
        mAlertMapAdapter.mEntity = mReceivedPoiEntity;

        //-- ui Go to map activity
        mGoToMapButton = (TextView) findViewById(R.id.modify_map_button);
        mGoToMapButton.setOnClickListener(this);

        //-------
        //-- ui map
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // commitAllowingStateLoss lets this run from onActivityResult and the user callback even
        // after the activity state has been saved.
        transaction.replace(R.id.map_container, new PoiMapWithUserFragment());
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        ABELog.d(TAG, "###### onDestroy #####");
        unbindAllServices();
        CreditManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onInitFragment(Fragment fragment) {
        if (fragment instanceof PoiMapWithUserFragment) {
            ((PoiMapWithUserFragment) fragment).setAdapter(mAlertMapAdapter);
        }
    }

    private void updateUIRoadName(String roadName) {
        ABELog.d(TAG, "updateUIRoadName roadName = " + roadName);
        // A null name leaves the previous text in place.
        if (roadName != null)
            mRoadNameTextView.setText(roadName);
    }

    /*******************************************************************************************
     *  Listen to Spinners item selection
     *******************************************************************************************/
    @Override
    public void onItemSelected(AdapterView<?> spinner, View textViewSelected, int position,
            long id) {
        // Each branch writes the picked value straight into the entity, so the entity follows the
        // screen even before validatePoi reads the spinners again.
        if (spinner == mPoiFlashDirectionSpinner) {
            int frontOrBack = mPoiFlashDirections.get(position).mObject;
            mReceivedPoiEntity.setFrontOrBack(frontOrBack);
            //-- change radar direction...
            mAlertMapAdapter.notifyChanged();
        } else if (spinner == mPoiTypeSpinner) {
            int type = mPoiTypes.get(position).mObject;
            mPOItypeImageView.setImageDrawable(PoiEntityUtils.getPoiEntityDrawable(this, type));
            mPOItypeImageView.setBackgroundColor(PoiEntityUtils.getPoiEntityColor(type));
            mReceivedPoiEntity.setType(type);
        } else if (spinner == mPoiSpeedSpinner) {
            int speed = mPoiSpeeds.get(position).mObject;
            mReceivedPoiEntity.setSpeed(String.valueOf(speed));
        } else if (spinner == mPoiStateSpinner) {
            int state = mPoiState.get(position).mObject;
            ABELog.d(TAG, "onItemSelected state = " + state);
            // State 5, and any choice in create mode, leaves the entity's state untouched here;
            // create mode sets the state only in validatePoi.
            if (state != 5 && !mCreateNewPoi)
                mReceivedPoiEntity.setState(state);

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
    /*******************************************************************************************
     * Listen to click
     *******************************************************************************************/

    @Override
    public void onClick(View v) {
        ABELog.d(TAG, "onClick");
        switch (v.getId()) {
            case R.id.cancel_new_poi:
                // Finishes without setResult, so the caller gets the default RESULT_CANCELED and
                // nothing is sent.
                finish();
                break;
            case R.id.validate_new_poi:
                ABELog.d(TAG, "onClick validate_new_poi");
                validatePoi();
                break;
            case R.id.modify_map_button:
                Intent intentMapAlertActivity = new Intent(this, CreateNewPoiMapActivity.class);
                // onActivityResult replaces mReceivedPoiEntity with the entity the map activity
                // sends back under the same key.
                intentMapAlertActivity.putExtra("flag_intent_poi", mReceivedPoiEntity);
                startActivityForResult(intentMapAlertActivity, REQUEST_CODE_MAP);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the spinners and text fields back into the entity, then sends it through the download
     * service; nothing is sent while the service is not bound.
     */
    private void validatePoi() {
        if (mCreateNewPoi) {
            String roadEnd = null;
            ABELog.e(TAG, "validatePoi, create new poi");
            roadEnd = mAddRoadEditText.getText().toString();
            if (roadEnd.length() > 0) {
                // Rejoins the two road parts split in initUI, so "A/B" and "C/D" give "A/B/C/D";
                // an empty extra part keeps only the road name view's text.
                String concactStr = String.format("%s/%s", mRoadNameTextView.getText().toString(), roadEnd);
                mReceivedPoiEntity.setRoad(concactStr);
            } else
                mReceivedPoiEntity.setRoad(mRoadNameTextView.getText().toString());

            mReceivedPoiEntity.setTown(mCityNameTextView.getText().toString());
            Integer type = mPoiTypeSpinnerAdapter.getObjectToSend(mPoiTypeSpinner.getSelectedItemPosition());
            mReceivedPoiEntity.setType(type);
            String speed = mPoiSpeedSpinnerAdapter.getObjectToSend(mPoiSpeedSpinner.getSelectedItemPosition()).toString();
            mReceivedPoiEntity.setSpeed(speed);
            int radarDirection = mPoiFlashDirectionSpinnerAdapter.getObjectToSend(mPoiFlashDirectionSpinner.getSelectedItemPosition());
            mReceivedPoiEntity.setFrontOrBack(radarDirection);
            // In create mode sens is always "1" and the last update time is the current clock time
            // in milliseconds.
            mReceivedPoiEntity.setSens("1");
            mReceivedPoiEntity.setLastUpdateTime(System.currentTimeMillis());
            if (mBoundDownloadService) {
                ABELog.d(TAG, "onClick startCreateNewPoi");
                // Set before the request starts so the listener's single decrement reaches zero.
                numberOfListenerToWaitBeforeFinish = 1;
                int state = mPoiStateAdapter.getObjectToSend(mPoiStateSpinner.getSelectedItemPosition());
                ABELog.e(TAG, "validatePoi, create new poi state = " + state);
                mReceivedPoiEntity.setState(state);
                mServiceDownloadService.startCreateNewPoi(mReceivedPoiEntity, mCreateNewPoiListener);
            }
        } else {
            ABELog.d(TAG, "validatePoi, updatePoi");
            // The update payload copies bearing, sens, geohash and coordinates unchanged from the
            // entity and takes road, town, direction, speed and type from the screen; each edited
            // value is mirrored into mReceivedPoiEntity so the returned entity matches what was
            // sent.
            POIEntity4Update poiEntity4Update = new POIEntity4Update();
            String bareing = mReceivedPoiEntity.getBearing();
            poiEntity4Update.setBearing(bareing);

            String sens = mReceivedPoiEntity.getSens();
            poiEntity4Update.setSens(sens);

            String geohash = mReceivedPoiEntity.getGeohash();
            poiEntity4Update.setGeohash(geohash);

            double latitude = mReceivedPoiEntity.getLatitude();
            poiEntity4Update.setLatitude(latitude);

            double longitude = mReceivedPoiEntity.getLongitude();
            poiEntity4Update.setLongitude(longitude);

            String roadStart = mRoadNameTextView.getText().toString();
            String roadEnd = mAddRoadEditText.getText().toString();
            if (roadEnd.length() > 0) {
                String concactStr = String.format("%s/%s", roadStart, roadEnd);
                poiEntity4Update.setRoad(concactStr);
                mReceivedPoiEntity.setRoad(concactStr);
            } else {
                poiEntity4Update.setRoad(roadStart);
                mReceivedPoiEntity.setRoad(roadStart);
            }

            String city = mCityNameTextView.getText().toString();
            mReceivedPoiEntity.setTown(city);
            poiEntity4Update.setTown(city);

            int frontOrBack = mPoiFlashDirectionSpinnerAdapter.getObjectToSend(mPoiFlashDirectionSpinner.getSelectedItemPosition());
            poiEntity4Update.setFrontOrBack(frontOrBack);
            mReceivedPoiEntity.setFrontOrBack(frontOrBack);

            String speed = mPoiSpeedSpinnerAdapter.getObjectToSend(mPoiSpeedSpinner.getSelectedItemPosition()).toString();
            poiEntity4Update.setSpeed(speed);
            mReceivedPoiEntity.setSpeed(speed);

            Integer type = mPoiTypeSpinnerAdapter.getObjectToSend(mPoiTypeSpinner.getSelectedItemPosition());
            poiEntity4Update.setType(type);
            mReceivedPoiEntity.setType(type);
            mReceivedPoiEntity.setLastUpdateTime(System.currentTimeMillis());
            if (mBoundDownloadService) {
                // The state action picks the requests: 5 sends an update only, 0 or 2 sends an
                // update and a stick with the counter at 2, and 1, 3 or 4 deletes by geohash. Any
                // other value sends nothing and leaves the screen open.
                int state = mPoiStateAdapter.getObjectToSend(mPoiStateSpinner.getSelectedItemPosition());
                ABELog.d(TAG, "updatePoi state = " + state);

                // 5 never overwrites the stored state; other values are set before the requests so
                // the entity sent and returned carries them.
                if (state != 5)
                    mReceivedPoiEntity.setState(state);

                if (state == 5) {
                    numberOfListenerToWaitBeforeFinish = 1;
                    mServiceDownloadService.updatePoi(poiEntity4Update, mReceivedPoiEntity, mUpdateListener);
                } else if (state == 0 || state == 2) {
                    numberOfListenerToWaitBeforeFinish = 2;
                    mServiceDownloadService.updatePoi(poiEntity4Update, mReceivedPoiEntity, mUpdateListener);
                    mServiceDownloadService.stickPoi(mReceivedPoiEntity.getGeohash(), mStickListener);
                } else if (state == 1 ||
                        state == 3 ||
                        state == 4) {
                    // deletePoi takes no listener, so the entity is returned with RESULT_OK and
                    // the activity finishes without waiting for any reply.
                    mServiceDownloadService.deletePoi(mReceivedPoiEntity.getGeohash());
                    Intent intentResult          = new Intent();
                    intentResult.putExtra("flag_intent_poi", mReceivedPoiEntity);
                    setResult(RESULT_OK, intentResult);
                    finish();
                }
            }
        }
    }

    private void unbindAllServices() {
        // onCreate always binds, so the binding is released even if the service never connected
        // or has disconnected.
        unbindService(mConnectionDownloadService);
        // Cleared so later code does not treat the unbound service as usable.
        mBoundDownloadService = false;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ABELog.d(TAG, "onActivityResult");
        // Only a successful map result reloads; cancelling the map keeps the current entity and
        // screen. mMapWasConsulted is set before initUI so a new POI is centred on the chosen
        // coordinates rather than the default.
        if (requestCode == REQUEST_CODE_MAP && resultCode == RESULT_OK) {
            //Get AbePoiEntity modified
            mMapWasConsulted = true;
            mReceivedPoiEntity = (AbePoiEntity) data.getSerializableExtra("flag_intent_poi");
            mAlertMapAdapter.mZoomAtFirst = true;
            initUI(mReceivedPoiEntity);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onUserObtained(UserEntity user) {
        if (user != null && user.getAdmin()) {
            mPoiStateSpinner.setVisibility(View.VISIBLE);
        } else {
            mPoiStateSpinner.setVisibility(View.GONE);
        }
        // Rebuilds the screen once the user is known, because initUI chooses between the admin and
        // non-admin state actions from CreditManager's user.
        initUI(mReceivedPoiEntity);
    }

    /**
     * A failed lookup leaves the screen as initUI last built it.
     */
    @Override
    public void onUserObtainedFailed() {
    }

    /** Label shown in a spinner together with the value it stands for. */
    public class ContentSpinnerDescriptor<T> {
        public String mStringToDisplay;
        /**
         * Value written into the entity when its label is picked; all lists here use Integer
         * values.
         */
        public T mObject;

        public ContentSpinnerDescriptor(String strToDisplay, T obj) {
            mStringToDisplay = strToDisplay;
            mObject = obj;
        }
    }
}
