package com.RaldaRa.SaifAmer;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache: items keyed by the URI of their audio file, each cached in a file of the
 * app's external audio cache directory. Saved and loaded as a JSON object of those items.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onFileDeleted(String fileName, String path, boolean success);
    }

    /**
     * Placeholder for "no map"; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheMapListener listener;
    public AudioCacheListener.CacheStatusListener statusListener;

    private final Map<String, CacheItem> items;
    private final String directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.RaldaRa.SaifAmer/cache/audio").getAbsolutePath();

    public AudioCacheMap(int initialSize, CacheMapListener listener) {
        this.items = new HashMap<>(initialSize);
        this.listener = listener;
    }

    /** Gives the item of a URI, making a new one for a URI not yet in the map. */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /** A URI not in the map gives an empty item that is not added to it. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The status listener is told only when the status really changes.
     */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    /** The full path of the item's file, or "" while it has none. */
    public String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(directory, fileName).getAbsolutePath() : "";
    }

    /**
     * A file the item had before is deleted once it is replaced, and the listener told.
     */
    public void setFileName(final String key, String fileName) {
        final String oldPath = getPath(key);
        item(key).fileName = fileName;
        if (oldPath.length() > 0 && !oldPath.equals(getPath(key)) && new File(oldPath).exists()) {
            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    if (listener != null)
                        listener.onFileDeleted(key, oldPath, success);
                }
            }).execute(oldPath);
        }
    }

    /**
     * A name for a new download of the URI: its hash and a number that no file in the cache
     * directory and no current name of the item has, with the URI's extension, e.g. "5f2b1c_0.mp3".
     */
    public String createFileName(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        String name;
        int n = 0;
        do {
            name = Integer.toHexString(key.hashCode()) + "_" + (n++) + extension;
        } while (name.equals(getFileName(key)) || new File(directory, name).exists());
        return name;
    }

    /**
     * Items of the other map are taken where this map has no item for the URI or has it
     * uncached while the other has it cached.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.cached && entry.getValue().cached))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the items as {"uri": {"file", "cached", "status", "progress"}, ...}. */
    public synchronized void save(File file) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("file", item.fileName)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a map that save wrote; a missing file throws FileNotFoundException. */
    public static AudioCacheMap load(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = map.item(key);
                item.fileName = value.getString("file");
                item.cached = value.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(value.getString("status"));
                item.progress = value.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
