/*
 * Lets the user place and orient a point of interest on a map, then hands it back to the caller.
 * onCreate reads the AbePoiEntity passed in the intent, seeds the rotation seek bar, city field
 * and marker from it, binds RouteService and installs a SimplePoiMapFragment, which gets
 * mAlertMapAdapter through onInitFragment. Position changes reported by the fragment are stored in
 * mLatLng and trigger throttled road and city lookups. Those answers, like geocoding results for
 * typed city names, come back through the RouteService listener callbacks. Any click finishes the
 * activity, and only the validate button first writes the edited values into the entity and
 * returns it with RESULT_OK.
 */
package com.jalvanex.abeauto.activity;

import abe.android.entity.AbePoiEntity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvanex.abeauto.adapters.MapAdapter;
import com.jalvanex.abeauto.adapters.SearchAdapter;
import com.jalvanex.abeauto.fragment.SimplePoiMapFragment;
import com.jalvanex.abelib.business.address.Address;
import com.jalvanex.abelib.util.ABELog;
import com.pelnoria.abelib.service.RouteService;
import com.google.android.gms.maps.model.LatLng;

import dgirard.radar.R;

import java.util.ArrayList;
import java.util.List;

public class CreateNewPoiMapActivity extends APoiActivity implements SeekBar.OnSeekBarChangeListener,
	RouteService.RouteServiceListener, View.OnClickListener, AdapterView.OnItemClickListener,
	SimplePoiMapFragment.Listener {

    private static final String TAG = "CreateNewPoiMapActivity";

    /**
     * Static, so it is shared by every instance; createMarkers refills keys 0, 1 and 3 on each
     * onCreate, and updateUIMarker looks a bitmap up by the entity's front-or-back value.
     */
    private static final SparseArray<Bitmap> mMarkers = new SparseArray<Bitmap>();

    /**
     * Time in milliseconds of the last road and city request; starting at 0 lets the first
     * updateRoute call through.
     */
    private long mLastRouteUpdate = 0;

    private View mSaveView, mCancelView;
    private ImageView mUserOverlay;
    private SeekBar mPoiRotationSeekBar;
    private SearchAdapter mSearchAdapter;
    private TextView mRoadNameTextView;
    private MapAdapter mAlertMapAdapter;
    private RouteService mRoadService;
    private boolean mRoadServiceBound = false;
    /**
     * Angle the overlay was last rotated to, used as the start of the next rotation animation.
     */
    private int mOldRotation;
    private String mCurrentRouteName = "";
    private String mCurrentCityName = "";
    /**
     * Latest map position from onLocationChange; validatePoi stores it in the entity.
     */
    private LatLng mLatLng;
    private AbePoiEntity mReceivedPoiEntity;
    private List<Address.GeoCoding> mGeoCodingList;
    private AutoCompleteTextView mCityNameEditText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	getSupportActionBar().hide();
	final Intent intentRoadService = new Intent(this, RouteService.class);
	// Binding is asynchronous, so mRoadService is only usable once onServiceConnected sets
	// mRoadServiceBound.
	bindService(intentRoadService, mConnectionRoadService,
		Context.BIND_AUTO_CREATE);

	mReceivedPoiEntity = (AbePoiEntity) getIntent().getSerializableExtra(
		"flag_intent_poi");

	createMarkers();
	setContentView(R.layout.activity_create_poi_map);

	mCancelView = findViewById(R.id.cancel_new_poi);
	mCancelView.setOnClickListener(this);

	mSaveView = findViewById(R.id.validate_new_poi);
	mSaveView.setOnClickListener(this);

	mUserOverlay = (ImageView) findViewById(R.id.new_poi_overlay);
	mRoadNameTextView = (TextView) findViewById(R.id.road_name_textview);

	mPoiRotationSeekBar = (SeekBar) findViewById(R.id.poi_rotation_seekbar);
	mPoiRotationSeekBar.setOnSeekBarChangeListener(this);
	// Progress therefore ranges from 0 to 360 and is used directly as the bearing in degrees.
	mPoiRotationSeekBar.setMax(360);

	// The listener is already attached, so setProgress below also runs onProgressChanged, which
	// rotates the overlay and sets mOldRotation to the initial bearing.
	if (mReceivedPoiEntity != null) {
	    final String bearing = mReceivedPoiEntity.getBearing();
	    if (bearing != null && bearing.length() > 0) {

		float bearingFloat = Float.valueOf(bearing);
		final String sens = mReceivedPoiEntity.getSens();
		// Opposite direction: turn the bearing around
		if (Integer.valueOf(sens) == -1) {
		    // For example a bearing of 270 with sens -1 becomes 450 % 360 = 90.
		    bearingFloat = (bearingFloat + 180) % 360;
		}
		// Java's % keeps the sign, so a stored -90 stays -90 and is moved into range here as 270.
		if (bearingFloat < 0) {
		    bearingFloat += 360;
		}

		mPoiRotationSeekBar.setProgress((int) bearingFloat);
	    }
	}

	mCityNameEditText = (AutoCompleteTextView) findViewById(R.id.alert_city_name_edittext);
	if (mReceivedPoiEntity != null) {
	    final String town = mReceivedPoiEntity.getTown();
	    if (town != null && town.length() > 0) {
		mCurrentCityName = town;
		mCityNameEditText.setText(town);
	    }
	}

	mCityNameEditText.setOnKeyListener(new View.OnKeyListener() {

	    @Override
	    public boolean onKey(final View v, final int keyCode,
		    final KeyEvent event) {
		ABELog.d(TAG, "mCityNameEditText onKey");
		boolean caught = false;
		// Only the key-down half of Enter is handled; returning true consumes it so the field does
		// not act on it further.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
		    switch (keyCode) {
		    case KeyEvent.KEYCODE_ENTER:
			caught = true;
			mCurrentCityName = mCityNameEditText.getText()
				.toString();
			final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
				mCityNameEditText.getWindowToken(), 0);
			break;
		    default:
			break;
		    }
		}
		return caught;
	    }
	});

	mCityNameEditText.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged(final CharSequence s, final int start,
		    final int before, final int count) {
	    }

	    @Override
	    public void beforeTextChanged(final CharSequence s, final int start,
		    final int count, final int after) {
	    }

	    @Override
	    public void afterTextChanged(final Editable s) {
		ABELog.d(
			TAG,
			"mCityNameEditText afterTextChanged text = "
				+ s.toString());
		// Searches only once more than 3 characters are typed and the text differs, ignoring case,
		// from the current city name. Callers that set mCurrentCityName before setting the field's
		// text, as in onObtainedRoadAndCityName, therefore do not trigger a geocoding query.
		if ((mCurrentCityName == null || !mCurrentCityName
			.equalsIgnoreCase(mCityNameEditText.getText()
				.toString())) && s.length() > 3) {
		    searchForQuery(mCityNameEditText.getText().toString());
		}
	    }
	});

	mCityNameEditText.setOnItemClickListener(this);

	mGeoCodingList = new ArrayList<Address.GeoCoding>();
	// The adapter holds this same list, so onObtainedGeocoding refills it in place instead of
	// replacing it.
	mSearchAdapter = new SearchAdapter(this, mGeoCodingList);
	mCityNameEditText.setAdapter(mSearchAdapter);

	mAlertMapAdapter = new MapAdapter();
	final double latitude = mReceivedPoiEntity.getLatitude();
	final double longitude = mReceivedPoiEntity.getLongitude();
	// No initial zoom when the position is this fixed default one
	if (latitude == 46.227672 && longitude == 2.213777) {
	    mAlertMapAdapter.mZoomAtFirst = false;
	} else {

	    mAlertMapAdapter.mZoomAtFirst = true;
	}

	// The provider string only labels this hand-made Location; only its coordinates are set and
	// read.
	final Location location = new Location("previous activity provider");
	location.setLatitude(latitude);
	location.setLongitude(longitude);

	mAlertMapAdapter.mLocation = location;

	// Runs after the seek bar was set, so the chosen marker is shown at the initial bearing.
	updateUIMarker(mReceivedPoiEntity.getFrontOrBack());

	final FragmentTransaction transaction = getSupportFragmentManager()
		.beginTransaction();
	transaction.replace(R.id.map_container, new SimplePoiMapFragment());
	// commitAllowingStateLoss lets the transaction go through even if the activity state was
	// already saved.
	transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
	ABELog.d(TAG, "onResume");
	// On a first start the service is usually not connected yet, so this does nothing and
	// onServiceConnected makes the request instead.
	updateRoute(mAlertMapAdapter.mLocation.getLatitude(),
		mAlertMapAdapter.mLocation.getLongitude());
	super.onResume();
    }

    @Override
    public void onDestroy() {
	ABELog.d(TAG, "###### onDestroy service #####");
	unbindAllServices();
	super.onDestroy();
    }

    @Override
    public void onInitFragment(final Fragment fragment) {
	// Called by the map fragment once it is created, to receive the shared map adapter.
	if (fragment instanceof SimplePoiMapFragment) {
	    ((SimplePoiMapFragment) fragment).setAdapter(mAlertMapAdapter);
	}
    }

    private void searchForQuery(final String query) {
	ABELog.d(TAG, "searchForQuery query = " + query);
	// Queries typed before the service connects are dropped, not queued.
	if (mRoadServiceBound) {
	    mRoadService.getGeoCoding(query);
	}
    }

    private void updateUIRoadName(final String roadName) {
	ABELog.d(TAG, "updateUIRoadName roadName = " + roadName);
	if (roadName != null) {

	    mRoadNameTextView.setText(roadName);
	}
    }

    private void updateUIRotation(final int rotation) {
	ABELog.d(TAG, "updateUIRotation");
	// The overlay rotates about its own centre, from the previous angle to the new one, over 1000
	// ms.
	final RotateAnimation anim = new RotateAnimation(mOldRotation,
		rotation, Animation.RELATIVE_TO_SELF, 0.5f,
		Animation.RELATIVE_TO_SELF, 0.5f);
	mOldRotation = rotation;
	anim.setInterpolator(new LinearInterpolator());
	anim.setDuration(1000);
	anim.setFillEnabled(true);
	// Fill-after keeps the overlay at the final angle once the animation ends, so the rotation
	// persists.
	anim.setFillAfter(true);
	mUserOverlay.startAnimation(anim);
    }

    private void updateUIMarker(final int frontOrBack) {
	ABELog.d(TAG, "updateUIMarker");
	final Bitmap bitmap = mMarkers.get(frontOrBack);
	if (bitmap != null) {
	    mUserOverlay.setImageBitmap(bitmap);
	    // Animating from mOldRotation to itself simply reapplies the current angle to the new
	    // bitmap.
	    updateUIRotation(mOldRotation);
	}
    }

    @Override
    public void onObtainedRoadAndCityName(final String roadName,
	    final String cityName) {
	// The service may call back from any thread, so views are only updated through runOnUiThread.
	runOnUiThread(new Runnable() {

	    @Override
	    public void run() {
		ABELog.d(TAG, "onObtainedRoadAndCityName roadName = " + roadName
			+ ", city = " + cityName);
		if (roadName != null) {
		    mCurrentRouteName = roadName;
		    updateUIRoadName(mCurrentRouteName);
		}
		if (cityName != null) {
		    mCurrentCityName = cityName;
		    updateUICityName(mCurrentCityName);
		}
	    }
	});
    }

    @Override
    public void onObtainedGeocoding(
	    final ArrayList<Address.GeoCoding> geoCodingList) {
	runOnUiThread(new Runnable() {

	    @Override
	    public void run() {
		// Cleared before the null check, so a null result empties the suggestion list.
		mGeoCodingList.clear();
		if (geoCodingList != null) {
		    ABELog.d(
			    TAG,
			    "onObtainedGeocoding on result obtained res size = "
				    + geoCodingList.size());
		    mGeoCodingList.addAll(geoCodingList);
		}
		mSearchAdapter.notifyDataSetChanged();
	    }
	});
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress,
	    final boolean fromUser) {
	// Called for user drags and for setProgress alike.
	updateUIRotation(progress);
    }

    @Override
    public void onClick(final View v) {
	ABELog.d(TAG, "onClick");
	switch (v.getId()) {
	case R.id.validate_new_poi:
	    ABELog.d(TAG, "onClick validate_new_poi");
	    validatePoi();
	    break;
	default:
	    break;
	}
	// Both buttons end the activity; only validate sets a result first.
	finish();
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }

    private void validatePoi() {
	// The seek bar value already includes any flip done in onCreate, which is why sens is reset to
	// "1" below.
	final int bearing = mPoiRotationSeekBar.getProgress();
	mReceivedPoiEntity.setBearing(String.valueOf(bearing));
	mReceivedPoiEntity.setSens("1");
	mReceivedPoiEntity.setLatitude(mLatLng.latitude);
	mReceivedPoiEntity.setLongitude(mLatLng.longitude);
	final String roadName = mRoadNameTextView.getText().toString();
	mReceivedPoiEntity.setRoad(roadName);
	mReceivedPoiEntity.setTown(mCurrentCityName);
	mReceivedPoiEntity.setCreationDate(System.currentTimeMillis());

	final Intent intent = new Intent();
	intent.putExtra("flag_intent_poi", mReceivedPoiEntity);
	setResult(RESULT_OK, intent);
    }

    private void updateUICityName(final String cityName) {
	ABELog.d(TAG, "updateUICityName cityName =" + cityName);
	if (cityName != null) {
	    mCityNameEditText.setText(cityName);
	}
    }

    private void unbindAllServices() {
	if (mRoadServiceBound) {
	    mRoadService.removeListener(this);
	}
	// onCreate always binds, so the binding is released even if the service never connected or
	// has disconnected.
	unbindService(mConnectionRoadService);
	mRoadServiceBound = false;
    }

    private void createMarkers() {
	// Key 2 is never filled, so updateUIMarker leaves the overlay unchanged for that value.
	mMarkers.put(0, BitmapFactory.decodeResource(
		getResources(), R.drawable.marker_detail_front));
	mMarkers.put(1, BitmapFactory.decodeResource(
		getResources(), R.drawable.marker_detail_back));
	mMarkers.put(3, BitmapFactory
		.decodeResource(getResources(),
			R.drawable.marker_detail_unknown));
    }

    private void updateRoute(final Double latitude, final Double longitude) {
	ABELog.d(TAG, "updateRoute");

	if (mRoadServiceBound) {

	    final long currentTime = System.currentTimeMillis();
	    // Limits lookups to one every 4000 ms: after a request at t = 10000, a call at 12000 is
	    // skipped and one at 14000 goes through.
	    if (currentTime >= mLastRouteUpdate + 4 * 1000) {
		mLastRouteUpdate = currentTime;

		ABELog.d(TAG, "updateRoute getRoadName");

		mRoadService.getRoadAndCityName(latitude, longitude);
	    }
	}
    }

    /**
     * On connection it registers this activity as listener, marks the service bound and requests
     * the road and city for the current map location.
     */
    private final ServiceConnection mConnectionRoadService = new ServiceConnection() {
	@Override
	public void onServiceConnected(final ComponentName className,
		final IBinder service) {

	    ABELog.d(TAG, "road service onServiceConnected");
	    final RouteService.RoadServiceBinder binder = (RouteService.RoadServiceBinder) service;

	    mRoadService = binder.getService();
	    mRoadService.addListener(CreateNewPoiMapActivity.this);
	    mRoadServiceBound = true;

	    updateRoute(mAlertMapAdapter.mLocation.getLatitude(),
		    mAlertMapAdapter.mLocation.getLongitude());

	}

	@Override
	public void onServiceDisconnected(final ComponentName className) {
	    // Only the flag is cleared; unbindAllServices then skips removeListener but still unbinds.
	    mRoadServiceBound = false;
	}
    };

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
	    final int position, final long id) {
	final Address.GeoCoding geoCoding = mSearchAdapter.getItem(position);
	// Moves the map to the chosen geocoding result and tells the map adapter its data changed.
	mAlertMapAdapter.mLocation = geoCoding.mLocation;
	mAlertMapAdapter.notifyChanged();
	mCurrentCityName = geoCoding.mAddress;
    }

    @Override
    public void onLocationChange(final LatLng latLng) {
	ABELog.d(TAG, "onLocationChange");
	// The map fragment calls this when the position changes; the latest value is what validate
	// saves.
	mLatLng = latLng;
	updateRoute(latLng.latitude, latLng.longitude);
    }
}
