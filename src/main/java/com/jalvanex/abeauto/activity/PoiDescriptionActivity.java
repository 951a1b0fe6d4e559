/*
 * Shows one POI entity, passed as the serializable extra "flag_intent_poi", as text fields plus a
 * map fragment fed by a MapAdapter. initUI fills every view and also sets RESULT_OK with the
 * entity, so the caller gets it back even when the user just leaves. The Edit action opens
 * CreateNewPoiActivity with request code 12. When that returns, an entity in state 4 is passed on
 * to the caller and this screen closes; any other entity runs initUI again.
 */
package com.jalvanex.abeauto.activity;

import abe.android.entity.AbePoiEntity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalvanex.abeauto.adapters.MapAdapter;
import com.jalvanex.abeauto.fragment.PoiMapWithUserFragment;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.PoiEntityUtils;

import dgirard.radar.R;

public class PoiDescriptionActivity extends APoiActivity {

	private static final String TAG = "PoiDescriptionActivity";

	/**
	 * Public code for callers that start this activity; this class uses 12 for its own edit
	 * request.
	 */
	public static final int POI_DESCRIPTION_REQUEST_CODE = 523;
	
	private TextView mCityName;
	private TextView mSpeedLimit;
	private TextView mType;
	private TextView mThanksCount;
	private TextView mContestedCount;
	private TextView mRoadName;
	private RatingBar mRatingBar;
	private TextView mFlashDirection;
	private View mAlertIndicationLayout;
	
	/**
	 * Holds the POI location and entity for the map; its entity is also the one handed to the edit
	 * screen.
	 */
	private MapAdapter mMapAdapter;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get intent with Entity to display
		AbePoiEntity temporyPoi = (AbePoiEntity) getIntent().getSerializableExtra("flag_intent_poi");
		// The layout has to be set before initUI looks up its views.
		setContentView(R.layout.activity_alert_description);
		initUI(temporyPoi);
	}

	private void initUI(AbePoiEntity pEntity) {
		ABELog.d(TAG, "initUI");
		Intent returnIntent = new Intent();
		// The result is set at once, so leaving by back or up returns the entity now shown with
		// RESULT_OK.
		returnIntent.putExtra("flag_intent_poi", pEntity);
		setResult(RESULT_OK,returnIntent);

		mCityName = (TextView) findViewById(R.id.alert_indication_city);
		String city = pEntity.getTown();
		if (city != null && city.length() > 0) {
			mCityName.setText(city);
		} else {
			mCityName.setText(getString(R.string.unknown_value));
		}

		mSpeedLimit = (TextView) findViewById(R.id.alert_indication_speed_limit);
		String speedLimit = pEntity.getSpeed();
		// An empty value or "0" shows the "not defined" text; for example, "90" is shown as is.
		if (speedLimit != null && speedLimit.length() > 0 && speedLimit.compareTo("0") != 0) {
			mSpeedLimit.setText(speedLimit);
		} else {
			mSpeedLimit.setText(getString(R.string.not_define));
		}

		mType = (TextView) findViewById(R.id.alert_indication_icon_type);
		int typePoi = pEntity.getType();
		mType.setText(PoiEntityUtils.getPoiEntityText(this, typePoi));
		mType.setCompoundDrawablesWithIntrinsicBounds(null, PoiEntityUtils.getPoiEntityDrawable(this, typePoi), null, null);
		
		mAlertIndicationLayout = findViewById(R.id.alert_indication_layout);
		mAlertIndicationLayout.setBackgroundColor(PoiEntityUtils.getPoiEntityColor(typePoi));

		mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
		// intValue drops any fractional part, so a score of 3.7 shows three stars.
		mRatingBar.setRating(pEntity.getScore().intValue());
		// Disabled so the stars only show the score and cannot be changed.
		mRatingBar.setEnabled(false);


		mRoadName = (TextView) findViewById(R.id.alert_info_road_name);
		String updatedRoadName = pEntity.getRoad();
		if (updatedRoadName != null && updatedRoadName.length() > 0) {
			mRoadName.setText(pEntity.getRoad());
		} else {
			mRoadName.setText(getString(R.string.unknown_value));
		}
		mFlashDirection = ((TextView) findViewById(R.id.alert_info_radar_flash_direction));
		mFlashDirection.setText(PoiEntityUtils.getPoiEntityFlashDirection(this, pEntity.getFrontOrBack()));

		mThanksCount = (TextView) findViewById(R.id.alert_info_thanks_count);
		mThanksCount.setText(String.valueOf(pEntity.getNbPlus()));

		mContestedCount = (TextView) findViewById(R.id.alert_info_contest_count);
		mContestedCount.setText(String.valueOf(pEntity.getNbMinus()));

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.alert_activity_title));
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// A new map fragment replaces the old one each time initUI runs; commitAllowingStateLoss
		// does not throw if the activity state was already saved.
		ft.replace(R.id.map_container, new PoiMapWithUserFragment());
		ft.commitAllowingStateLoss();
		
		// Construct map adapter with POI entity
		mMapAdapter = new MapAdapter();
		
		// The provider string is only a label; only latitude and longitude are used.
		Location poiLocation = new Location("entity provider");
		poiLocation.setLatitude(pEntity.getLatitude());
		poiLocation.setLongitude(pEntity.getLongitude());
		// The map fragment gets this adapter later, in onInitFragment.
		mMapAdapter.mLocation = poiLocation;
		mMapAdapter.mEntity = pEntity;
	}

	@Override
	public void onInitFragment(Fragment pCurrentFragment) {
		// If the map task fragment triggers
		if (pCurrentFragment instanceof PoiMapWithUserFragment) {
			((PoiMapWithUserFragment)pCurrentFragment).setAdapter(mMapAdapter);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		// The Edit item is found by its order (1), not its id (0), in onOptionsItemSelected.
		MenuItem menuItem = pMenu.add(0, 0, 1, "Edit");
		menuItem.setIcon(R.drawable.btn_settings_dark);
		MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

	    return super.onCreateOptionsMenu(pMenu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up finishes, which returns the result set in initUI.
			finish();
			return true;
		default:
			// The menu item order decides the action; order 1 is Edit.
			int iconIndex = item.getOrder();
			ABELog.d(TAG, "onOptionsItemSelected order = " + iconIndex);
			switch (iconIndex) {
			case 1:
				// Edit activity
				intent = new Intent(this, CreateNewPoiActivity.class);
				intent.putExtra("flag_intent_poi", mMapAdapter.mEntity);
				// Request code 12 is what onActivityResult checks for.
				startActivityForResult(intent, 12);
				break;
			default:
				break;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ABELog.d(TAG, "onActivityResult");
		// Other request codes or a cancelled edit change nothing here.
		if (requestCode == 12 && resultCode == RESULT_OK) {
			if (data != null) {
				AbePoiEntity resultPoiEntity = (AbePoiEntity) data.getSerializableExtra("flag_intent_poi");
				ABELog.d(TAG, "onActivityResult resultEntity.getState() = " + resultPoiEntity.getState());
				// State 4: the POI was deleted in the edit screen
				if(resultPoiEntity.getState() == 4){
					ABELog.d(TAG, "onActivityResult finish");
					Intent returnIntent = new Intent();
					returnIntent.putExtra("flag_intent_poi", resultPoiEntity);
					setResult(RESULT_OK,returnIntent);
					finish();
				} else {
					// Any other state rebuilds the screen with the edited entity, including a
					// fresh map fragment. The intent takes it too, as onCreate rebuilds from it
					// after a rotation.
					getIntent().putExtra("flag_intent_poi", resultPoiEntity);
					initUI(resultPoiEntity);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
