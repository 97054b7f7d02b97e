/*
 * Handles one intent at a time on the IntentService worker thread. It shares maps with the other
 * cache services through AudioCacheService's registry, so a map it creates is the one later saves
 * see.
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground service that records a finished download (KEY, PATH) in the cache file
 * AUDIO_CACHE_FILENAME, through its registered map or else the file's own, and answers SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground on creation, reusing the saver's notification and id.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUDIO_CACHE_FILENAME");
        final String url = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // Without a registered map, the file is read when it exists, otherwise an empty
                // map is started; either is registered before being changed.
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename) : new AudioCacheMap(null);
                AudioCacheService.putCacheMap(filename, map);
            }
            map.setPath(url, intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.PATH"));
            map.setDownloaded(url, true);
            map.setStatus(url, CacheItem.Status.DOWNLOADED);
            // The whole map is written, not only this url's record; an IOException from read or
            // write reports ERROR.
            map.write(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.bravenix.baby.shark.tigabelascorp.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so listeners get KEY, PATH and the filename back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
