package com.RaldaRa.SaifAmer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that AudioCacheService starts to work on files off the main thread:
 * one request at a time, each result a local broadcast.
 */
public abstract class AudioCacheWorker extends IntentService {

    /**
     * Set when the service is destroyed; a request still running then ends as cancelled.
     */
    volatile boolean cancelled;

    private final boolean foreground;

    /**
     * @param foreground true for a service started with startForegroundService, which must call
     *                   startForeground soon after each start.
     */
    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            // "audio_cache" is the channel AudioCacheService creates.
            startForeground(R.id.audio_cache_file_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Sends a result locally, with category DEFAULT as AudioCacheService's filters require.
     */
    final void broadcast(Intent result) {
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
