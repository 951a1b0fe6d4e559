/*
 * Shows the preference screen loaded from R.xml.preferences. While it is open, the volume keys
 * adjust the voice-call stream instead of the default one.
 */
package com.jalvanex.abeauto.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import dgirard.radar.R;

public class PreferencesActivity extends PreferenceActivity {
	
	AudioManager audioManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL); 
		addPreferencesFromResource(R.xml.preferences);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem pMenuItem) {
		return super.onOptionsItemSelected(pMenuItem);
	}
	

}
