package com.RaldaRa.SaifAmer;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        try {
            if (cacheMap == null)
                throw new IOException("No cache map is registered as " + fileName);
            if (cancelled) {
                broadcast(new Intent("com.RaldaRa.SaifAmer.AudioCacheSaver.broadcast.CANCELLED").putExtras(intent));
                return;
            }
            cacheMap.save(getFileStreamPath(fileName));
            broadcast(new Intent("com.RaldaRa.SaifAmer.AudioCacheSaver.broadcast.SAVED").putExtras(intent));
        } catch (IOException e) {
            broadcast(new Intent("com.RaldaRa.SaifAmer.AudioCacheSaver.broadcast.ERROR").putExtras(intent)
                    .putExtra("com.RaldaRa.SaifAmer.extra.ERROR_MESSAGE", e.toString()));
        }
    }
}
