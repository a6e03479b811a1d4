package com.RaldaRa.SaifAmer;

/**
 * One entry of the audio cache: the local file an audio URI is cached in, and its state.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Name of the local file inside the cache directory; empty until a download is requested.
     */
    public String fileName = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
