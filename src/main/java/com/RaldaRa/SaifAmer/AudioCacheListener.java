package com.RaldaRa.SaifAmer;

/**
 * Queries and setters of the audio cache items, keyed by the URI of their audio file.
 */
public interface AudioCacheListener {

    interface CacheStatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    CacheItem getCacheItem(String fileName);

    boolean isInCache(String fileName);

    boolean isLoaded(String fileName);

    String getCachePath(String fileName);

    String getCacheFileName(String fileName);

    void setProgress(String fileName, int progress);

    void setPinned(String fileName, boolean pinned);

    void updateProgressStatus(String fileName, int progress, CacheItem.Status status);

    void setStatus(String fileName, CacheItem.Status status);

    String getCacheDirectory();
}
