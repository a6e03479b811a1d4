package com.RaldaRa.SaifAmer;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file's own) and saves that file, then broadcasts SAVED, CANCELLED or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.RaldaRa.SaifAmer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String cacheFileName = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.KEY");
        final String path = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.PATH");
        final File file = getFileStreamPath(cacheFileName);
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
            if (cacheMap == null) {
                cacheMap = file.exists() ? AudioCacheMap.load(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // The map keeps file names inside its cache directory.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (cancelled) {
                broadcast(new Intent("com.RaldaRa.SaifAmer.AudioCacheUpdater.broadcast.CANCELLED").putExtras(intent));
                return;
            }
            cacheMap.save(file);
            broadcast(new Intent("com.RaldaRa.SaifAmer.AudioCacheUpdater.broadcast.SAVED").putExtras(intent));
        } catch (IOException e) {
            broadcast(new Intent("com.RaldaRa.SaifAmer.AudioCacheUpdater.broadcast.ERROR").putExtras(intent)
                    .putExtra("com.RaldaRa.SaifAmer.extra.ERROR_MESSAGE", e.toString()));
        }
    }
}
