/*
 * Drives the playlist service one intent at a time and checks what it leaves behind: the local
 * broadcasts it sends, the status read through readStatus, the current playlist and the copy
 * handed to AudioService, and files in app-private storage. Each intent goes to a new service
 * built in handle, which handles it synchronously and then drains the main looper so the
 * broadcasts reach the receiver registered in setUp. setUp clears the current playlist, so expand
 * and save fail until a test has loaded a file; loading is therefore the usual first step.
 */
package com.RaldaRa.SaifAmer;

import static com.RaldaRa.SaifAmer.Host.actions;
import static com.RaldaRa.SaifAmer.Host.app;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Built from the service's own prefix so these action names stay in step with the actions the
     * service answers; extras use the literal EXTRA prefix instead.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.RaldaRa.SaifAmer.PlaylistManager.extra.";
    private static final String PLAYLIST =
            "{\"id\":\"sounds\",\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"first\"}]}";

    /**
     * Grows in arrival order for the whole test; tests clear it when they want to assert only on
     * later broadcasts.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // The current playlist is static, so without this a playlist loaded in one test would let
        // expand and save succeed in the next.
        PlaylistManager.setCurrentPlaylist(null);
        broadcasts = Host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
    }

    private static void write(String filename, String content) throws Exception {
        try (OutputStream out = app().openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /**
     * create followed by handleIntent handles the intent synchronously on the test thread.
     */
    private static IntentServiceController<PlaylistManager> handle(Intent intent) {
        IntentServiceController<PlaylistManager> manager =
                Robolectric.buildIntentService(PlaylistManager.class, intent)
                        .create().handleIntent();
        // Local broadcasts are delivered through the main looper, so without idling, last() could
        // see an older intent or none.
        Host.idle();
        return manager;
    }

    private static Intent load(String filename) {
        return PlaylistManager.createLoadIntent(app(), filename);
    }

    private static Intent expand(String filename) {
        // Asks for the expanded playlist to be saved under the same filename, which is why a
        // successful expand is followed by PLAYLIST_SAVED.
        return new Intent(PREFIX + "action.EXPAND").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.soundboard_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.soundboard_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.soundboard_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.soundboard_track_types);
    }

    private Intent last() {
        // Throws IndexOutOfBoundsException when nothing has been received yet.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static PlaylistStatus status() {
        return PlaylistManager.readStatus(app());
    }

    @Test
    public void loadsAFreshPlaylistAndReportsStaleMissingAndBrokenOnes() throws Exception {
        write("p1", PLAYLIST);
        handle(load("p1"));
        assertEquals("sounds", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("sounds", PlaylistManager.getCurrentPlaylist().playlistId);
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());

        // Two hours old against the one-hour limit below: 7200000 > 3600000 ms, so this reload
        // reports STALE and sends PLAYLIST_NOT_LOADED rather than PLAYLIST_LOADED.
        app().getFileStreamPath("p1").setLastModified(System.currentTimeMillis() - 7200000L);
        handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "p1")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L));
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        handle(load("none"));
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
        // Valid JSON with no id is a load error, not a missing file.
        write("broken", "{\"tracks\":[]}");
        handle(load("broken"));
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        // In this test an empty filename is the only case that sends the generic ERROR broadcast
        // rather than PLAYLIST_NOT_LOADED.
        handle(load(""));
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED",
                "ERROR"), actions(broadcasts));
    }

    @Test
    public void expandsTheCurrentPlaylistFromArraysAndSavesIt() throws Exception {
        // Nothing has been loaded since setUp, so there is nothing to expand.
        handle(expand("p2"));
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        write("p2", PLAYLIST);
        handle(load("p2"));
        // Drops the failure and load broadcasts so the next assertion sees only the expand's own
        // two.
        broadcasts.clear();
        handle(expand("p2"));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(broadcasts));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // One track from the file plus two from the arrays; index 2 is the second array entry,
        // whose track type comes out null.
        assertEquals(3, expanded.tracks.size());
        assertEquals("sound_2.mp3", expanded.tracks.get(2).file);
        assertEquals("The second sound", expanded.tracks.get(2).description);
        assertNull(expanded.tracks.get(2).trackType);
        // Reloading the saved file gives the same sha1, showing that the save wrote the expanded
        // content.
        handle(load("p2"));
        assertEquals(expanded.sha1, PlaylistManager.getCurrentPlaylist().sha1);
    }

    @Test
    public void savesTheCurrentPlaylistOrReportsWhyNot() throws Exception {
        Intent save = new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "p3");
        handle(save);
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
        write("p1", PLAYLIST);
        handle(load("p1"));
        // A playlist is present now, so this failure comes from the empty name itself.
        handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
        handle(save);
        assertEquals("p3", last().getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app().getFileStreamPath("p3").exists());
    }

    @Test
    public void cancelEndsALoadAndAnExpansion() throws Exception {
        write("p4", PLAYLIST);
        handle(load("p4"));
        // Built without an intent so the cancel can reach this instance first; onHandleIntent is
        // then called directly on the same instance for the load and the expand.
        PlaylistManager manager = Robolectric.buildIntentService(
                PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        broadcasts.clear();
        manager.onHandleIntent(load("p4"));
        Host.idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        manager.onHandleIntent(expand("p4"));
        Host.idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(asList("ERROR", "ERROR"), actions(broadcasts));
        // The ERROR broadcasts carry the id of the playlist loaded at the start of the test.
        assertEquals("sounds", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // With no status stored yet, the read gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // Rows follow stored: EXPANDING counts as loading and as saving, LOADING and SAVING only
        // as their own kind, SAVED as neither.
        boolean[][] expected = {{true, true, true}, {false, true, false}, {false, false, true}, {false, false, false}};
        String[] stored = {"EXPANDING", "LOADING", "SAVING", "SAVED"};
        for (int i = 0; i < stored.length; i++) {
            // Writes the status straight into the service's preferences under STATUS; commit is
            // synchronous, so the read right after sees it.
            app().getSharedPreferences("com.RaldaRa.SaifAmer.Audioplayer_1600952899_014037f9e8.PlaylistManager", 0)
                    .edit().putString("STATUS", stored[i]).commit();
            assertEquals(stored[i], status().name());
            assertEquals(expected[i][0], PlaylistManager.isExpanding(app()));
            assertEquals(expected[i][1], PlaylistManager.isLoadingOrExpanding(app()));
            assertEquals(expected[i][2], PlaylistManager.isSavingOrExpanding(app()));
        }
    }
}
