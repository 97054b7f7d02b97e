package com.bravenix.baby.shark.tigabelascorp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground service that writes the map registered under FILENAME to that file in the app's
 * private files, and answers SAVED, CANCELLED (no map is registered) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                result = "CANCELLED";
            } else {
                map.write(this, filename);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.bravenix.baby.shark.tigabelascorp.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
