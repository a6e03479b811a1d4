/*
 * Keeps the audio cache map for the current cache file and drives separate saver, loader, updater
 * and downloader services with intents, turning their local broadcasts into item status updates
 * and its own AudioCache broadcasts. Maps are kept in a static registry keyed by cache file name,
 * so switching or merging cache files swaps which map cacheMap points at. Saves and loads run one
 * at a time: a load asked for during a save waits in pendingFileName until the saver reports back.
 * Each download started here raises a counter behind a foreground notification, and when the last
 * one finishes the cache is saved if changed and the notification removed. onCreate must run
 * first, because it creates the broadcaster, notification manager, map and receivers that every
 * other method uses.
 */
package com.RaldaRa.SaifAmer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio cache map & delegates cache save/load operations to the
 * {@link AudioCacheSaver}/{@link AudioCacheLoader} services.
 * Broadcasts a notification when the cache is loaded/saved or an error occurs, and
 * provides progress notifications while a {@link FileDownloader} is active.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheListener {

    // Broadcast receivers for intents broadcast by AudioCacheSaver, AudioCacheLoader,
    // AudioCacheUpdater and FileDownloader services, and the local broadcast manager
    // used for our own broadcasts.
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager cacheBroadcaster;

    /**
     * The map for currentFileName that every query and status method here reads; switchCacheFile
     * and mergeCacheFile replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap;
    /**
     * Empty until switchCacheFile runs. The downloader receiver compares each event's
     * AUDIO_CACHE_FILENAME with it to decide whether the event belongs to the current cache, and
     * requestDownload stamps it into every download request.
     */
    String currentFileName = "";

    /**
     * Static, so registrations are shared by every instance of this service while the class stays
     * loaded. Null until the first registerCacheMap call, which is why getCacheMap checks for
     * null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheListener.CacheStatusListener statusListener;

    /**
     * Name of a load waiting for the in-flight save to end; empty means none. loadCache sets it
     * and the saver receiver starts and clears it.
     */
    private String pendingFileName = "";

    /**
     * Names of the files the loader and saver were last asked to handle. The receivers ignore
     * events whose FILENAME differs and reset these to "" when the work ends. onCreate sets both
     * to "" before loadCache can call length() on savingFileName.
     */
    private String loadingFileName;
    private String savingFileName;

    /**
     * hasChangesSinceSave compares these two times: a change at 5000 ms after a save at 4000 ms
     * means the cache needs saving; a save at 6000 ms clears that.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * URIs with an outstanding download. It is null whenever it has no entries, so every reader
     * checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per foreground notification request and lowered once per finished pending
     * download; decrementActiveDownloads never lets it go below zero.
     */
    private int activeDownloadCount;

    /**
     * The size argument passed to each AudioCacheMap this service creates.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * The set is created lazily on the first add.
     */
    private void addPendingDownload(String fileName) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fileName);
    }

    /**
     * Drops the set when its last entry goes, so null stands for "no pending downloads".
     */
    private void removePendingDownload(String fileName) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fileName);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }
    /**
     * Exact string match: only URIs added through addPendingDownload count. The downloader and
     * requestDownload always add download URIs, never local paths.
     */
    final boolean isPendingDownload(String fileNameOrPath) {
        return pendingDownloads != null
                && fileNameOrPath != null
                && pendingDownloads.contains(fileNameOrPath);
    }

    /** Start a foreground notification
     */
    private void showForegroundNotification(Notification notification) {
        // Each call is paired with a later decrementActiveDownloads. Reusing the same notification
        // id means a second download replaces the notification instead of adding another.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused, so PROGRESS events only change the text and progress bar. Its channel
     * id "audio_cache" matches the channel that onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: two downloads started give a count of 2. The first completion brings it to 1 and
     * does nothing more. The second brings it to 0, which saves the cache if changed and removes
     * the foreground notification. Clamping at zero covers downloads that were added to
     * pendingDownloads by a DOWNLOADING event without being counted.
     */
    private void decrementActiveDownloads() {
        if (--activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    /**
     * Acts only on events for savingFileName, so broadcasts about an older save are ignored. In
     * all three outcomes the save slot is freed and any deferred load starts; only SAVED records a
     * save time.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.RaldaRa.SaifAmer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Recording the save time makes hasChangesSinceSave false until the next
                    // status change or load.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    // Must be cleared before loadCache, which would otherwise defer the pending
                    // load again because a save still looks in flight.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.RaldaRa.SaifAmer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.RaldaRa.SaifAmer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * With MERGE_AND_DELETE set, a loaded file is merged into the current map. Without it, only a
     * LOADED event for currentFileName swaps in the loaded map, and events for other names are
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.RaldaRa.SaifAmer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.RaldaRa.SaifAmer.extra.MERGE_AND_DELETE", false)) {
                        // mergeCacheFile returns false when the file is the current one or has no
                        // registered map; in that case nothing is broadcast and no change is
                        // recorded.
                        if (mergeCacheFile(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            // autoMerge true: the map registered under this name replaces
                            // cacheMap, and the previous map's items are merged into it.
                            switchCacheFile(fileName, true);
                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";
                            // A load counts as a change, so the next saveIfModified writes the
                            // merged state back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.RaldaRa.SaifAmer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.RaldaRa.SaifAmer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FILENAME");
                // A missing merge file is only recorded in preferences. A missing main file is
                // reported as an error, but only for the load this service started.
                if (intent.getBooleanExtra("com.RaldaRa.SaifAmer.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.RaldaRa.SaifAmer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FILENAME");
                // Errors while loading a file for merging are dropped; only the main load reports
                // them.
                if (!intent.getBooleanExtra("com.RaldaRa.SaifAmer.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under another cache file.
     * SAVED re-broadcasts them as DOWNLOADED using the KEY and PATH extras. Every outcome ends the
     * pending download if this service was tracking that URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.RaldaRa.SaifAmer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.PATH");
                    // Autoplay if requested
                    if (intent.getBooleanExtra("com.RaldaRa.SaifAmer.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.RaldaRa.SaifAmer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only downloads this service was tracking lower the active counter; others
                    // are just announced.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.RaldaRa.SaifAmer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
            } else if ("com.RaldaRa.SaifAmer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /** Handles {@link FileDownloader} events for the current cache file, or for items known
     *  to the current cache map: updates item status, pending downloads and the
     *  progress notification, and forwards downloads of other cache files to the
     *  {@link AudioCacheUpdater}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String eventFileName = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.AUDIO_CACHE_FILENAME");
            // A null cache file name makes the event inactive. Inactive events are still handled
            // when the current map already knows the URI.
            boolean isActive = (eventFileName != null && eventFileName.equals(currentFileName));
            if ("com.RaldaRa.SaifAmer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FROM_URI");
                // The action checks below are separate ifs, but an intent has one action, so at
                // most one block runs and returning here skips nothing else.
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isActive || cacheMap.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // DOWNLOADING adds the URI to pendingDownloads without raising
                    // activeDownloadCount.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.RaldaRa.SaifAmer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isActive || cacheMap.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.TO_PATH");
                    // The item is marked as present on disk before its status becomes DOWNLOADED.
                    cacheMap.setCached(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // Autoplay if requested
                    if (intent.getBooleanExtra("com.RaldaRa.SaifAmer.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.RaldaRa.SaifAmer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
                    // For active events the URI may not be pending; removing an absent URI does
                    // nothing, and the counter is clamped at zero.
                    if (isActive || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                // A download tagged with another cache file is forwarded to the updater so that
                // file's cache records it. This runs even when the current map also holds the URI.
                // startDownloadedUpdate does nothing if the name, URI or path is empty.
                if (!isActive) {
                    final String toPath = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.TO_PATH");
                    startDownloadedUpdate(eventFileName, fromUri, toPath, intent);
                }
            }
            if ("com.RaldaRa.SaifAmer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isActive || cacheMap.contains(fromUri))) {
                    // Both default to 0 when missing, which shows an empty progress bar.
                    long progress = intent.getLongExtra("com.RaldaRa.SaifAmer.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.RaldaRa.SaifAmer.extra.TOTAL_BYTES", 0);
                    String fileName;
                    String toPath = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.TO_PATH");
                    // The notification shows only the destination's base name, e.g. "dir/song.mp3"
                    // gives "song.mp3".
                    fileName = (toPath != null) ? getBaseName(toPath) : "";
                    Notification n = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)size, (int)progress, false)
                            .build();
                    // Using the foreground notification's id updates that notification in place.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            if ("com.RaldaRa.SaifAmer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isActive || cacheMap.contains(fromUri))) {
                    // Reached only for the current cache file or known URIs; the counter drops
                    // only if this service was tracking the download.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isActive || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                } else if (isPendingDownload(fromUri)) {
                    // Requested here before a switch to a cache file that lacks the URI.
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
            }
            if ("com.RaldaRa.SaifAmer.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isActive || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A non-empty downloader message is sent in the FILE extra of the AudioCache
                    // ERROR broadcast, while broadcastErrorMessage puts the message in
                    // ERROR_MESSAGE and the URI in FILE.
                    String msg = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.RaldaRa.SaifAmer.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.RaldaRa.SaifAmer.extra.FILE", msg);
                        cacheBroadcaster.sendBroadcast(i);
                    } else
                        broadcastError();
                    if (isActive || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                } else if (isPendingDownload(fromUri)) {
                    // Requested here before a switch to a cache file that lacks the URI.
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Ignores a null or empty name. A null map removes the name from the registry, and a new map
     * replaces any earlier one under the same name.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0)
            return;
        // The registry is created on first registration.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (cacheMap != null)
            cacheMaps.put(fileName, cacheMap);
        else
            cacheMaps.remove(fileName);
    }

    /**
     * Returns null for an empty name, when nothing has been registered yet, or for an unknown
     * name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    /**
     * Stores "notfound_" plus the file name as true in the "AudioCacheService" preferences. apply
     * writes in the background and reports no result.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply(); // asynchronous save
                }
            }
        }
    }

    // If cacheFileName is not the current file and a cache map is registered for it,
    // merge the current cache into that map and make it the current cache,
    // then delete the merged file, mark it as not found and unregister it.
    private boolean mergeCacheFile(String cacheFileName) {
        // Returns false when the name is empty, is the current file, or has no registered map.
        // Otherwise the loaded map becomes cacheMap and is registered under currentFileName, so
        // the current name now points at the merged map.
        if (cacheFileName != null && cacheFileName.length() > 0
                && !cacheFileName.equals(currentFileName)) {
            AudioCacheMap cache = getCacheMap(cacheFileName);
            if (cache == null) {
                return false;
            }
            if (cache != null) {
                // Re-pointing the listeners makes the adopted map's changes bump lastChangeTime
                // and broadcast through this service.
                cache.listener = mapListener;
                cache.statusListener = statusChangeListener;
                // Skipped when both are the same map, so a map is never merged into itself.
                if (cache != cacheMap && cacheMap != null) {
                    // Merge the current cache's items into the loaded cache
                    cache.mergeFrom(cacheMap);
                }
                cacheMap = cache;
                registerCacheMap(currentFileName, cacheMap);
            }
            // delete and unregister the merged cache file...
            File file = getFileStreamPath(cacheFileName);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) { }
                }).execute(path);
            }
            markNotFound(this, cacheFileName);

            if (cacheFileName != null && cacheFileName.length() > 0 && cacheMaps != null)
                cacheMaps.remove(cacheFileName);
            return true;
        }
        return false;
    }

    // Switch caches from the previous cache (if any) to the one registered with the specified
    // cacheFileName.
    // If autoMerge is true and the registered map is not the current one, merge the
    // previous map's items into it; otherwise just switch to the requested map.
    // If no map is registered, create and register an empty one and start loading the file.
    final void switchCacheFile(String cacheFileName, boolean autoMerge) {
        AudioCacheMap cache = getCacheMap(cacheFileName);
        if (cache == null) {
            // With nothing registered, an empty map is created and registered under the name
            // before the load starts, so the next switch to this name finds it.
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            cacheMap.statusListener = statusChangeListener;
            registerCacheMap(cacheFileName, cacheMap);
            // And start loading a cache....
            loadCache(cacheFileName);
        } else {
            // A reused map gets this service's listeners again, because onDestroy clears them on
            // the map it held.
            cache.listener = mapListener;
            cache.statusListener = statusChangeListener;
            if (autoMerge && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        // Set after either branch, so the loadCache call above still sees the previous
        // currentFileName.
        currentFileName = cacheFileName;
    }

    // Start saving the current cache under the given file name, unless that file is
    // already being saved.
    //
    // This is an asynchronous operation; the {@link AudioCacheSaver} service
    // is started and does the work in the background.
    final void startSaveCache(String cacheFileName) {
        // Saves the current map under the given name.
        startSaveCache(cacheFileName, cacheMap);
    }

    /**
     * Does nothing for an empty name, a null map, or a file already being saved. A save of a
     * different file replaces savingFileName, so from then on the saver receiver only accepts
     * events for the newer save.
     */
    private void startSaveCache(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName == null
                || cacheFileName.length() <= 0
                || cacheMap == null) {
            return;
        }

        if (cacheFileName.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // register the map under the file name being saved
        registerCacheMap(cacheFileName, cacheMap);
        intent.putExtra("com.RaldaRa.SaifAmer.extra.FILENAME", cacheFileName);
        // Set before the service starts so the saver receiver can match the SAVED, CANCELLED or
        // ERROR event for this file.
        savingFileName = cacheFileName;
        // ContextCompat calls startForegroundService on API 26 and later, where the started
        // service must call startForeground soon after, and startService on older versions.
        ContextCompat.startForegroundService(this, intent);
    }

    // Start saving cache if changed
    private void saveIfModified() {
        // Saves under currentFileName; while that is still empty, startSaveCache returns without
        // doing anything.
        if (hasChangesSinceSave()) {
            startSaveCache(currentFileName, cacheMap);
        }
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as a save counts as saved.
     */
    private boolean hasChangesSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    // Start loading the cache from the given file, unless that file is already being loaded.
    final void loadCache(String cacheFileName) {
        // Empty names and repeat requests for the file already loading are ignored.
        if (cacheFileName != null
                && cacheFileName.length() > 0
                && !cacheFileName.equals(loadingFileName)) {
            // A load asked for while a save is in flight waits for that save to end.
            if (savingFileName.length() > 0) {
                // Only the latest deferred load is kept: asking for A and then B during a save
                // loads only B once the save ends.
                pendingFileName = cacheFileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.RaldaRa.SaifAmer.extra.FILENAME", cacheFileName);
            // Recorded before starting so CANCELLED, FILE_NOT_FOUND and ERROR events can be
            // matched to this load.
            loadingFileName = cacheFileName;
            startService(intent);
            // Clears the deferred request when this call is the one that fulfils it.
            if (cacheFileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns true when online and the URI is marked cached in the current map, even if its path
     * is empty; otherwise returns false and changes nothing. An existing file is deleted in the
     * background: on success the item becomes uncached and READY and DELETED is broadcast, and on
     * failure an error message is broadcast.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if (cacheMap != null && fileName != null && fileName.length() > 0
                && ConnectivityChecker.isOnline() && cacheMap.isCached(fileName)) {
            final String cachePath = cacheMap.getPath(fileName);
            if (cachePath != null && cachePath.length() > 0) {
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setCached(fileName, false);
                                cacheMap.setStatus(fileName, CacheItem.Status.READY);
                                broadcastDeleted(fileName, cachePath);
                            } else {
                                broadcastErrorMessage(fileName,
                                        getString(R.string.unable_to_delete_file, cachePath));
                            }
                        }
                    }).execute(cachePath);
                } else {
                    // The file is already gone: the item is reset at once and no DELETED broadcast
                    // is sent.
                    cacheMap.setCached(fileName, false);
                    cacheMap.setStatus(fileName, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /** @param fileName the URI of the file to download
     */
    public final boolean downloadFile(String fileName) {
        // A plain download: no overwrite, no autoplay and no autoplay intent.
        return requestDownload(fileName, false, false, null);
    }

    /** @param fileName the URI of the file to download into the cache
     */
    public final boolean requestDownload(String fileName,
                                   boolean overwrite,
                                   boolean autoplay,
                                   PendingIntent autoplayIntent) {
        // A URI already being downloaded returns true without starting a second download.
        // Otherwise the method returns true when the file is already on disk or the download
        // starts, and false when there is no map, the name is empty, or the device is offline.
        if (isPendingDownload(fileName)) {
            return true;
        }
        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            if (!overwrite && cacheMap.isCached(fileName)) {
                // File already in cache?
                String cachePath = cacheMap.getPath(fileName);
                // The cached flag alone is not trusted: if the file is missing, the download goes
                // ahead.
                if (new File(cachePath).exists()) {
                    cacheMap.setStatus(fileName, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fileName, cachePath);
                    return true;
                }
            }
            if (ConnectivityChecker.isOnline()) {
                cacheMap.setStatus(fileName, CacheItem.Status.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                // The local name is recorded in the map before getPath is called, so TO_PATH
                // points at the new destination.
                String localFileName = cacheMap.createFileName(fileName);
                cacheMap.setFileName(fileName, localFileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.RaldaRa.SaifAmer.extra.FROM_URI", fileName);
                intent.putExtra("com.RaldaRa.SaifAmer.extra.TO_PATH", cacheMap.getPath(fileName));
                intent.putExtra("com.RaldaRa.SaifAmer.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.RaldaRa.SaifAmer.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file. If the cache is switched before
                // it finishes, its events arrive as inactive and DOWNLOADED is forwarded to the
                // updater.
                intent.putExtra("com.RaldaRa.SaifAmer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.RaldaRa.SaifAmer.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.RaldaRa.SaifAmer.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.RaldaRa.SaifAmer.extra.OVERWRITE", overwrite);
                ArrayList<String> mimeTypes = new ArrayList<>();
                // text/html is passed to the downloader as an unacceptable response type.
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.RaldaRa.SaifAmer.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);
                // The notification and counter are set up before the downloader starts, and the
                // URI is marked pending right after startService, which returns before the
                // downloader runs.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingDownload(fileName);
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless the cache name, URI and path are all non-empty. The downloader's extras
     * are copied first, and then the three keys are set, so they override any copied values with
     * the same names.
     */
    void startDownloadedUpdate(String audioCacheFileName,
                               String fromUri,
                               String toPath,
                               Intent successIntent) {
        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
                && fromUri != null && !fromUri.isEmpty()
                && toPath != null && !toPath.isEmpty()) {
            Intent intent = new Intent("com.RaldaRa.SaifAmer.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    getApplicationContext(),
                    AudioCacheUpdater.class);
            if (successIntent != null)
                intent.putExtras(successIntent.getExtras()); // pass along the downloader's extras
            intent.putExtra("com.RaldaRa.SaifAmer.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
            intent.putExtra("com.RaldaRa.SaifAmer.extra.KEY", fromUri);
            intent.putExtra("com.RaldaRa.SaifAmer.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * This and the following interface methods forward to cacheMap. When it is null, before
     * onCreate or after onDestroy, they fall back to an empty item, false or "", or do nothing.
     */
    @Override
    public final CacheItem getCacheItem(String fileName) {
        return cacheMap != null ? cacheMap.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final boolean isInCache(String fileName) {
        return (cacheMap != null) ? cacheMap.isCached(fileName) : false;
    }

    @Override
    public final boolean isLoaded(String fileName) {
        return (cacheMap != null) ? cacheMap.contains(fileName) : false;
    }

    @Override
    public final String getCachePath(String fileName) {
        return (cacheMap != null) ? cacheMap.getPath(fileName) : "";
    }

    @Override
    public final String getCacheFileName(String fileName) {
        return (cacheMap != null) ? cacheMap.getFileName(fileName) : "";
    }

    @Override
    public final void setProgress(String fileName, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fileName, progress);
    }

    /**
     * The pinned flag is stored as the map's cached flag.
     */
    @Override
    public final void setPinned(String fileName, boolean pinned) {
        if (cacheMap != null)
            cacheMap.setCached(fileName, pinned);
    }

    @Override
    public final void updateProgressStatus(String fileName, int progress, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(fileName, progress, status);
    }

    @Override
    public final void setStatus(String fileName, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fileName, status);
    }

    @Override
    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    /**
     * Given to every map this service uses; reports deletions made by the map as DELETED or ERROR
     * broadcasts.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleted(String fileName, String path, boolean success) {
            if (success) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each status change counts as a modification for saveIfModified and is broadcast before the
     * bound client's listener hears of it.
     */
    private AudioCacheListener.CacheStatusListener statusChangeListener = new AudioCacheListener.CacheStatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);
            if (statusListener != null)
                statusListener.onStatusChanged(fileName, status);
        }
    };

    /** A bound client's listener, told of each status change after its broadcast; null for none. */
    public final void setStatusListener(AudioCacheListener.CacheStatusListener listener) {
        statusListener = listener;
    }

    /**
     * Takes the text after the last '/', or after the last '\' if there is no '/': "a/b.mp3" gives
     * "b.mp3", "x\y.ogg" gives "y.ogg", and a path with neither is returned whole.
     */
    private static String getBaseName(String path) {
        if (path == null)
            return "";
        int nameStart = path.lastIndexOf('/');
        if (nameStart < 0)
            nameStart = path.lastIndexOf('\\');
        return (nameStart >= 0) ? path.substring(nameStart + 1) : path;
    }

    // Broadcast ALREADY_IN_CACHE intent
    private void broadcastAlreadyInCache(String fileName, String fullPath) {
        // Every broadcast helper sends through LocalBroadcastManager, so only receivers in this
        // process get it. CATEGORY_DEFAULT lets the intent match filters that list that category.
        Intent i = new Intent();
        i.setAction("com.RaldaRa.SaifAmer.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.RaldaRa.SaifAmer.extra.FROM_URI", fileName);
        i.putExtra("com.RaldaRa.SaifAmer.extra.TO_PATH", fullPath);
        cacheBroadcaster.sendBroadcast(i);
    }

    // Broadcast DOWNLOADING intent
    void broadcastDownloading(String fileName, String fullPath) {
        Intent i = new Intent();
        i.setAction("com.RaldaRa.SaifAmer.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.RaldaRa.SaifAmer.extra.FROM_URI", fileName);
        i.putExtra("com.RaldaRa.SaifAmer.extra.TO_PATH", fullPath);
        cacheBroadcaster.sendBroadcast(i);
    }

    // Broadcast DOWNLOADED intent
    final void broadcastDownloaded(String fileName, String fullPath) {
        Intent i = new Intent();
        i.setAction("com.RaldaRa.SaifAmer.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.RaldaRa.SaifAmer.extra.FROM_URI", fileName);
        i.putExtra("com.RaldaRa.SaifAmer.extra.TO_PATH", fullPath);
        cacheBroadcaster.sendBroadcast(i);
    }

    void broadcastStatusChange(String fileName, CacheItem.Status status) {
        Intent i = new Intent();
        i.setAction("com.RaldaRa.SaifAmer.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The enum name is sent so receivers can rebuild it with CacheItem.Status.valueOf, as the
        // SET_ITEM action does.
        i.putExtra("com.RaldaRa.SaifAmer.extra.STATUS", status.name());
        i.putExtra("com.RaldaRa.SaifAmer.extra.FILE", fileName);
        cacheBroadcaster.sendBroadcast(i);
    }

    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.RaldaRa.SaifAmer.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.RaldaRa.SaifAmer.extra.FILENAME", fileName);
        cacheBroadcaster.sendBroadcast(i);
    }

    void broadcastSaved(String fileName) {
        Intent i = new Intent();
        i.setAction("com.RaldaRa.SaifAmer.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.RaldaRa.SaifAmer.extra.FILENAME", fileName);
        cacheBroadcaster.sendBroadcast(i);
    }

    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.RaldaRa.SaifAmer.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.RaldaRa.SaifAmer.extra.FILENAME", fileName);
        cacheBroadcaster.sendBroadcast(i);
    }

    final void broadcastDeleted(String fileName, String fullPath) {
        Intent i = new Intent();
        i.setAction("com.RaldaRa.SaifAmer.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.RaldaRa.SaifAmer.extra.FROM_URI", fileName);
        i.putExtra("com.RaldaRa.SaifAmer.extra.TO_PATH", fullPath);
        cacheBroadcaster.sendBroadcast(i);
    }

    // Broadcast ERROR intent
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.RaldaRa.SaifAmer.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty FILE extra and no message.
        i.putExtra("com.RaldaRa.SaifAmer.extra.FILE", "");
        cacheBroadcaster.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.RaldaRa.SaifAmer.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.RaldaRa.SaifAmer.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.RaldaRa.SaifAmer.extra.FILE", fileName);
        cacheBroadcaster.sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder built around this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster and notification manager are created first because the receivers
        // registered below and the download notifications depend on them.
        cacheBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Low importance, no lights, vibration or badge, and hidden on the lock screen; the id
        // matches the one used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel for API 26+
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET); // hide on lock screen
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh instance has no map, and the shared EMPTY map is replaced as well. The new map
        // stays unregistered until a file name is chosen.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        cacheMap.statusListener = statusChangeListener;

        if (downloaderReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.RaldaRa.SaifAmer.FileDownloader.broadcast.DOWNLOADED");
            localIntentFilter.addAction("com.RaldaRa.SaifAmer.FileDownloader.broadcast.DOWNLOADING");
            localIntentFilter.addAction("com.RaldaRa.SaifAmer.FileDownloader.broadcast.PROGRESS");
            localIntentFilter.addAction("com.RaldaRa.SaifAmer.FileDownloader.broadcast.CANCELLED");
            localIntentFilter.addAction("com.RaldaRa.SaifAmer.FileDownloader.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                cacheBroadcaster.registerReceiver(downloaderReceiver, localIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.RaldaRa.SaifAmer.AudioCacheSaver.broadcast.SAVED");
            localIntentFilter.addAction("com.RaldaRa.SaifAmer.AudioCacheSaver.broadcast.CANCELLED");
            localIntentFilter.addAction("com.RaldaRa.SaifAmer.AudioCacheSaver.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                cacheBroadcaster.registerReceiver(saverReceiver, localIntentFilter);
                // Resetting these lets loadCache and the receivers start from a state with no save
                // or load in flight.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.RaldaRa.SaifAmer.AudioCacheLoader.broadcast.LOADED");
            localIntentFilter.addAction("com.RaldaRa.SaifAmer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            localIntentFilter.addAction("com.RaldaRa.SaifAmer.AudioCacheLoader.broadcast.CANCELLED");
            localIntentFilter.addAction("com.RaldaRa.SaifAmer.AudioCacheLoader.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                cacheBroadcaster.registerReceiver(loaderReceiver, localIntentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.RaldaRa.SaifAmer.AudioCacheUpdater.broadcast.SAVED");
            localIntentFilter.addAction("com.RaldaRa.SaifAmer.AudioCacheUpdater.broadcast.CANCELLED");
            localIntentFilter.addAction("com.RaldaRa.SaifAmer.AudioCacheUpdater.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                cacheBroadcaster.registerReceiver(updaterReceiver, localIntentFilter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            cacheBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            cacheBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            cacheBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            cacheBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves before the map is dropped; the saver receiver is already unregistered, so this
        // instance never hears the result.
        saveIfModified();
        if (cacheMap != null) {
            // Listeners are detached because the map can remain in the static registry after this
            // service is gone.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START_NOT_STICKY means the system does not restart the service
        // after killing it unless new starts are pending.
        final String action = intent.getAction();
        if (action.equals("com.RaldaRa.SaifAmer.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.RaldaRa.SaifAmer.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save happens only when hasChangesSinceSave is true;
            // without it, the cache is always saved.
            final boolean doSave = !intent.getBooleanExtra("com.RaldaRa.SaifAmer.extra.ONLY_IF_CHANGED", false)
                    || hasChangesSinceSave();
            if (doSave) {
                startSaveCache(fileName);
            }
        } else if (action.equals("com.RaldaRa.SaifAmer.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.RaldaRa.SaifAmer.AudioCache.action.SET_ITEM")) {
            final String status = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.STATUS");
            // STATUS must be an exact CacheItem.Status name; valueOf throws
            // IllegalArgumentException for any other string.
            if (status != null)
                setStatus(intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FROM_URI"), CacheItem.Status.valueOf(status));
        } else if (action.equals("com.RaldaRa.SaifAmer.AudioCache.action.DOWNLOAD")) {
            final String fileName = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.RaldaRa.SaifAmer.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.RaldaRa.SaifAmer.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.RaldaRa.SaifAmer.extra.AUTOPLAY_INTENT");
            // The result is ignored; success and failure reach clients through the broadcasts.
            requestDownload(fileName, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.RaldaRa.SaifAmer.AudioCache.action.DELETE")) {
            final String fileName = intent.getStringExtra("com.RaldaRa.SaifAmer.extra.FROM_URI");
            deleteCachedFile(fileName);
        }
        return START_NOT_STICKY;
    }
}
