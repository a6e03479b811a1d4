package com.RaldaRa.SaifAmer;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME and registers its cache map under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras, so
 * MERGE_AND_DELETE is passed back.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FILENAME");
        try {
            AudioCacheMap cacheMap = AudioCacheMap.load(getFileStreamPath(fileName));
            if (cancelled) {
                broadcast(new Intent("com.RaldaRa.SaifAmer.AudioCacheLoader.broadcast.CANCELLED").putExtras(intent));
                return;
            }
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            broadcast(new Intent("com.RaldaRa.SaifAmer.AudioCacheLoader.broadcast.LOADED").putExtras(intent));
        } catch (FileNotFoundException e) {
            broadcast(new Intent("com.RaldaRa.SaifAmer.AudioCacheLoader.broadcast.FILE_NOT_FOUND").putExtras(intent));
        } catch (IOException e) {
            broadcast(new Intent("com.RaldaRa.SaifAmer.AudioCacheLoader.broadcast.ERROR").putExtras(intent)
                    .putExtra("com.RaldaRa.SaifAmer.extra.ERROR_MESSAGE", e.toString()));
        }
    }
}
