/*
 * Shows the current road name, plus sound and luminosity icons whose drawable level reflects
 * FragmentRoadInfoAdapter flags. The host given to onAttach must implement
 * FragmentRoadInfo_EventListener, which receives the icon clicks routed through this class's
 * onClick. Adapter changes reach refreshUI through a DataSetObserver that posts to a main-looper
 * Handler, and onDetach unregisters that observer.
 */
package com.jalvanex.abeauto.fragment;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvanex.abeauto.adapters.FragmentRoadInfoAdapter;
import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;
import com.jalvanex.abelib.util.ABELog;

import dgirard.radar.R;

public class FragmentRoadInfo extends ABaseFragment implements View.OnClickListener {

  private static final String TAG = "FragmentRoadInfo";
  private TextView mRoadTextView;
  private ImageView mIconSound;
  private ImageView mIconLuminosity;
  /**
   * Replaced in onActivityCreated by the road-name-unknown resource string, which is shown
   * whenever the adapter gives no road name.
   */
  private String mEmptyRoadNameText = "";
  protected FragmentRoadInfoAdapter mAdapter;
  protected DataSetObserver mObserver = new DataFragmentObserver();
  private FragmentRoadInfo_EventListener mListener;

  @Override
  public void onAttach(ABaseFragmentHandler f) {
    try {
      mListener = (FragmentRoadInfo_EventListener) f;
    } catch (ClassCastException e) {
      throw new ClassCastException(ABaseFragmentHandler.class.getCanonicalName() + " must extends "
          + this.getClass().getCanonicalName() + "_EventListener");
    }
  };

  @Override
  public void onDetach() {
    ABELog.d(TAG, "onDetach and unregister observer");
    if (mAdapter != null) {
      // Unregisters before super.onDetach so the adapter stops notifying a detached fragment.
      mAdapter.unregisterObserver(mObserver);
    }
    super.onDetach();
  }

  private class DataFragmentObserver extends DataSetObserver {

    @Override
    public void onChanged() {
      ABELog.d(TAG, "DataFragmentObserver onChanged");
      mHandler.sendEmptyMessage(0);
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ABELog.d(TAG, "onCreateView");
    final View ret = inflater.inflate(R.layout.fragment_road_info, container, false);
    initUI(ret);
    return ret;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    mEmptyRoadNameText = this.getString(R.string.road_name_unknown);
    super.onActivityCreated(savedInstanceState);
  }

  public void setAdapter(FragmentRoadInfoAdapter adapter) {
    this.mAdapter = adapter;
    try {
      // A null adapter skips registration, but a refresh is still posted below; refreshUI then
      // does nothing.
      if (mAdapter != null) {
        this.mAdapter.registerObserver(mObserver);
      }
    } catch (Exception e) {

    }
    mObserver.onChanged();
  }

  @SuppressLint("HandlerLeak")
  private final Handler mHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      refreshUI();
    }
  };

  private void refreshUI() {
    if (mAdapter == null) {
      return;
    }
    // A reset only hides the road name; the sound and luminosity icons below are still refreshed.
    if (mAdapter.resetUI) {
      this.resetUi();
    } else {
      this.onRoadNameChange(mAdapter.roadCurrentName);
    }
    if (mAdapter.isThereSound) {
      // Level 0 stands for sound on and day mode, level 1 for the opposite. The image shown for
      // each level comes from the icons' drawables.
      mIconSound.setImageLevel(0);
    } else {
      mIconSound.setImageLevel(1);
    }
    if (mAdapter.isDayMode) {
      mIconLuminosity.setImageLevel(0);
    } else {
      mIconLuminosity.setImageLevel(1);
    }
  }

  private void initUI(View root) {
    ABELog.d(TAG, "initUI");
    mRoadTextView = (TextView) root.findViewById(R.id.road_name_textview);
    mRoadTextView.setVisibility(View.VISIBLE);
    mIconSound = (ImageView) root.findViewById(R.id.icon_volume);
    mIconSound.setOnClickListener(this);
    mIconLuminosity = (ImageView) root.findViewById(R.id.icon_luminosity);
    mIconLuminosity.setOnClickListener(this);
  }

  private void resetUi() {
    // INVISIBLE rather than GONE, so the text keeps its space in the layout.
    mRoadTextView.setVisibility(View.INVISIBLE);
  }

  private void onRoadNameChange(String roadName) {
    // Made visible again here, which undoes a previous resetUi.
    mRoadTextView.setVisibility(View.VISIBLE);
    if (roadName != null && roadName.length() > 0) {
      mRoadTextView.setText(roadName);
    } else {
      mRoadTextView.setText(mEmptyRoadNameText);
    }
  }

  @Override
  public void onClick(View v) {
    // Both icons registered this fragment as their click listener in initUI, so the view id tells
    // which listener method to call.
    switch (v.getId()) {
      case R.id.icon_luminosity:
        mListener.onIconLuminosityClicked();
        break;
      case R.id.icon_volume:
        mListener.onIconVolumeClicked();
      default:
        break;
    }
  }

  public static interface FragmentRoadInfo_EventListener {
    public void onIconVolumeClicked();
    public void onIconLuminosityClicked();
  }
}
