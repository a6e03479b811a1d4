/*
 * Plays soundboard clips as an AudioService that asks for short, duck-allowing audio focus and
 * dispatches play, pause, stop, skip, rewind and URL actions from incoming intents. The focus
 * methods share audioFocusState with the base class and change it only when audioFocusHelper
 * reports success. onCreate registers a receiver that pauses playback when audio output becomes
 * noisy, and onDestroy unregisters it.
 */
package com.RaldaRa.SaifAmer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	protected AudioFocusRequest focusRequest;

	@Override	final AudioFocusRequest buildFocusRequest() {
		// The request is built once and cached, because abandoning focus on API 26 and later must
		// pass the same request object that was used to gain focus. With
		// setWillPauseWhenDucked(true), the system does not duck the sound itself but reports the
		// change to audioFocusHelper.
		if (null == focusRequest) focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) .setAudioAttributes(getAudioAttributes()) .setAcceptsDelayedFocusGain(true) .setWillPauseWhenDucked(true) .setOnAudioFocusChangeListener(audioFocusHelper) .build(); return focusRequest; }
	@Override	final void abandonFocus() {
		// The state falls back to NoFocus only when abandoning succeeds; with no helper or a
		// failed call, it stays Focused. Before API 26, the deprecated form without a request
		// object is used.
		if (Build.VERSION.SDK_INT >= 26) { if (FocusState.Focused == audioFocusState && null != audioFocusHelper && audioFocusHelper.abandonFocus(buildFocusRequest())) audioFocusState = FocusState.NoFocus; } else // noinspection deprecation
                if (FocusState.Focused == audioFocusState && null != audioFocusHelper && audioFocusHelper.abandonFocus()) // noinspection deprecation
                    { audioFocusState = FocusState.NoFocus; } }
	@Override	final void requestFocus() {
		// A request is skipped while already Focused, so repeated plays do not request focus
		// again; a failed request leaves the state unchanged.
		if (Build.VERSION.SDK_INT >= 26) { if (FocusState.Focused != audioFocusState && null != audioFocusHelper && audioFocusHelper.requestFocus(buildFocusRequest())) audioFocusState = FocusState.Focused; } else // noinspection deprecation
                if (FocusState.Focused != audioFocusState && null != audioFocusHelper && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) // noinspection deprecation
                    { audioFocusState = FocusState.Focused; } }

	@Override public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }
	@Override final int getPlayMode() { return PLAY_MODE_SINGLE; }
	@Override final int getPauseMode() { return PAUSE_MODE_ABANDON_FOCUS; }
	/**
	 * If a sound is already playing and seeking is supported, it is rewound to 0 before the base
	 * play runs, so a repeated tap restarts it from the beginning.
	 */
	@Override final void play(Intent intent) { if (playState == PlayState.Playing && playerControls != null && playerControls.isSupported(PlayerControls.Action.SEEK_TO)) playerControls.seekTo(0); super.play(intent); }
	/**
	 * The state is set to Playing before the notification, which shows the title followed by the
	 * playing label in parentheses, and before the player starts.
	 */
	@Override public void onPrepared(MediaPlayer player) { setPlayState(PlayState.Playing); updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")"); startPlayer(); }
	/**
	 * These final empty overrides make the base-class playback hooks do nothing here.
	 */
	@Override protected final void onPlaybackStart() {}
	@Override protected final void onPlaybackComplete() {}
	@Override protected final void onPlaybackPause() {}
	@Override protected final void onTrackInfo(String title, long durationMillis) {}
	@Override protected final void onSourceChanged(String newSource) {}
	@Override protected final void onPlaybackStop() {}

	/**
	 * The values must match the strings tested in onStartCommand, which also accepts URL,
	 * PAUSE_IF_PLAYING and PLAY_IF_PAUSED.
	 */
	@Override public final String getPlayAction   () { return "com.RaldaRa.SaifAmer.soundboard.action.PLAY"   ; }
	@Override public final String getPauseAction  () { return "com.RaldaRa.SaifAmer.soundboard.action.PAUSE"  ; }
	@Override public final String getStopAction   () { return "com.RaldaRa.SaifAmer.soundboard.action.STOP"   ; }
	@Override public final String getSkipAction   () { return "com.RaldaRa.SaifAmer.soundboard.action.SKIP"   ; }
	@Override public final String getRewindAction () { return "com.RaldaRa.SaifAmer.soundboard.action.REWIND" ; }

    @Override public void onCreate() 
	{ super.onCreate();
		// A registration failure is swallowed, so the service still runs but will not pause when
		// output becomes noisy.
		try 
		{ getApplicationContext() .registerReceiver (noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); 
		} catch (Exception ignored) {} }
	/**
	 * A null intent and unknown actions do nothing.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) 
	{ if (intent != null)
		{ final String action = intent.getAction(); 
			if      ("com.RaldaRa.SaifAmer.soundboard.action.PLAY"            .equals(action)) play            (intent); 
			else if ("com.RaldaRa.SaifAmer.soundboard.action.PAUSE"           .equals(action)) pause (true); 
			else if ("com.RaldaRa.SaifAmer.soundboard.action.SKIP"            .equals(action)) skip(); 
			else if ("com.RaldaRa.SaifAmer.soundboard.action.STOP"            .equals(action)) stop(); 
			else if ("com.RaldaRa.SaifAmer.soundboard.action.REWIND"          .equals(action)) rewind(); 
			else if ("com.RaldaRa.SaifAmer.soundboard.action.URL"             .equals(action)) playUrl(intent); 
			else if ("com.RaldaRa.SaifAmer.soundboard.action.PAUSE_IF_PLAYING".equals(action)) pauseIfPlaying(); 
			else if ("com.RaldaRa.SaifAmer.soundboard.action.PLAY_IF_PAUSED"  .equals(action)) playIfPaused(intent); } 
		// START_NOT_STICKY means the system will not recreate the service after killing it.
		return START_NOT_STICKY; }
	/**
	 * Unregistering errors are ignored, which also covers the case where registration in onCreate
	 * failed.
	 */
	@Override public void onDestroy() { super.onDestroy(); try { getApplicationContext() .unregisterReceiver (noisyReceiver); } catch (Exception ignored) {} }

// -------------------------------------------------------------------------

	// Pauses playback when the audio output becomes noisy, e.g. headphones are unplugged.
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() 
		{ @Override public final void onReceive(Context context, Intent intent)
			{ if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
				{ Intent pause = new Intent("com.RaldaRa.SaifAmer.soundboard.action.PAUSE", null, context, AudioService.class);
					pause.putExtra("com.RaldaRa.SaifAmer.extra.IGNORE_PAUSE_IF_STOPPED", true);
					// The intent is handed straight to onStartCommand instead of being sent
					// through startService, so the pause runs at once through the PAUSE branch,
					// carrying the extra set above.
					SoundboardService.this.onStartCommand(pause, 0, 0); } } };

// -------------------------------------------------------------------------

}
