package com.RaldaRa.SaifAmer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Player service: plays with MediaPlayer the tracks of the playlist that the playlist manager
 * hands over, or a URL, holding audio focus while playing and showing a foreground notification.
 * Subclasses name its actions, build its focus requests and choose its modes.
 */
public abstract class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    enum PlayState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NoFocus, Focused }

    /**
     * Play mode: a track plays once; when it ends the player stops instead of going on to the
     * next track.
     */
    static final int PLAY_MODE_SINGLE = 1;
    /**
     * Pause mode: pausing abandons audio focus, and resuming requests it again.
     */
    static final int PAUSE_MODE_ABANDON_FOCUS = 2;

    /**
     * The controls of the player that a subclass may use.
     */
    static class PlayerControls {

        enum Action { SEEK_TO }

        private final MediaPlayer player;

        PlayerControls(MediaPlayer player) {
            this.player = player;
        }

        boolean isSupported(Action action) {
            return action == Action.SEEK_TO;
        }

        void seekTo(int milliseconds) {
            player.seekTo(milliseconds);
        }
    }

    /**
     * Requests and abandons audio focus; a loss of focus pauses playback.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Gains are positive and losses negative, ducking included.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange > 0) {
                audioFocusState = FocusState.Focused;
            } else if (focusChange < 0) {
                audioFocusState = FocusState.NoFocus;
                pauseIfPlaying();
            }
        }
    }

    /**
     * Static, as the playlist manager hands playlists over without a service instance.
     */
    static Playlist playlist;
    private static int trackIndex;

    PlayState playState = PlayState.Stopped;
    FocusState audioFocusState = FocusState.NoFocus;
    AudioFocusHelper audioFocusHelper;
    PlayerControls playerControls;
    private MediaPlayer player;
    /** The data source the player holds, null when it holds none. */
    private String source;
    private String currentTitle = "";

    /** A newly loaded playlist plays from its first track. */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
        trackIndex = 0;
    }

    /** Tracks of an expansion are appended, so the current track stays. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    abstract AudioFocusRequest buildFocusRequest();

    abstract void abandonFocus();

    abstract void requestFocus();

    /** @return {@link #PLAY_MODE_SINGLE} or another value, for going on to the next track */
    abstract int getPlayMode();

    /** @return {@link #PAUSE_MODE_ABANDON_FOCUS} or another value, for keeping focus */
    abstract int getPauseMode();

    protected abstract void onPlaybackStart();

    protected abstract void onPlaybackComplete();

    protected abstract void onPlaybackPause();

    protected abstract void onTrackInfo(String title, long durationMillis);

    protected abstract void onSourceChanged(String newSource);

    protected abstract void onPlaybackStop();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        playerControls = new PlayerControls(player);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_player",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        stop();
        player.release();
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    void setPlayState(PlayState state) {
        playState = state;
    }

    String getCurrentTitle() {
        return currentTitle;
    }

    /**
     * Plays the playlist's track TRACK (its index), or the current track without it. The track
     * the player already holds resumes where it is; another one is prepared first.
     */
    void play(Intent intent) {
        final int index = intent.getIntExtra("com.RaldaRa.SaifAmer.extra.TRACK", trackIndex);
        if (playlist == null || index < 0 || index >= playlist.tracks.size())
            return;
        final Playlist.Track track = playlist.tracks.get(index);
        if (index == trackIndex && track.file.equals(source)
                && (playState == PlayState.Playing || playState == PlayState.Paused)) {
            requestFocus();
            onPrepared(player);
        } else {
            trackIndex = index;
            prepare(track.file, track.title);
        }
    }

    /** Plays the URL extra, titled by itself. */
    void playUrl(Intent intent) {
        final String url = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.URL");
        if (url != null)
            prepare(url, url);
    }

    void playIfPaused(Intent intent) {
        if (playState == PlayState.Paused)
            play(intent);
    }

    void pauseIfPlaying() {
        if (playState == PlayState.Playing)
            pause(true);
    }

    /**
     * Pauses a playing player; with updateNotification its notification then shows the bare
     * title.
     */
    void pause(boolean updateNotification) {
        if (playState != PlayState.Playing)
            return;
        player.pause();
        setPlayState(PlayState.Paused);
        if (getPauseMode() == PAUSE_MODE_ABANDON_FOCUS)
            abandonFocus();
        if (updateNotification)
            updateNotification(currentTitle);
        onPlaybackPause();
    }

    void stop() {
        player.reset();
        source = null;
        setPlayState(PlayState.Stopped);
        abandonFocus();
        stopForeground(true);
        onPlaybackStop();
    }

    /** The next track, after the last the first. */
    void skip() {
        step(1);
    }

    /** The previous track, before the first the last. */
    void rewind() {
        step(-1);
    }

    private void step(int by) {
        if (playlist != null && !playlist.tracks.isEmpty()) {
            final int size = playlist.tracks.size();
            trackIndex = ((trackIndex + by) % size + size) % size;
            final Playlist.Track track = playlist.tracks.get(trackIndex);
            prepare(track.file, track.title);
        }
    }

    /**
     * Focus is requested before the player prepares the source; onPrepared follows once it is
     * ready. A source the player can't take stops playback.
     */
    private void prepare(String newSource, String title) {
        requestFocus();
        source = newSource;
        currentTitle = title;
        try {
            player.reset();
            player.setDataSource(newSource);
            onSourceChanged(newSource);
            setPlayState(PlayState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            stop();
        }
    }

    void startPlayer() {
        player.start();
        onTrackInfo(currentTitle, player.getDuration());
        onPlaybackStart();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackComplete();
        if (getPlayMode() == PLAY_MODE_SINGLE)
            stop();
        else
            skip();
    }

    /**
     * Shows text in the foreground notification, with pause and stop actions sent to this
     * service's own class.
     */
    void updateNotification(String text) {
        startForeground(R.id.audio_player_notification,
                new NotificationCompat.Builder(this, "audio_player")
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentText(text)
                        .setOngoing(true)
                        .setShowWhen(false)
                        .addAction(android.R.drawable.ic_media_pause,
                                getString(R.string.audio_notification_pause), serviceIntent(getPauseAction()))
                        .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                                getString(R.string.audio_notification_stop), serviceIntent(getStopAction()))
                        .build());
    }

    private PendingIntent serviceIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_IMMUTABLE);
    }
}
