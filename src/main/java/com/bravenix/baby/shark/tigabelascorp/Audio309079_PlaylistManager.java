/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, acting on a static current playlist shared with the rest of the app. Each step
 * records a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static helpers such as readStatus can report progress without a service instance. Outcomes go
 * out as local broadcasts carrying the file name, playlist id or status name. EXPAND and SAVE work
 * on whatever a prior LOAD or setCurrentPlaylist left as current, and a CANCEL intent is acted on
 * in onStartCommand so it can reach work that is already running.
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio309079_PlaylistManager extends IntentService
{

    /**
     * The in-memory status starts as UNKNOWN; the persisted status is left as it is until the
     * first setStatus.
     */
    public Audio309079_PlaylistManager()
    {
        super("Audio309079_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent; the max age of 0 turns off the staleness check in
     * loadPlaylist, so a saved copy of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio309079_PlaylistManager.class);
        intent.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the saved playlist through a fresh Playlist.Storage kept in the loader field so a
     * cancel can reach it. On success it sets FRESH and hands the playlist to AudioService; every
     * failure path returns null with the status telling why, and onHandleIntent, not this method,
     * updates currentPlaylist.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        loader = new Playlist.Storage();
        if (loader != null)
            try
            {
                // The clock is read before the read starts, so the age is measured from the start
                // of loading.
                long now = System.currentTimeMillis();
                loader.read(this, fileName);
                // A cancelled open returns null and the caller reports CANCELLED_LOADING; a failed
                // one is ERROR_LOADING.
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                    return null;
                // Example: with maxAgeMillis of one day (86,400,000 ms) and a copy saved two days
                // earlier, age is 172,800,000, which exceeds the limit, so the result is STALE.
                long age = now - loader.savedTime;
                // A positive max age rejects saved copies that are too old or dated in the future
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.setLoadedPlaylist(playlist);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Other I/O failures fall through to the final return null.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return null;
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when the key is absent; a stored string
     * that is not an enum name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    /**
     * The same prefix builds both the accepted action names and the broadcast action names.
     */
    public static String getActionPrefix()
    {
        return "com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Null or empty input is reported as ERROR_SAVING.
        if (playlist == null || fileName == null || "".equals(fileName)) 
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING is recorded before the write so isSavingOrExpanding reports true while the file
        // is being written.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.Storage(playlist);
        if (loader == null)
            return;
        try
        {
            // On success the SAVED broadcast carries the file name; reaching the lines after the
            // catch means the write threw.
            loader.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(intent);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the new status is visible to readStatus callers as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast reads the status field, so setStatus must run before each call; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These predicates read the persisted value, which outlives the service, so the status from
     * the last run is reported until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this local broadcaster, so only receivers registered in
        // this process see them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A load in progress is left alone while SAVING, so only non-save work is marked cancelled
        // when the service shuts down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.Storage.State.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent carries no action and is ignored.
        if (intent == null)
            return;
        String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action))
        {
            // LOADING is recorded before the file name is checked, so an empty name moves straight
            // from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILENAME");
            // The default is a day; createLoadIntent always sets 0 instead.
            long maxAgeMillis = intent.getLongExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // A cancel overrides any result, even a successfully loaded playlist, and is reported
            // as CANCELLED_LOADING.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null)
            {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on success, so a failed load keeps the previous
                // playlist for EXPAND and SAVE.
                currentPlaylist = playlist;
                broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILENAME", fileName);
                broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(broadcast);
                return;
            } else
            {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(broadcast);
                return;
            }
        }
        if ((getActionPrefix() + "action.EXPAND").equals(action))
        {
            // EXPAND builds a new playlist from the current one plus four string arrays named by
            // resource ids in the extras.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = currentPlaylist;
            if (current != null)
            {
                String playlistId = current.id;
                // A missing id extra gives 0, which getStringArray rejects with
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null file name still passes this test and reads the flag; savePlaylist then
                // reports ERROR_SAVING for it.
                if (!"".equals(fileName))
                    saveAfterExpanding = intent.getBooleanExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded;
                // A cancel that arrived before expansion started stops it here and reports the
                // current playlist's id.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else
                if (current != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander takes the current id and name and copies description,
                        // title, author and artwork, so the built playlist keeps the original
                        // metadata.
                        expander = new Playlist.Expander(current.id, current.name);
                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            expander.description = current.description;
                            expander.title = current.title;
                            expander.author = current.author;
                            expander.artwork = current.artwork;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
                // A cancel during expansion wins over its result, even when a playlist was built.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the pre-expansion playlist, before currentPlaylist
                    // is replaced by the expanded one.
                    AudioService.onPlaylistExpanded(current);
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcast.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcaster.sendBroadcast(broadcast);
                    // Saving runs after the EXPANDED broadcast, so receivers see that before the
                    // SAVED or error broadcast.
                    if (saveAfterExpanding)
                        savePlaylist(expanded, fileName);
                    return;
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else
            {
                // Without a current playlist the error broadcast carries neither file name nor
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        }
        if ((getActionPrefix() + "action.SAVE").equals(action))
        {
            // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
            // the file name is empty.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILENAME"));
            return;
        }
    }

    /**
     * Runs on the main thread as each intent arrives, unlike onHandleIntent, so a cancel reaches a
     * load or expansion already running. The cancelled flag is never cleared, so it stays set for
     * this service instance; the CANCEL intent is still queued and reaches onHandleIntent, where
     * no branch matches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.Storage.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the current playlist outlives any single service instance within the process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Expander expander;
    private volatile Playlist.Storage loader;
    private volatile PlaylistStatus status;
}
