package com.bravenix.baby.shark.tigabelascorp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. Each intent carries the
 * AudioItem (AUDIO_ITEM), its playlist's asset folder (AUDIO_FOLDER) and a RingtoneManager type
 * (RINGTONE_TYPE). The asset is copied, or the remote file downloaded, into the shared Ringtones,
 * Notifications or Alarms folder, added to the media store as that kind of sound and set as the
 * default. The user gets a toast; the screens get the local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        String directory;
        String column;
        int typeNameRes;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                typeNameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
                typeNameRes = R.string.alarm_sound;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                typeNameRes = R.string.ringtone;
                break;
        }

        // The track is opened first, so a missing asset or an unreachable server adds no row.
        try (InputStream in = open(item, folder)) {
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(column, true);
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store makes the file in the shared folder; the app
                // writes it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(table, values);
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                copy(in, new FileOutputStream(path));
                values.put(MediaStore.MediaColumns.DATA, path);
                // A row left from an earlier copy of the same file is replaced.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
                uri = resolver.insert(table, values);
            }
            if (uri == null) {
                throw new IOException("No media store row for " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            toast(getString(R.string.sound_set, item.title, getString(typeNameRes)));
            broadcast("com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            toast(getString(R.string.unable_to_set_sound, getString(typeNameRes)));
            broadcast("com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.ERROR");
        }
    }

    /** The remote file, or the asset under the playlist folder when one is set. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            return new URL(item.url).openStream();
        }
        return getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.url : item.url);
    }

    private static void copy(InputStream in, OutputStream output) throws IOException {
        try (OutputStream out = output) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    /** Toasts on the main thread, since onHandleIntent runs on the worker thread. */
    private void toast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
