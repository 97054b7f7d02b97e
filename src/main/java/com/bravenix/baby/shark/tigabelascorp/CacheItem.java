package com.bravenix.baby.shark.tigabelascorp;

/**
 * The record an audio cache keeps for one url.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    public boolean downloaded;
    /**
     * The name of the downloaded file in the cache directory; empty until a download is started.
     */
    public String filename = "";
    /**
     * The play position.
     */
    public int progress;

    /**
     * A new record with no status, no file and position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
