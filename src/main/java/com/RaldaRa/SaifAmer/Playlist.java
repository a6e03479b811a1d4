package com.RaldaRa.SaifAmer;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id and tracks, each a file and a title with an optional description, track
 * type, note and thumbnail. Kept in an app-private file as
 * {"id": "...", "tracks": [{"file", "title", "description", "trackType", "note", "thumbnail"}]},
 * the optional fields left out where a track has none.
 */
public class Playlist {

    public static class Track {
        public String file, title, description, trackType, note, thumbnail;
    }

    public final String playlistId;
    /** SHA-1 of the playlist's file content, in hex. */
    public final String sha1;
    /** Set when any track has that optional field. */
    public final boolean hasNotes, hasDescriptions, hasThumbnails, hasTrackTypes;
    public final List<Track> tracks;

    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlistId, loader.tracks);
    }

    private Playlist(String playlistId, List<Track> tracks) {
        this.playlistId = playlistId;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
        boolean notes = false, descriptions = false, thumbnails = false, trackTypes = false;
        for (Track track : tracks) {
            notes |= track.note != null;
            descriptions |= track.description != null;
            thumbnails |= track.thumbnail != null;
            trackTypes |= track.trackType != null;
        }
        hasNotes = notes;
        hasDescriptions = descriptions;
        hasThumbnails = thumbnails;
        hasTrackTypes = trackTypes;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(content(playlistId, tracks)))
                hex.append(String.format("%02x", b));
            sha1 = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file content of a playlist. */
    private static byte[] content(String playlistId, List<Track> tracks) {
        try {
            JSONArray array = new JSONArray();
            for (Track track : tracks) {
                array.put(new JSONObject().put("file", track.file).put("title", track.title)
                        .putOpt("description", track.description).putOpt("trackType", track.trackType)
                        .putOpt("note", track.note).putOpt("thumbnail", track.thumbnail));
            }
            return new JSONObject().put("id", playlistId).put("tracks", array).toString().getBytes("UTF-8");
        } catch (JSONException | IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Loads a playlist from, or saves one to, an app-private file.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Modification time of the file loaded, in milliseconds since the epoch. */
        public long lastModified;
        private String playlistId;
        private List<Track> tracks;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            playlistId = playlist.playlistId;
            tracks = playlist.tracks;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException, one that can't be read or parsed
         * IOException; both leave the state FAILED. A cancel during the load is kept.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                File file = context.getFileStreamPath(filename);
                lastModified = file.lastModified();
                byte[] data = new byte[(int) file.length()];
                in.readFully(data);
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                JSONArray array = json.getJSONArray("tracks");
                List<Track> loaded = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Track track = new Track();
                    track.file = object.getString("file");
                    track.title = object.getString("title");
                    track.description = object.optString("description", null);
                    track.trackType = object.optString("trackType", null);
                    track.note = object.optString("note", null);
                    track.thumbnail = object.optString("thumbnail", null);
                    loaded.add(track);
                }
                playlistId = json.getString("id");
                tracks = loaded;
            } catch (IOException | JSONException e) {
                if (state == LoaderState.RUNNING)
                    state = LoaderState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            if (state == LoaderState.RUNNING)
                state = LoaderState.DONE;
        }

        public void save(Context context, String filename) throws IOException {
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(content(playlistId, tracks));
            }
        }
    }

    /**
     * Appends tracks to the current playlist, given by its id and sha1.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        /** Which optional fields the appended tracks carry. */
        public boolean hasNotes, hasDescriptions, hasThumbnails, hasTrackTypes;
        private final String playlistId;
        private final List<Track> tracks = new ArrayList<>();

        /**
         * Appended tracks join those of the current playlist. When the current playlist no longer
         * has this id and sha1, the expansion fails.
         */
        public PlaylistExpander(String playlistId, String sha1) {
            this.playlistId = playlistId;
            Playlist current = PlaylistManager.getCurrentPlaylist();
            if (current != null && current.playlistId.equals(playlistId) && current.sha1.equals(sha1))
                tracks.addAll(current.tracks);
            else
                state = ExpanderState.FAILED;
        }

        /**
         * One track for each file, with the entry of the same index in the other arrays ("" where
         * an array is shorter). Notes and thumbnails have no array; they are appended empty.
         */
        public PlaylistExpander append(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            if (state == ExpanderState.PENDING)
                state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
                Track track = new Track();
                track.file = files[i];
                track.title = entry(titles, i);
                track.description = hasDescriptions ? entry(descriptions, i) : null;
                track.trackType = hasTrackTypes ? entry(trackTypes, i) : null;
                track.note = hasNotes ? "" : null;
                track.thumbnail = hasThumbnails ? "" : null;
                tracks.add(track);
            }
            return this;
        }

        private static String entry(String[] array, int i) {
            return i < array.length ? array[i] : "";
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state != ExpanderState.RUNNING)
                return null;
            state = ExpanderState.DONE;
            return new Playlist(playlistId, tracks);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
