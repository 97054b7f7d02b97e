/*
 * Runs an Android service that owns the in-memory audio cache map for one named cache file at a
 * time and drives separate downloader, loader, saver and updater services by intent, reacting to
 * their local broadcasts through four inner receivers. Callers reach it through the AudioCacheApi
 * methods or through actions sent to onStartCommand. Every item status change passes through
 * statusListener, which stamps lastChangeTime and rebroadcasts it, so hasChanged decides whether a
 * save is due. A static map keyed by cache filename passes map objects between these services by
 * name. activeDownloads and pendingUrls track outstanding downloads, so the cache is saved and the
 * foreground notification removed once the count reaches zero.
 */
package com.bravenix.baby.shark.tigabelascorp;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio download cache, starts the downloads into it and broadcasts its changes.
 */

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so entries outlive any one service instance. Created lazily by the first
     * putCacheMap, so it stays null until something is registered.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Empty means no cache file has been chosen yet. setCurrentCache relies on that to decide
     * whether to merge the unnamed map into the first chosen file.
     */
    private String currentFilename = "";
    /**
     * When non-empty, names a cache file whose load the saver receiver starts as soon as the
     * running save ends. startLoading and the loader receiver clear it once that file is being
     * loaded or has loaded.
     */
    private String nextFilename = "";
    /**
     * Name of the cache file whose save is running. startSave refuses a second save of the same
     * name, and the saver receiver ignores results for any other name. It is reset to "" in
     * onCreate, in onDestroy and by each saver outcome.
     */
    private String savingFilename;
    /**
     * Name of the cache file being loaded in normal (non-merge) mode. startLoading skips a repeat
     * request for it, and the loader receiver reacts only to outcomes for this name.
     */
    private String loadingFilename;
    /**
     * Stamped by every status change, by each finished load and by each merge. hasChanged compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set, to the time that save started, only when the saver reports SAVED for savingFilename;
     * cancelled and failed saves leave it unchanged.
     */
    private long lastSaveTime;
    /**
     * Taken when the saver is started, not when it reports back. Example: save starts at 1000, a
     * status change at 1500, SAVED arrives at 2000 and sets lastSaveTime to 1000, so hasChanged
     * still sees 1500 > 1000.
     */
    private long saveStartTime;
    /**
     * Assigned in onCreate before any receiver is registered. All broadcasts sent and received
     * here go through it, so they stay inside the app's process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is registered in onCreate only while it is null, and is unregistered and
     * nulled again in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map this service creates or adopts. It turns the map's delete outcome into
     * a DELETED broadcast, or into an ERROR broadcast carrying a formatted message that names the
     * path.
     */
    private final AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted( final String url, final String path, final boolean success ) {
            if( success ) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the object is constructed, before onCreate runs. It is later replaced by
     * switchCache and by a merge in the loader receiver, and is set to null in onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * URLs whose download was started here or was reported as downloading. The ArraySet is created
     * lazily and set back to null whenever it becomes empty, so null simply means no pending URLs.
     */
    private Set<String> pendingUrls;
    /**
     * Raised once per download started in download(), lowered by matching downloader or updater
     * outcomes, and clamped at zero. Reaching zero triggers saveCache and stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional extra status callback. When non-null it is called after the STATUS_CHANGE broadcast
     * for each change.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * An empty or null name is ignored. A null map removes the entry instead of storing null,
     * because ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if( filename == null || filename.length() <= 0 ) return;
        if( cacheMaps == null ) {
            cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
        }
        if( map != null ) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, or when nothing has been registered yet because the static
     * map has not been created.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if( filename == null || filename.length() <= 0 || cacheMaps == null ) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Saves the live map under currentFilename only when something changed since the last
     * successful save. startSave still drops the request if currentFilename is empty. It is called
     * from onDestroy and whenever activeDownloads falls to zero.
     */
    private void saveCache() {
        if( hasChanged() ) {
            startSave( currentFilename, cacheMap );
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file has nothing to
     * merge, under the key "notfound_" plus the filename. mergeCache reads this flag and skips
     * that file from then on. apply writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if( filename == null || filename.length() <= 0 ) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
        if( sp == null ) return;
        SharedPreferences.Editor editor = sp.edit();
        if( editor == null ) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Starts the saver for one named map. A request for a file that is already saving returns at
     * once and is not queued. The saver is started as a foreground service through ContextCompat.
     */
    private void startSave( final String filename, final AudioCacheMap map ) {
        if( filename == null || filename.length() <= 0 ) return;
        if( map == null ) return;
        if( filename.equals(savingFilename) ) return;// we are already saving this file

        final Intent intent = new Intent( AudioCacheService.this, AudioCacheSaver.class );
        // The intent carries only the filename, so the map has to be registered under that name
        // before the saver starts.
        putCacheMap( filename, map );
        intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME", filename);
        // Both values are set before the saver starts, so the receiver can match the outcome and
        // set lastSaveTime from saveStartTime.
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map registered under filename the live map. If none is registered, it registers a
     * fresh empty map, makes it live and starts the loader. The next LOADED for this file calls
     * back in here and adopts whatever map is then registered under the name. In both cases
     * currentFilename becomes filename.
     */
    private void switchCache( String filename, boolean preserveOldMap ) {
        final AudioCacheMap map = getCacheMap( filename );
        if( map == null ) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap( filename, cacheMap);

            startLoading(filename);
        } else {
            // An adopted map may come from the loader or from an earlier service instance, so both
            // listeners are attached again before it goes live.
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            // With preserveOldMap, entries collected in the previous live map are merged into the
            // adopted map through mergeForDownload before the old map is dropped. Without it, the
            // old map is simply replaced.
            if( preserveOldMap && cacheMap != null && map != cacheMap ) {
                map.mergeForDownload(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Each status change stamps lastChangeTime, so hasChanged turns true, and broadcasts
     * STATUS_CHANGE with the status enum name and the URL.
     */
    private final AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged( final String url, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.bravenix.baby.shark.tigabelascorp.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILE", url);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if( listener != null ) {
                listener.onStatusChanged( url, status );
            }
        }
    };

    /**
     * A strict comparison. Both times start at 0, so a fresh service reports no change until the
     * first status change, load or merge.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the notification builder once and reuses it. Progress updates change it in place, so
     * a later build keeps the last progress bar unless it is set again. The channel id
     * "audio_cache" matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the live cacheMap, registered under the given filename, whatever
     * currentFilename is.
     */
    private void saveFile(final String filename) {
        startSave( filename, cacheMap );
    }

    /**
     * The set ignores duplicates, so a URL added by both download() and the DOWNLOADING broadcast
     * is held only once.
     */
    private void addPendingUrl( final String url ) {
        if( pendingUrls == null ) {
            pendingUrls = new android.support.v4.util.ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * A generic ERROR broadcast with an empty FILE extra and no message. It is used when a load,
     * save or download fails without a message.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bravenix.baby.shark.tigabelascorp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Starts the loader in normal mode and records loadingFilename first, so repeated requests for
     * the same file start only one loader. An empty or null name does nothing.
     */
    final void startLoading(String filename) {
        if( filename == null || filename.length() <= 0 || filename.equals(loadingFilename) ) return;// already loading this file
        final Intent loaderIntent = new Intent( this, AudioCacheLoader.class );
        loaderIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loaderIntent);
        // Clearing nextFilename here stops the saver receiver from starting this same load a
        // second time.
        if( filename.equals(nextFilename) ) {
            nextFilename = "";
        }
    }

    /**
     * Like the other AudioCacheApi delegates below, this does nothing once onDestroy has set
     * cacheMap to null.
     */
    @Override
    public final void updateProgress(String url, int progress) {
        if( cacheMap != null ) {
            cacheMap.setProgress( url, progress );
        }
    }

    @Override
    public final void setStatus(String url, CacheItem.Status status) {
        if( cacheMap != null ) {
            cacheMap.setStatus( url, status );
        }
    }

    /**
     * Tells the app where a downloaded URL was stored. It is sent for results from both the
     * downloader and the updater.
     */
    final void broadcastDownloaded(String url, String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bravenix.baby.shark.tigabelascorp.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public final void setDownloaded(String url, boolean value) {
        if( cacheMap != null ) {
            cacheMap.setDownloaded( url, value );
        }
    }

    /**
     * Returns true when the request is handled: the URL is already pending, a cached file still
     * exists on disk, or a downloader was started. Returns false when there is no map, the URI is
     * null or empty, or no network is available. A started download marks the URL pending, raises
     * activeDownloads and puts the service in the foreground.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPendingIntent) {
        if( isPending( fromUri ) ) {
            // already downloading
            return true;
        }

        if( cacheMap != null ) {
            if( fromUri != null && fromUri.length() > 0 ) {
                // A URL that is cached but whose file is gone falls through and is downloaded
                // again to a newly created path. Example: overwrite false, isCached true, file
                // deleted by hand, so a new download starts.
                if( !overwrite && cacheMap.isCached(fromUri) ) {
                    final String downloadedToPath = cacheMap.getPath(fromUri);
                    final File file = new File( downloadedToPath );
                    if( file.exists() ) {
                        // don't need to download - just send the already in cache broadcast
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.bravenix.baby.shark.tigabelascorp.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.TO_PATH", downloadedToPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        return true;
                    }
                }
                // Without network the item status is left untouched and the method returns false.
                if (NetworkState.isAvailable()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // start the file downloader
                    (new File(cacheMap.getDirectory())).mkdirs();
                    // A fresh path is created and stored in the map before the intent is built.
                    // The TO_PATH extra then reads the stored path back.
                    final String downloadToPath = cacheMap.createPath(fromUri);
                    cacheMap.setPath( fromUri, downloadToPath);
                    final Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.TO_PATH", cacheMap.getPath(fromUri));
                    downloadIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUTOPLAY", autoPlay);
                    // Tags the download with the cache file that is live at the start. The
                    // receivers compare this tag with currentFilename to tell whether the result
                    // belongs to the live map after a switch.
                    downloadIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.TIMESTAMP", System.currentTimeMillis());
                    if( autoPlayPendingIntent != null ) {
                        downloadIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                    }
                    downloadIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.OVERWRITE", overwrite);
                    // The downloader receives text/html as a mime type it must not accept.
                    final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.bravenix.baby.shark.tigabelascorp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(downloadIntent);
                    // The notification starts with empty text. PROGRESS broadcasts later replace
                    // it under the same id.
                    final Notification notification = getNotificationBuilder().setContentText("").build();
                    // The count is raised before startForeground, and each matching outcome lowers
                    // it again.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);

                    // add to pending as queued basically
                    addPendingUrl( fromUri );

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sent after a successful delete, either by mapListener or by the callback in deleteCache.
     */
    final void broadcastDeleted(String url, String path ) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bravenix.baby.shark.tigabelascorp.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Starts the loader in merge-and-delete mode for another cache file. The file is skipped if it
     * was flagged not found, or if it is the current file. The outcome is handled in the
     * MERGE_AND_DELETE branches of the loader receiver.
     */
    public final void mergeCache( String filename ) {
        if( filename.length() > 0 ) {
            boolean notFound = false;
            final SharedPreferences sp = getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE);
            if( sp != null ) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
            if( !notFound && !filename.equals(currentFilename) ) {
                // if we are not trying to merge the same file twice anyways
                // start the merger - this will merge and delete the file if it exists
                // if it doesn't exist, we will ignore it in the future
                final Intent loaderIntent = new Intent( AudioCacheService.this, AudioCacheLoader.class );
                loaderIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME", filename);
                loaderIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * ERROR broadcast carrying a readable message and the URL it concerns.
     */
    final void broadcastErrorMessage(String url, String error) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bravenix.baby.shark.tigabelascorp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILE", url);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * When there is a live map: the same name does nothing; with a previous name, the live map is
     * registered and saved under the old name, then replaced without merging; with no previous
     * name, its contents are merged into the new file's map. Example: downloads queued before any
     * cache was chosen stay tracked after the first setCurrentCache("a").
     */
    public final void setCurrentCache( String filename ) {
        if( filename.length() > 0 ) {
            if( cacheMap != null ) {
                if( filename.equals(currentFilename) ) return;
                if( currentFilename != null && currentFilename.length() > 0 ) {
                    // saveFile runs before switchCache, so the map saved is still the old live
                    // map.
                    putCacheMap(currentFilename, cacheMap);
                    saveFile( currentFilename );
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            // Reached with an existing previous file, or when cacheMap is null after onDestroy. In
            // both cases nothing is merged.
            switchCache(filename, false);
        }
    }

    /**
     * Null-tolerant: false when nothing is pending or the URL is null.
     */
    final boolean isPending( String url ) {
        return pendingUrls != null && url != null && pendingUrls.contains( url );
    }

    /**
     * Plain queueing: no overwrite, no autoplay, no intent to fire.
     */
    @Override
    public final boolean queueDownload(String fromUri) {
        return download( fromUri, false, false, null );
    }

    /**
     * Only items that are QUEUED or DOWNLOADING get a CANCEL request. The counters and the pending
     * set are not touched here; they change when the downloader broadcasts CANCELLED.
     */
    public final void cancelDownload(final String url) {
        if( cacheMap != null && url != null && url.length() > 0 ) {
            CacheItem.Status status = cacheMap.getStatus(url);
            if( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ) {
                Intent intent = new Intent("com.bravenix.baby.shark.tigabelascorp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
                intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", url );
                intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when a delete was started, when the file was already gone, or when the cached
     * path is empty. Returns false when there is no map, the URL is empty, the URL is not cached,
     * or NetworkState reports no network. In that last case nothing is changed.
     */
    public final boolean deleteCache( final String url ) {
        if( this.cacheMap != null && url != null && url.length() > 0 ) {
            if( !NetworkState.isAvailable() ) {
                return false;
            }

            if( this.cacheMap.isCached(url) ) {
                final String path = this.cacheMap.getPath(url);
                if( path != null && path.length() > 0 ) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // delete asynchronously
                        final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onFinished(boolean success) {
                                if( success ) {
                                    AudioCacheService.this.cacheMap.setDownloaded(url, false);
                                    // setDownloaded(false) comes before READY, so status listeners
                                    // see an item that is no longer downloaded.
                                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted( url, path );
                                } else {
                                    broadcastErrorMessage( url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute( path );

                        // it is only marked as not cached once the delete has succeeded
                        return true;
                    } else {
                        // if the file doesn't exist anymore just mark it deleted
                        this.cacheMap.setDownloaded(url, false);
                        this.cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                }
                // Also reached when the cached path is empty; then nothing is changed but true is
                // still returned.
                return true;
            }
        }
        return false;
    }

    /**
     * Without a live map this returns CacheItem.empty() rather than null.
     */
    @Override
    public final CacheItem getItem(String url) {
        if( cacheMap != null ) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked( String url ) {
        if( cacheMap != null ) {
            return cacheMap.isTracked(url);
        }
        return false;
    }

    @Override
    public final boolean isCached(String url) {
        if( cacheMap != null ) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    /**
     * Without a live map this returns "" rather than null.
     */
    @Override
    public final String getPath(String url) {
        if( cacheMap != null ) {
            return cacheMap.getPath(url);
        } else {
            return "";
        }
    }

    /**
     * Sent when a normal load of the current file completes or a merge completes. FILENAME names
     * the loaded file.
     */
    final void broadcastLoaded(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bravenix.baby.shark.tigabelascorp.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by the loader and saver receivers, so FILENAME may name a file being loaded or one
     * being saved.
     */
    final void broadcastCancelled(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bravenix.baby.shark.tigabelascorp.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Called when the service is bound to an activity.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Called only once when the service is first created.
     */
    @Override
    public void onCreate() {
        // The broadcast manager is fetched first because every receiver below registers with it.
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has normally built a map already, so this only replaces a null map
        // or the EMPTY map.
        if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        if( downloaderReceiver == null ) {
            // set up receiver to receive downloader messages
            final IntentFilter filter = new IntentFilter( "com.bravenix.baby.shark.tigabelascorp.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.FileDownloader.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if( saverReceiver == null ) {
            // set up receiver to receive saver messages
            final IntentFilter filter = new IntentFilter( "com.bravenix.baby.shark.tigabelascorp.AudioCacheSaver.broadcast.SAVED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // savingFilename and loadingFilename are reset together with their receivers, so no
            // stale name blocks startSave or startLoading.
            savingFilename = "";
        }

        if( loaderReceiver == null ) {
            // set up receiver to receive loader messages
            final IntentFilter filter = new IntentFilter( "com.bravenix.baby.shark.tigabelascorp.AudioCacheLoader.broadcast.LOADED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if( updaterReceiver == null ) {
            // set up receiver to receive updater messages
            final IntentFilter filter = new IntentFilter( "com.bravenix.baby.shark.tigabelascorp.AudioCacheUpdater.broadcast.SAVED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.AudioCacheUpdater.broadcast.CANCELLED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.AudioCacheUpdater.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Called when the service is no longer used and is being destroyed.
     */
    @Override
    public void onDestroy() {
        // Receivers are removed first, so no outcome comes back to this instance after it is
        // destroyed.
        if( downloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting savingFilename means the saveCache below is never refused because a save
            // was still running.
            savingFilename = "";
        }
        if( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap is still set and saves only if something changed.
        saveCache();
        // The map may stay in the static cacheMaps, so its listeners are detached and no longer
        // call into this destroyed service.
        if( cacheMap != null ) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Called when the system is running low on memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called when another component sends a command to the service using
     * the startService() method. If the service has just been started
     * from scratch, it will be started using the onCreate() method AND
     * before this method is called.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // Actions are checked in turn. Any other action falls through and returns
        // START_NOT_STICKY, so the system does not restart the service after killing it.
        if( action.equals("com.bravenix.baby.shark.tigabelascorp.AudioCache.action.SAVE_CACHE") ) {
            String filename = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME");
            if( (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ) {
                // if they specify the file then go with that otherwise we can presume the currently
                // loaded cache file
                filename = currentFilename;
            }
            // Example: with ONLY_IF_CHANGED true, lastChangeTime 500 and lastSaveTime 800, no save
            // starts; without the flag a save starts anyway, unless that file is already saving.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.bravenix.baby.shark.tigabelascorp.extra.ONLY_IF_CHANGED", false);
            if( !onlyIfChanged || hasChanged() ) {
                // when asked to, only save if it has been modified since the last save
                saveFile( filename );
            }
        } else if(action.equals("com.bravenix.baby.shark.tigabelascorp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME");
            // if they passed a valid filename go with that
            // otherwise load the current cache file
            if( (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ) {
                filename = currentFilename;
            }
            // Falls back to the current file when no name is given. startLoading ignores an empty
            // result or a file that is already loading.
            startLoading(filename);
        } else if(action.equals("com.bravenix.baby.shark.tigabelascorp.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
            return START_NOT_STICKY;
        } else if(action.equals("com.bravenix.baby.shark.tigabelascorp.AudioCache.action.DOWNLOAD")) {
            // The boolean result of download is dropped here; the outcome reaches the app only
            // through broadcasts.
            download( intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI"), intent.getBooleanExtra( "com.bravenix.baby.shark.tigabelascorp.extra.OVERWRITE", false), intent.getBooleanExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUTOPLAY", false), intent.getParcelableExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.bravenix.baby.shark.tigabelascorp.AudioCache.action.DELETE")) {
            // The result is dropped here as well. Success or failure is reported by the DELETED or
            // ERROR broadcast.
            deleteCache( intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * This is called if service is currently running and the user has
     * removed the app from the system-provided "recents" list.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when all clients have disconnected from a particular interface
     * published by the service.  The default implementation does nothing and
     * returns false.
     *
     * @param intent The Intent that was used to bind to this service,
     *               as given to {@link Context#bindService
     *               Context.bindService}.
     * @return Return true if you would like to have the service's
     * {@link #onRebind} method later called when new clients bind to it.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Turns downloader broadcasts into status changes, pending-set and counter updates and app
     * broadcasts. A result is handled against the live map only when it is current or the live map
     * tracks the URL. A DOWNLOADED result for another cache file is also passed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUDIO_CACHE_FILENAME");
            // A result belongs to the live map when it was started under the current cache file.
            // Otherwise it is handled here only if the current map also tracks the url.
            final boolean isCurrent = ( filename != null && filename.equals(currentFilename) );
            if( "com.bravenix.baby.shark.tigabelascorp.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                final String url = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI");
                if( url == null || url.length() <= 0 ) return;
                // The URL is marked pending even when download() did not start it here. Its
                // outcome later lowers activeDownloads, and the clamp at zero keeps the count from
                // going below zero.
                final boolean isKnown = isCurrent || cacheMap.isTracked(url);
                if( isKnown ) {
                    final String path = intent.getStringExtra( "com.bravenix.baby.shark.tigabelascorp.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(url);
                    // let the app know
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bravenix.baby.shark.tigabelascorp.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // A plain if, not else-if; that is harmless because each intent has only one action.
            if( "com.bravenix.baby.shark.tigabelascorp.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                final String url = intent.getStringExtra( "com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI" );
                if( url == null || url.length() <= 0 ) return;
                final boolean isKnown = isCurrent || cacheMap.isTracked(url);
                if( isKnown ) {
                    final String path = intent.getStringExtra( "com.bravenix.baby.shark.tigabelascorp.extra.TO_PATH");
                    // mark which downloaded url
                    cacheMap.setDownloaded(url, true);
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                    if( intent.getBooleanExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUTOPLAY", false) ) {
                        // The autoplay intent travels with the download, from download() through
                        // the downloader's broadcast. If it was cancelled in the meantime it is
                        // skipped quietly.
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUTOPLAY_INTENT");
                        if( pendingIntent != null ) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // its been cancelled so don't send it
                            }
                        }
                    }
                    // Decided before the URL is removed from pendingUrls, because removing it
                    // first would make isPending false.
                    boolean removeDownloadCount = isCurrent || isPending(url);
                    if( pendingUrls != null ) {
                        pendingUrls.remove(url);
                        if( pendingUrls.isEmpty() ) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(url, path);

                    // if this url isn't in our cache map and it also isn't in our pending urls then it means
                    // we are leaking a download count
                    if( removeDownloadCount ) {
                        // Example: two downloads are started, so the count is 2. The first
                        // DOWNLOADED brings it to 1. The second brings it to 0, which saves the
                        // cache and removes the foreground notification.
                        activeDownloads--;
                        if( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
                // Runs whether or not the live map knew the URL. A result tagged with another
                // cache file therefore updates the live map when that map tracks the URL, and is
                // also recorded in its own file through the updater.
                if( !isCurrent ) {
                    // the download belongs to another cache file, so let the updater record it there
                    final String path = intent.getStringExtra( "com.bravenix.baby.shark.tigabelascorp.extra.TO_PATH");
                    if( filename == null || filename.length() <= 0 || path == null || path.length() <= 0 ) {
                        return;
                    }
                    final Intent serviceIntent = new Intent("com.bravenix.baby.shark.tigabelascorp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
                    // All downloader extras, autoplay ones included, are copied on, and the target
                    // file and entry are added under the updater's key names.
                    serviceIntent.putExtras(intent.getExtras());
                    serviceIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUDIO_CACHE_FILENAME", filename);
                    serviceIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.KEY", url);
                    serviceIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.PATH", path);
                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                }
            } else if( "com.bravenix.baby.shark.tigabelascorp.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                final String url = intent.getStringExtra( "com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI" );
                if( url == null || url.length() <= 0 ) return;
                final boolean isKnown = isCurrent || cacheMap.isTracked(url);
                if( isKnown ) {
                    final long progressBytes = intent.getLongExtra("com.bravenix.baby.shark.tigabelascorp.extra.PROGRESS_BYTES", 0);
                    final long contentLengthBytes = intent.getLongExtra("com.bravenix.baby.shark.tigabelascorp.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.TO_PATH");
                    String toShow = "";

                    // Shows just the file name. Example: "/data/files/song.mp3" gives "song.mp3".
                    // Backslashes are checked only when the path has no slash.
                    if (path != null) {
                        String fileName = path;
                        int idx = fileName.lastIndexOf('/');
                        if (idx < 0) idx = fileName.lastIndexOf('\\');
                        if (idx >= 0) fileName = fileName.substring(idx + 1);
                        toShow = fileName;
                    }

                    // Byte counts arrive as longs and are cast to int for the progress bar.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(toShow)
                            .setProgress((int) contentLengthBytes, (int) progressBytes, false)
                            .build();

                    // Uses the same id as startForeground, so it replaces the foreground
                    // notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if( "com.bravenix.baby.shark.tigabelascorp.FileDownloader.broadcast.CANCELLED".equals(action) ) {// cancelled
                final String url = intent.getStringExtra( "com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI" );
                if( url == null || url.length() <= 0 ) return;
                final boolean isKnown = isCurrent || cacheMap.isTracked(url);
                if( isKnown ) {
                    // mark it as cancelled
                    cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    boolean removeDownloadCount = isCurrent || isPending(url);
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // if this url isn't in our cache map and it also isn't in our pending urls then it means
                    // we are leaking a download count
                    if (removeDownloadCount) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if( "com.bravenix.baby.shark.tigabelascorp.FileDownloader.broadcast.ERROR".equals(action) ) { // errored
                final String url = intent.getStringExtra( "com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI" );
                if( url == null || url.length() <= 0 ) return;
                final boolean isKnown = isCurrent || cacheMap.isTracked(url);
                if( isKnown ) {
                    // mark which failed
                    cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    final String message = intent.getStringExtra( "com.bravenix.baby.shark.tigabelascorp.extra.ERROR_MESSAGE" );
                    if( message != null && message.length() > 0 ) {
                        // let the app know
                        broadcastErrorMessage(url, message);
                    } else {
                        broadcastError();
                    }
                    // Same order as for DOWNLOADED: the count decision comes first, then removal
                    // from the pending set.
                    boolean removeDownloadCount = isCurrent || isPending(url);
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // if this url isn't in our cache map and it also isn't in our pending urls then it means
                    // we are leaking a download count
                    if (removeDownloadCount) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes in two modes. Merge-and-delete results fold another cache file into
     * the live map. Normal results finish loading the current file, or report failure only for the
     * file recorded in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if( "com.bravenix.baby.shark.tigabelascorp.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                final String filename = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME");
                if( filename == null || filename.length() <= 0 ) {
                    return;
                }
                if( intent.getBooleanExtra("com.bravenix.baby.shark.tigabelascorp.extra.MERGE_AND_DELETE", false) ) {
                    boolean merged = false;
                    // A merge result for the current file is ignored, so the live map is never
                    // merged with itself.
                    if( !filename.equals(currentFilename) ) {
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            map.deleteListener = mapListener;
                            map.statusListener = statusListener;
                            if (map != cacheMap && cacheMap != null) {
                                // The live map's entries are merged into the loaded map, which
                                // then becomes the live map under the current name.
                                map.mergeForDownload(cacheMap);
                            }
                            cacheMap = map;
                            // always update primary map
                            putCacheMap(currentFilename, cacheMap);
                            // delete the merged cache file
                            File itemToDel = getFileStreamPath(filename);
                            final String path = itemToDel.getAbsolutePath();
                            if( itemToDel.exists() ) {
                                final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onFinished(boolean success) {
                                        // nothing to do whether the delete succeeded or not
                                    }
                                });
                                task.execute( path );
                            }

                            // Flagged not found and removed from cacheMaps even if the delete
                            // fails, so mergeCache never loads this file again.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if( cacheMaps != null ) {
                                cacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    if( merged ) {
                        // Stamping the change time makes the next saveCache write the merged
                        // result to the current file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // We want to make sure we are still loading the current file
                    if (filename.equals(currentFilename)) {
                        // With preserveOldMap true, anything recorded in the live map while the
                        // file loaded, such as downloads queued against the empty map, is merged
                        // into the loaded map.
                        switchCache(filename, true);
                        // clear the next file if it was this one
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFilename is cleared only when the loaded file is still current. A
                        // LOADED for a file that is no longer current leaves it set.
                        loadingFilename = "";
                    }
                }
            } else if( "com.bravenix.baby.shark.tigabelascorp.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                final String filename = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME");
                // Merge runs never set loadingFilename, so their cancellations are ignored here
                // unless the names happen to match.
                if( filename != null && filename.equals(loadingFilename) ) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if( "com.bravenix.baby.shark.tigabelascorp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                final String filename = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME");
                // markNotFound ignores a null or empty filename, so a missing extra writes
                // nothing.
                if( intent.getBooleanExtra("com.bravenix.baby.shark.tigabelascorp.extra.MERGE_AND_DELETE", false) ) {
                    // nothing to merge - remember that it doesn't exist
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // now we broadcast the error
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if( "com.bravenix.baby.shark.tigabelascorp.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                final String filename = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME");
                // A failed merge sets no not-found flag, so a later mergeCache call tries that
                // file again.
                if( !intent.getBooleanExtra("com.bravenix.baby.shark.tigabelascorp.extra.MERGE_AND_DELETE", false) ) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // now we broadcast the error
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Every saver outcome for the file being saved releases savingFilename and then starts the
     * load waiting in nextFilename. Outcomes for other filenames are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if( "com.bravenix.baby.shark.tigabelascorp.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                final String filename = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME");
                // Results for a name other than savingFilename, such as a save that was already
                // replaced, are dropped.
                if( filename != null && filename.equals(savingFilename) ) {
                    // From here hasChanged is false until the next status change or load; a
                    // change made while the save ran stays unsaved.
                    lastSaveTime = saveStartTime;
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bravenix.baby.shark.tigabelascorp.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if( nextFilename != null && nextFilename.length() > 0 ) {
                        // start the load that was waiting for the save
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if( "com.bravenix.baby.shark.tigabelascorp.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                final String filename = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME");
                if( filename != null && filename.equals(savingFilename) ) {
                    // lastSaveTime is not moved, so hasChanged stays true and the next saveCache
                    // tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if( nextFilename != null && nextFilename.length() > 0 ) {
                        // start the load that was waiting for the save
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if( "com.bravenix.baby.shark.tigabelascorp.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                final String filename = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.FILENAME");
                if( filename != null && filename.equals(savingFilename) ) {
                    // After a failed save hasChanged also stays true; the app gets only the
                    // generic ERROR, which carries no filename.
                    broadcastError();
                    savingFilename = "";
                    if( nextFilename != null && nextFilename.length() > 0 ) {
                        // start the load that was waiting for the save
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's outcomes for downloads recorded in another cache file. It uses the KEY
     * and PATH extras set when the updater was started. Only URLs still pending here change
     * pendingUrls and activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if( "com.bravenix.baby.shark.tigabelascorp.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                final String url = intent.getStringExtra( "com.bravenix.baby.shark.tigabelascorp.extra.KEY" );
                if( url == null || url.length() <= 0 ) return;
                final String path = intent.getStringExtra( "com.bravenix.baby.shark.tigabelascorp.extra.PATH" );

                // The autoplay extras come back from the updater only if it copies them into its
                // broadcast. When present, the intent is sent here as well.
                if( intent.getBooleanExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUTOPLAY", false) ) {
                    final PendingIntent pendingIntent = intent.getParcelableExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUTOPLAY_INTENT");
                    if( pendingIntent != null ) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // its been cancelled so don't send it
                        }
                    }
                }

                // A pending URL is finished here: it leaves the pending set, the app is told, and
                // the count falls, which may save and leave the foreground.
                if( isPending(url) ) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    // let the app know
                    broadcastDownloaded(url, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCache();
                        stopForeground(true);
                    }
                } else {
                    // not pending here, so only broadcast that it was downloaded
                    broadcastDownloaded(url, path);
                }
            } else if( "com.bravenix.baby.shark.tigabelascorp.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                // A cancelled update sends no broadcast to the app; it only ends the pending entry
                // and the count.
                final String url = intent.getStringExtra( "com.bravenix.baby.shark.tigabelascorp.extra.KEY" );
                if( url == null || url.length() <= 0 ) return;

                if( isPending(url) ) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
            } else if( "com.bravenix.baby.shark.tigabelascorp.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                // A failed update is not reported to the app either; only the pending entry and
                // the count are cleared, so a download that finished is not left counting as
                // active.
                final String url = intent.getStringExtra( "com.bravenix.baby.shark.tigabelascorp.extra.KEY" );
                if( url == null || url.length() <= 0 ) return;

                if( isPending(url) ) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
