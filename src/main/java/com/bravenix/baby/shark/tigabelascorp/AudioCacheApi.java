package com.bravenix.baby.shark.tigabelascorp;

import android.app.PendingIntent;

/**
 * What the audio cache offers its callers: the per-url records and the downloads into the cache.
 */
public interface AudioCacheApi {
    /**
     * Told when the status of a url's record changes.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    /**
     * Records the play position of a url.
     */
    void updateProgress(String url, int progress);

    void setStatus(String url, CacheItem.Status status);

    void setDownloaded(String url, boolean value);

    /**
     * Starts downloading a url into the cache; the PendingIntent is sent once it is downloaded when
     * autoPlay is set.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPendingIntent);

    boolean queueDownload(String fromUri);

    CacheItem getItem(String url);

    boolean isTracked(String url);

    boolean isCached(String url);

    String getPath(String url);
}
