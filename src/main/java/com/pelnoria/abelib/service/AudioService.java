/*
 * Plays road-danger alerts as speech, beeps or sound files, routed either to a Bluetooth headset
 * over SCO or to the loudspeaker. Most public entry points post their work to a private
 * HandlerThread started in onCreate, so they run in order after the posted initialization that
 * creates the preferences, TextToSpeech engine and AudioManager. Each sound path picks a stream
 * with the same test (headset connected and the Bluetooth preference on), starts SCO and requests
 * transient audio focus. Completion callbacks from TTS, the beep timer and the sound timer all end
 * in onAudioStop, which releases SCO and focus only once nothing is still playing.
 */
package com.pelnoria.abelib.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import com.jalvanex.abelib.R;
import com.jalvanex.abelib.business.BluetoothHeadsetConnection;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.PoiEntityUtils;
import com.pelnoria.abelib.receiver.PhoneStateBroadcastReceiver;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class AudioService extends Service implements OnInitListener {

	/********************* Constants *******************/
	private static final String TAG = AudioService.class.getCanonicalName();
	/**
	 * Square-wave tone filled by the static block below; alertBeep plays it at 8000 Hz, so its
	 * 9600 samples last 1.2 s.
	 */
	private static final short[] mBeepData = new short[9600];
	/**
	 * Never written, so it stays 1600 zero samples, 200 ms of silence at 8000 Hz, placed after
	 * each beep as a gap.
	 */
	private static final short[] mWhiteData = new short[1600];

	/********************* Members *********************/
	private SharedPreferences mPreferences;
	private TextToSpeech mTextToSpeech;
	private AudioManager mAudioManager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Bound to the "AbeAudioService" thread's looper; every posted task runs there one at a time,
	 * in posting order.
	 */
	private Handler mServiceHandler;

	/**
	 * Registered with the headset connection singleton in the posted initialization, and set back
	 * to null in onDestroy.
	 */
	private BluetoothHeadsetConnection.BluetoothHeadsetConnectionListener mBluetoothConnectionListener = new BluetoothHeadsetConnection.BluetoothHeadsetConnectionListener() {
		@Override
		public void onBluetoothHeadsetDisconnected() {
			ABELog.d(TAG, "onBluetoothHeadsetDisconnected stopBluetoothSco");
			startBluetoothSco(false);
		}

		@Override
		public void onBluetoothHeadsetConnected() {
			ABELog.d(TAG, "onBluetoothHeadsetConnected startBluetoothSco");
			startBluetoothSco(true);
		}
	};

	private BluetoothScoReceiver mScoReceiver = new BluetoothScoReceiver();

	/**
	 * Last EXTRA_SCO_AUDIO_STATE seen by mScoReceiver; until the first broadcast arrives it is not
	 * CONNECTED, so the routing code asks for SCO a second time.
	 */
	private int mScoState = 0;

	// Attendre 5 secondes entre deux bips
	private long mLastBeep = System.currentTimeMillis();
	/**
	 * Beep count of mCurrentTrack; alertBeep pauses the current track only when a new request
	 * wants a different count.
	 */
	private int mCurrentNbOfBeep;
	/**
	 * Cache of static beep tracks keyed by beep count followed by stream type, e.g. "43" for 4
	 * beeps on STREAM_MUSIC (3); the service owns these tracks and releases each one in onDestroy.
	 */
	private HashMap<String, AudioTrackHolder> mMap = new HashMap<String, AudioTrackHolder>();

	/**
	 * Shared volume for TTS on the speaker, MediaPlayer sounds and beep tracks, capped at 1 by
	 * setTextToSpeechVolume.
	 */
	private float mTextToSpeechVolume = 1;

	private AudioTrack mCurrentTrack;
	
	/**
	 * Completion listener for TTS engines older than ICE_CREAM_SANDWICH_MR1; newer ones get an
	 * UtteranceProgressListener in onCreate instead.
	 */
	private OnUtteranceCompletedListener mTTSlistener = new OnUtteranceCompletedListener() {

		@Override
		public void onUtteranceCompleted(String utteranceId) {
			onAudioStop();
		}
	};

	private MediaPlayer mMediaPlayer;

	/**
	 * True from the start of a beep until mBeepStopRunnable runs; onAudioStop keeps SCO and focus
	 * while it is set.
	 */
	private boolean isBeepPlaying = false;
	/**
	 * Created without a looper argument, so it runs on the thread that builds the service, not on
	 * mServiceHandler's thread.
	 */
	private Handler mBeepStopHandler = new Handler();
	/**
	 * Fires once the beep track's duration has passed, then lets onAudioStop release routing if
	 * TTS is silent too.
	 */
	private Runnable mBeepStopRunnable = new Runnable() {

		@Override
		public void run() {
			isBeepPlaying = false;
			onAudioStop();
		}
	};
	
    /**
     * Local binding only: clients in the same process get the service instance itself through
     * getService.
     */
    public class AudioServiceBinder extends Binder {
        public AudioService getService() {
            //on retourne le service.
            return AudioService.this;
        }
    }

    private final IBinder mBinder = new AudioServiceBinder();


	/**
	 * Static, so it is bound to the looper of the thread that first initializes the class; it
	 * schedules the stop of each playSound clip.
	 */
	private static final Handler mSoundHanlder = new Handler();

	/**
	 * Focus changes are ignored; the class only requests focus before playing and abandons it in
	 * onAudioStop.
	 */
	private static final OnAudioFocusChangeListener mAudioFocusListener = new OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {

		}
	};



	/**
	 * Bip bip
	 */
	static {
		// Each pass writes 12 samples (four at Short.MAX_VALUE, four at 0, four at
		// Short.MIN_VALUE) and ends on index i, so the loop's own i += 1 steps to the next block.
		// At the 8000 Hz rate used by alertBeep, one 12-sample period gives about 667 Hz. The 9600
		// samples hold 800 whole periods, so the tone fills the beep.
		for (int i = 0; i < mBeepData.length; i += 1) {
			mBeepData[i++] = Short.MAX_VALUE;
			mBeepData[i++] = Short.MAX_VALUE;
			mBeepData[i++] = Short.MAX_VALUE;
			mBeepData[i++] = Short.MAX_VALUE;

			mBeepData[i++] = 0;
			mBeepData[i++] = 0;
			mBeepData[i++] = 0;
			mBeepData[i++] = 0;

			mBeepData[i++] = Short.MIN_VALUE;
			mBeepData[i++] = Short.MIN_VALUE;
			mBeepData[i++] = Short.MIN_VALUE;
			// Only this last write leaves i unincremented; because 9600 is a multiple of 12, it
			// lands on index 9599 and the loop condition then ends the fill.
			mBeepData[i] = Short.MIN_VALUE;

		}
	}


	/**
	 * Pairs a cached static track with its length in whole seconds, so a replay can re-arm the
	 * stop timer without recomputing.
	 */
	private class AudioTrackHolder {
		public AudioTrack mAudioTrack;

		public long mTrackDuration;
	}


	@Override
	public IBinder onBind(Intent intent) {
		return this.mBinder;
	}


	@Override
	public void onDestroy() {
		ABELog.d(TAG, "onDestroy");

		// Stops any MediaPlayer sound and TTS before the worker looper quits, so no posted task
		// runs after this point.
		onStop();
		mServiceHandler.getLooper().quit();
		// The pending stop of the last sound would reach the released player.
		mSoundHanlder.removeCallbacksAndMessages(null);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}

		if (mCurrentTrack != null) {
			mCurrentTrack.stop();
		}
		// Every track alertBeep plays is stored in mMap, so this loop also releases mCurrentTrack
		// after the stop above.
		for (AudioTrackHolder holder : mMap.values()) {
			holder.mAudioTrack.release();
		}
		mTextToSpeech.shutdown();
		BluetoothHeadsetConnection.getInstance().setBluetoothHeadsetConnectionListener(null);
		// Pairs with registerReceiver in the posted initialization, so that task must have run
		// before the service is destroyed.
		unregisterReceiver(mScoReceiver);
		super.onDestroy();

	}

	/**
	 * Stops current output without releasing anything; the service stays usable afterwards.
	 */
	public void onStop() {
		stopSound();
		mTextToSpeech.stop();
	}


	@Override
	public void onCreate() {
		ABELog.d(TAG, "onCreate");
		
		// Engine creation, Bluetooth checks and receiver registration run off the main thread;
		// callers' posted tasks queue behind this one.
		HandlerThread thread = new HandlerThread("AbeAudioService");
		thread.start();

		mServiceHandler = new Handler(thread.getLooper());
		mServiceHandler.post(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
				
				mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				// Initialization finishes asynchronously: the engine calls onInit later with the
				// status.
				mTextToSpeech = new TextToSpeech(AudioService.this, AudioService.this);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

					mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {

						@Override
						public void onStart(String utteranceId) {

						}

						@Override
						public void onError(String utteranceId) {
							ABELog.d(TAG, "mNewTttsUtteranceListener onError");
							onAudioStop();
						}

						@Override
						public void onDone(String utteranceId) {
							ABELog.d(TAG, "mNewTttsUtteranceListener onDone");
							onAudioStop();
						}
					});
				} else {
					mTextToSpeech.setOnUtteranceCompletedListener(mTTSlistener);
				}

				// Init Audio
				mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

					// Only warns; with no paired device the headset tests fail and all output goes
					// to the speaker.
					if (pairedDevices.size() == 0) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.no_bluetooth_device_connected), Toast.LENGTH_LONG).show();
					}
				}
				// check if bluetooth device is connected right now
				BluetoothHeadsetConnection.getInstance().setBluetoothHeadsetConnectionListener(
						mBluetoothConnectionListener);

				// Covers a headset that was already connected before the listener was set, since
				// no connect event would arrive for it.
				if (BluetoothHeadsetConnection.getBluetoothDeviceConnectionState()) {
					ABELog.d(TAG, "startBluetoothSco");
					startBluetoothSco(true);
				}

				registerReceiver(mScoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
				
			}
		});
		super.onCreate();
	}

	/**
	 * Démarre ou arrête le SCO Bluetooth si l'utilisateur a activé le Bluetooth
	 * 
	 * @param yesNo
	 */
	private void startBluetoothSco(boolean yesNo) {
		// Both starting and stopping are skipped when the Bluetooth preference is off, so SCO is
		// left as it is.
		boolean doesUserWantsBluetooth = mPreferences.getBoolean(getString(R.string.pref_bluetooth_use_key), false);
		ABELog.d(TAG, "startBluetoothSco yesNo : " + yesNo + ", doesUserWantsBluetooth = " + doesUserWantsBluetooth);
		if (doesUserWantsBluetooth) {
			if (yesNo) {
				mAudioManager.startBluetoothSco();
			} else {
				mAudioManager.stopBluetoothSco();
			}
		}
	}
	
	/**
	 * Called by the engine created in onCreate; on success it tries the device's default locale,
	 * and if that locale is unsupported or lacks data it only shows a toast, so speaking keeps no
	 * language check of its own.
	 */
	@Override
	public void onInit(int status) {

		final String languageNotSupported = getString(R.string.language_not_supported);

		if (status == TextToSpeech.SUCCESS) {

			int result = mTextToSpeech.setLanguage(Locale.getDefault());

			if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
				ABELog.d(TAG, "This Language is not supported");
				Toast.makeText(getApplicationContext(), languageNotSupported, Toast.LENGTH_SHORT).show();

			} else if (result == TextToSpeech.LANG_MISSING_DATA) {
				final String missingDATA = "missing data";
				Toast.makeText(getApplicationContext(), missingDATA, Toast.LENGTH_SHORT).show();

			}
		} else {
			ABELog.d(TAG, "Init speech failed");
			Toast.makeText(getApplicationContext(), languageNotSupported, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Posts a task that posts again through textToSpeech, so the phrase is queued after anything
	 * already pending.
	 */
	public void speakNoMoreDanger() {
		mServiceHandler.post(new Runnable() {

			@Override
			public void run() {
				ABELog.d(TAG, "speakNoMoreDanger");

				final String msg = getString(R.string.no_more_danger_text_to_speech);
				textToSpeech(msg);
			}
		});
	}

	/**
	 * Only an upper limit: 1.5 becomes 1, while 0.4 is kept as is.
	 */
	public void setTextToSpeechVolume(float volume) {
		mTextToSpeechVolume = Math.min(volume, 1);
	}

	public void textToSpeech(final String msg) {
		mServiceHandler.post(new Runnable() {

			@Override
			public void run() {
				ABELog.d(TAG, "textToSpeech msg =" + msg);
				if (msg != null) {
					HashMap<String, String> params = new HashMap<String, String>();
					// An utterance id is needed for the engine to report completion, and
					// completion is what triggers onAudioStop.
					params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
					int streamType;

					boolean doesUserWantsBluetooth = mPreferences.getBoolean(
							AudioService.this.getString(R.string.pref_bluetooth_use_key), false);
					// Headset path: speech goes on STREAM_VOICE_CALL so it is carried over SCO; no
					// volume parameter is set there.
					if (BluetoothHeadsetConnection.getBluetoothDeviceConnectionState() && doesUserWantsBluetooth) {
						// Envoi dans l'oreillette
						ABELog.d(TAG, "Envoi du TTS dans l'oreillette");
						mAudioManager.setMode(AudioManager.MODE_NORMAL);
						startBluetoothSco(true);

						params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
								String.valueOf(AudioManager.STREAM_VOICE_CALL));
						streamType = AudioManager.STREAM_VOICE_CALL;

						// mScoState is only updated by broadcasts, so a recent start may not show
						// yet and SCO is requested once more.
						if (mScoState != AudioManager.SCO_AUDIO_STATE_CONNECTED) {
							ABELog.d(TAG, "textToSpeech re start sco");
							startBluetoothSco(true);
						}
					} else {
						// Envoi dans le haut parleur
						ABELog.d(TAG, "Envoi du TTS dans le haut parleur");
						streamType = AudioManager.STREAM_MUSIC;
						params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamType));
						// The shared volume applies only on this speaker path.
						params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(mTextToSpeechVolume));

						mAudioManager.setSpeakerphoneOn(true);
					}
					mAudioManager.requestAudioFocus(mAudioFocusListener, streamType,
							AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
					// QUEUE_ADD appends, so alerts arriving close together are spoken one after
					// another rather than cutting each other off.
					mTextToSpeech.speak(msg, TextToSpeech.QUEUE_ADD, params);
				}
			}
		});

	}

	/**
	 * Speaks only when the alert-type preference equals value1 or value3; value3 is also the
	 * default, so an unset preference speaks.
	 */
	public void speakOut(final float distanceFromDanger, final int hotspotType) {

		mServiceHandler.post(new Runnable() {

			@Override
			public void run() {
				// Si TTS coché faire un text to speech
				String doesUserWantTTS = mPreferences.getString(getString(R.string.pref_alert_type_alert_key),
						getString(R.string.pref_alert_type_value3));
				ABELog.d(TAG, "speakOut doesUserWantTTS : " + doesUserWantTTS);
				if (doesUserWantTTS.equals(getString(R.string.pref_alert_type_value1))
						|| doesUserWantTTS.equals(getString(R.string.pref_alert_type_value3))) {

					final String msg = mPreferences.getString(getString(R.string.pref_alert_message_choice_key),
							getString(R.string.pref_alert_message_value_1));

					// The chosen message pattern gets the hotspot text and the distance truncated
					// to whole units, e.g. 123.7 becomes 123.
					final String text = String.format(Locale.getDefault(), msg,
							PoiEntityUtils.getMessageForHotspotType(hotspotType, getApplicationContext()),
							(int) distanceFromDanger);

					textToSpeech(text);
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread and needs mPreferences only indirectly; the two branches cover
	 * every int, so msg is never null, e.g. 25 picks the under-thirty phrase and 31 the general
	 * one.
	 */
	public void speakUserSpeed(int userSpeed) {
		String msg = null;
		if (userSpeed <= 30) {
			msg = getString(R.string.user_speed_text_to_speech_under_thirty, userSpeed);
		} else if (userSpeed > 30) {
			msg = getString(R.string.user_speed_text_to_speech, userSpeed);
		}
		textToSpeech(msg);
	}

	/**
	 * Runs on the caller's thread and reads mPreferences and mAudioManager directly, so the
	 * initialization posted in onCreate must have run first.
	 */
	public void setCurrentStreamMode(Notification notification) {
		boolean doesUserWantsBluetooth = mPreferences.getBoolean(getString(R.string.pref_bluetooth_use_key), false);
		if (BluetoothHeadsetConnection.getBluetoothDeviceConnectionState() && doesUserWantsBluetooth) {
			// Envoi dans l'oreillette
			notification.audioStreamType = AudioManager.STREAM_VOICE_CALL;
			ABELog.d(TAG, "Envoi notif dans l'oreillette");
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			ABELog.d(TAG, "setCurrentStreamMode setBluetoothScoOn true");
			startBluetoothSco(true);
			if (mScoState != AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				ABELog.d(TAG, "re start sco");
				startBluetoothSco(true);
			}
		} else {
			// Envoi dans le haut parleur
			notification.audioStreamType = AudioManager.STREAM_MUSIC;
			ABELog.d(TAG, "Envoi notif dans le HP");
		}
	}

	/**
	 * Play sound from uri
	 * 
	 * @param uri
	 */
	public void playSound(Uri uri) {
		ABELog.d(TAG, "playSound");
		// The previous sound's pending stop would otherwise stop this one early.
		mSoundHanlder.removeCallbacksAndMessages(null);
		// Only one clip plays at a time: the previous player is stopped and released before a new
		// one is built.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}

		// Called for its side effects (SCO start and focus request); MediaPlayer.create uses its
		// default stream.
		getCurrentStream();

		mMediaPlayer = MediaPlayer.create(this, uri);

		// MediaPlayer.create returns null when the uri cannot be prepared; then nothing plays and
		// no stop is scheduled.
		if (mMediaPlayer != null) {

			int duration = mMediaPlayer.getDuration();
			ABELog.d(TAG, "sound duration = " + duration);

			mMediaPlayer.setVolume(mTextToSpeechVolume, mTextToSpeechVolume);
			mMediaPlayer.start();

			Runnable stopSoundRunnable = new Runnable() {
				@Override
				public void run() {
					stopSound();
					onAudioStop();
				}
			};
			// The stop is timed from getDuration in ms, e.g. a 2300 ms clip is stopped and routing
			// released 2300 ms after start.
			mSoundHanlder.postDelayed(stopSoundRunnable, duration);
		}
	}



	/**
	 * Shared end point for TTS, beeps and sounds: it frees SCO and focus only when no beep is
	 * flagged and TTS is not speaking.
	 */
	private void onAudioStop() {
		if (!isBeepPlaying && !mTextToSpeech.isSpeaking()) {
			// While the phone is off hook, SCO is left running for the call; only focus is
			// abandoned.
			if (!PhoneStateBroadcastReceiver.isOffHook) {
				ABELog.d(TAG, "onAudioStop setBluetoothScoOn false");
				startBluetoothSco(false);
			}
			mAudioManager.abandonAudioFocus(mAudioFocusListener);
		}
	}

	/**
	 * Beep count grows as the danger gets closer, and at most one beep series starts per 5 s.
	 */
	public void alertBeep(final float distanceFromDanger) {
		mServiceHandler.post(new Runnable() {

			@Override
			public void run() {
				ABELog.d(TAG, "alertBeep");
				// mLastBeep starts at construction time, so requests in the first 5 seconds after
				// the service is created are dropped too.
				if (System.currentTimeMillis() >= mLastBeep + 5000) {
					mLastBeep = System.currentTimeMillis();

					// Si Alert sonore coché
					String defaultValue = getString(R.string.pref_alert_type_value3);
					String doesUserWantBeepAlert = mPreferences.getString(
							getString(R.string.pref_alert_type_alert_key), defaultValue);
					ABELog.d(TAG, "alertBeep doesUserWantBeepAlert : " + doesUserWantBeepAlert);
					// Beeps only for value4; the value1/value3 speech choices never reach this
					// point.
					if (doesUserWantBeepAlert.equals(getString(R.string.pref_alert_type_value4))) {

						// Cancels the previous series' stop timer so it cannot clear isBeepPlaying
						// in the middle of this one.
						mBeepStopHandler.removeCallbacks(mBeepStopRunnable);


						// The cast applies to delta before the division, which truncates toward
						// zero: 120 gives 380/100+1 = 4 beeps, 550 gives 0+1 = 1, and 650 gives
						// -1+1 = 0, so beeps start only below 600.
						float delta = 500 - distanceFromDanger;
						int nbrOfBeep = ((int) delta / 100) + 1;

						ABELog.d(TAG, "alertBeep nbrOfBeep =" + nbrOfBeep);
						if (nbrOfBeep > 0) {
							AudioTrack audioTrack;
							long duration;
							if (mCurrentTrack != null && nbrOfBeep != mCurrentNbOfBeep) {
								// on arrête le son en cours
								Log.d(TAG, "alertBeep stop current track");
								mCurrentTrack.pause();
							}

							int streamType = getCurrentStream();

							// Tracks depend on both count and stream, because an AudioTrack's
							// stream is fixed when it is built.
							String key = String.format("%s%s", nbrOfBeep, streamType);
							AudioTrackHolder audioTrackHolder = mMap.get(key);
							if (audioTrackHolder == null) {
								ABELog.d(TAG, "alertBeep create new beep");
								// création de la data pour le son à jouer
								int size = nbrOfBeep * (mBeepData.length + mWhiteData.length);
								short[] soundData = new short[size];

								int i = 0;
								for (int z = 0; z < nbrOfBeep; z++) {
									for (int j = 0; j < mBeepData.length; j++) {
										soundData[i] = mBeepData[j];
										i++;
									}
									for (int h = 0; h < mWhiteData.length; h++) {
										soundData[i] = mWhiteData[h];
										i++;
									}
								}

								// MODE_STATIC needs the whole clip's size in bytes up front, two
								// per 16-bit sample, e.g. 89600 for 4 beeps.
								audioTrack = new AudioTrack(streamType, 8000, AudioFormat.CHANNEL_OUT_MONO,
										AudioFormat.ENCODING_PCM_16BIT, size * 2, AudioTrack.MODE_STATIC);
								// Integer division gives whole seconds: 44800/8000 = 5, and one
								// beep's 11200 samples give 1.
								duration = size / 8000;
								ABELog.d(TAG, "alertBeep create new beep of duration = " + duration);

								audioTrack.write(soundData, 0, soundData.length);

								AudioTrackHolder holder = new AudioTrackHolder();
								holder.mAudioTrack = audioTrack;
								holder.mTrackDuration = duration;

								mMap.put(key, holder);

								mCurrentTrack = audioTrack;
								mCurrentNbOfBeep = nbrOfBeep;
								audioTrack.setStereoVolume(mTextToSpeechVolume, mTextToSpeechVolume);
								audioTrack.play();
							} else {

								ABELog.d(TAG, "alertBeep get from map, audio track for =" + nbrOfBeep);
								audioTrack = audioTrackHolder.mAudioTrack;
								duration = audioTrackHolder.mTrackDuration;
								audioTrack.setStereoVolume(mTextToSpeechVolume, mTextToSpeechVolume);
								// A static track replays from the start only after a stop and
								// reloadStaticData; a stopped track needs just the reload.
								switch (audioTrack.getPlayState()) {
								case AudioTrack.PLAYSTATE_STOPPED:
									ABELog.d(TAG, "PLAYSTATE_STOPPED");
									audioTrack.reloadStaticData();
									audioTrack.play();
									break;

								case AudioTrack.PLAYSTATE_PAUSED:
									ABELog.d(TAG, "PLAYSTATE_PAUSED");
									audioTrack.stop();
									audioTrack.reloadStaticData();
									audioTrack.play();
									break;
								case AudioTrack.PLAYSTATE_PLAYING:
									ABELog.d(TAG, "PLAYSTATE_PLAYING");
									audioTrack.stop();
									audioTrack.reloadStaticData();
									audioTrack.play();
									break;
								}
							}

							// Set for new and cached tracks alike, so onAudioStop waits for
							// mBeepStopRunnable.
							isBeepPlaying = true;

							mCurrentTrack = audioTrack;
							mCurrentNbOfBeep = nbrOfBeep;

							// Seconds to ms, e.g. 5 becomes 5000.
							mBeepStopHandler.postDelayed(mBeepStopRunnable, duration * 1000);
						}
					}
				}
			}
		});
	}

	/**
	 * Only stops the player; it is released in playSound or onDestroy.
	 */
	private void stopSound() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}

	}

	/**
	 * Same routing test as textToSpeech; it also requests transient focus with ducking, so callers
	 * later need onAudioStop to abandon it.
	 */
	private int getCurrentStream() {
		int streamType;

		boolean doesUserWantsBluetooth = mPreferences.getBoolean(
				AudioService.this.getString(R.string.pref_bluetooth_use_key), false);
		if (BluetoothHeadsetConnection.getBluetoothDeviceConnectionState() && doesUserWantsBluetooth) {
			// Envoi dans l'oreillette
			streamType = AudioManager.STREAM_VOICE_CALL;
			ABELog.d(TAG, "getCurrentStream setBluetoothScoOn true");
			startBluetoothSco(true);

			ABELog.d(TAG, "Envoi du bip dans l'oreillette");
			if (mScoState != AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				ABELog.d(TAG, "re start sco");
				startBluetoothSco(true);
			}
		} else {
			// Envoi dans le haut parleur
			streamType = AudioManager.STREAM_MUSIC;
		}
		mAudioManager.requestAudioFocus(mAudioFocusListener, streamType,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		return streamType;
	}

	/**
	 * Registered only for ACTION_SCO_AUDIO_STATE_UPDATED; its sole effect besides logging is
	 * updating mScoState.
	 */
	private class BluetoothScoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			ABELog.d(TAG, "BluetoothScoReceiver onReceive action = " + action);
			// Read before the action check; a missing extra stores -1, which is not CONNECTED.
			mScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			// Is bluetooth SCO audio state changed ?
			if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {

				if (mScoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					ABELog.d(TAG, "BluetoothScoReceiver Sco connected!");
				} else if (mScoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
					ABELog.d(TAG, "BluetoothScoReceiver Sco state disconnected!");
				} else if (mScoState == AudioManager.SCO_AUDIO_STATE_ERROR) {
					ABELog.d(TAG, "BluetoothScoReceiver Sco state error!");
				}

			}
		}

	}
}
