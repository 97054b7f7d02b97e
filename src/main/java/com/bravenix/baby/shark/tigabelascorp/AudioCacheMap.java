package com.bravenix.baby.shark.tigabelascorp;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One audio cache: a record per url (status, downloaded flag, file, play position). Its downloads
 * go to one directory in the app's private files; it is kept in a file there too.
 */
public class AudioCacheMap {
    /**
     * Told when the map has deleted a url's file.
     */
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean success);
    }

    /**
     * A shared map standing for "none"; listeners are never attached to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The url's record, created when missing.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    public boolean isTracked(String url) {
        return items.containsKey(url);
    }

    /**
     * The url's record, or an empty one when it is not tracked.
     */
    public CacheItem getItem(String url) {
        final CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    /**
     * Tells the status listener when the status changes.
     */
    public void setStatus(String url, CacheItem.Status status) {
        final CacheItem item = item(url);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    public void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    /**
     * Records the url's file, which lies in getDirectory().
     */
    public void setPath(String url, String path) {
        item(url).filename = new File(path).getName();
    }

    /**
     * The path of the file recorded for a url; for a key that is not tracked, the path of the file
     * of that name in getDirectory().
     */
    public String getPath(String key) {
        final CacheItem item = items.get(key);
        return new File(getDirectory(), item != null ? item.filename : key).getPath();
    }

    /**
     * The directory downloads go to, in the app's private files.
     */
    public String getDirectory() {
        return new File(AndromoApplication.getInstance().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * The path a url downloads to: the file name guessed from the url, after the url's hash so
     * that equal names from different urls differ.
     */
    public String createPath(String url) {
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_"
                + URLUtil.guessFileName(url, null, null)).getPath();
    }

    /**
     * Takes over the other map's records, except where only this map has the file downloaded. A
     * downloaded file of this map that the other's record replaces with another file is deleted.
     */
    public void mergeForDownload(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String url = entry.getKey();
            final CacheItem mine = items.get(url);
            final CacheItem theirs = entry.getValue();
            if (mine != null && mine.downloaded) {
                if (!theirs.downloaded) continue;
                if (!mine.filename.equals(theirs.filename)) delete(url, getPath(url));
            }
            items.put(url, theirs);
        }
    }

    private void delete(final String url, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onFinished(boolean success) {
                if (deleteListener != null) {
                    deleteListener.onDeleted(url, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * Reads the map kept in a file of the app's private files; a missing file is a
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int n = in.readInt(); n > 0; n--) {
                final CacheItem item = map.item(in.readUTF());
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.filename = in.readUTF();
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Keeps the map in a file of the app's private files.
     */
    void write(Context context, String filename) throws IOException {
        final Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.filename);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
