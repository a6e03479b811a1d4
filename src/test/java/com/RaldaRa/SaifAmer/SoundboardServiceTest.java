/*
 * Runs the soundboard playback service against Robolectric's shadow media player and audio
 * manager, starting it with action intents and checking its play state, its audio focus state and
 * its foreground notification. setUp first loads a three-track playlist (A, B, C) through
 * PlaylistManager, because the service plays tracks by index from the playlist that the load
 * leaves in AudioService. Every source lasts 1000 ms, and time moves only when the main looper is
 * idled, so positions and the end of a sound follow exactly from playFor.
 */
package com.RaldaRa.SaifAmer;

import static com.RaldaRa.SaifAmer.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private static final String ACTION = "com.RaldaRa.SaifAmer.soundboard.action.";
    private static final String URL = "https://sounds.invalid/x.mp3";

    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private ShadowMediaPlayer player;
    private ShadowAudioManager audio;

    @Before
    public void setUp() throws Exception {
        // Each source gets a 1000 ms duration and no preparation delay.
        for (String file : new String[] {"a.mp3", "b.mp3", "c.mp3", URL})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the shadow of the player created most recently, so position checks read the player
        // the service is using now.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        try (OutputStream out = app().openFileOutput("board", Context.MODE_PRIVATE)) {
            out.write(("{\"id\":\"board\",\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\"},"
                    + "{\"file\":\"b.mp3\",\"title\":\"B\"},{\"file\":\"c.mp3\",\"title\":\"C\"}]}").getBytes("UTF-8"));
        }
        Robolectric.buildIntentService(PlaylistManager.class,
                PlaylistManager.createLoadIntent(app(), "board"))
                .create().handleIntent();
        // Created but not started: each test's first start call delivers the first command.
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        audio = shadowOf(app().getSystemService(AudioManager.class));
    }

    private void start(String action, Intent intent) {
        // Reuses the controller so every command reaches the same service instance; the action
        // prefix is added here.
        controller.withIntent(intent.setAction(ACTION + action)).startCommand(0, 1);
        Host.idle();
    }

    private void start(String action) {
        start(action, new Intent());
    }

    /**
     * Zero-based index into the playlist: 0 is A, 1 is B, 2 is C.
     */
    private void play(int track) {
        start("PLAY", new Intent().putExtra("com.RaldaRa.SaifAmer.extra.TRACK", track));
    }

    /**
     * Advances the looper clock, which the shadow player uses to move its position.
     */
    private static void playFor(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * While playing, the notification text is the title plus " (playing)"; when paused it is the
     * bare title.
     */
    private void assertPlaying(String text) {
        assertEquals(AudioService.PlayState.Playing, service.playState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void playsASoundOnceWithFocusAndRestartsItWhenPlayedAgain() {
        play(1);
        assertPlaying("B (playing)");
        assertEquals(AudioService.FocusState.Focused, service.audioFocusState);
        // Focus is requested as transient with ducking allowed.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                audio.getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        playFor(400);
        assertEquals(400, player.getCurrentPositionRaw());
        // Playing the track that is already playing restarts it from 0 rather than continuing.
        play(1);
        assertEquals(0, player.getCurrentPositionRaw());
        // 1100 ms from position 0 passes the 1000 ms end, and the sound stops instead of
        // repeating.
        playFor(1100);
        assertEquals(AudioService.PlayState.Stopped, service.playState);
    }

    @Test
    public void pausesAndResumesWhereItWas() {
        play(0);
        playFor(300);
        start("PAUSE");
        assertEquals(AudioService.PlayState.Paused, service.playState);
        assertEquals(AudioService.FocusState.NoFocus, service.audioFocusState);
        assertEquals("A", shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        // Already paused, so the state stays as it is; PLAY_IF_PAUSED then resumes at the 300 ms
        // reached before the pause.
        start("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlayState.Paused, service.playState);
        start("PLAY_IF_PAUSED");
        assertPlaying("A (playing)");
        assertEquals(300, player.getCurrentPositionRaw());
        start("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlayState.Paused, service.playState);
    }

    @Test
    public void stopEndsPlaybackAndAbandonsFocus() {
        play(2);
        start("STOP");
        assertEquals(AudioService.PlayState.Stopped, service.playState);
        assertEquals(AudioService.FocusState.NoFocus, service.audioFocusState);
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipAndRewindGoThroughThePlaylistRoundItsEnds() {
        play(1);
        // From B (1) to C (2), then wrapping from C to A; rewind wraps from A back to C.
        start("SKIP");
        assertPlaying("C (playing)");
        start("SKIP");
        assertPlaying("A (playing)");
        start("REWIND");
        assertPlaying("C (playing)");
    }

    @Test
    public void playsAUrl() {
        start("URL", new Intent().putExtra("com.RaldaRa.SaifAmer.extra.URL", URL));
        // A URL has no title, so the URL itself is shown.
        assertPlaying(URL + " (playing)");
    }

    @Test
    public void pausesWhenAudioBecomesNoisy() {
        play(0);
        // Sent as a system broadcast, not through the local broadcast manager.
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        assertEquals(AudioService.PlayState.Paused, service.playState);
    }

    @Test
    public void aLossOfFocusPauses() {
        play(0);
        // A transient loss that would allow ducking still pauses the sound and clears the focus
        // state.
        audio.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(AudioService.PlayState.Paused, service.playState);
        assertEquals(AudioService.FocusState.NoFocus, service.audioFocusState);
    }
}
