/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a stored playlist by filename,
 * rejects it when it is older than the maximum age, and publishes it as the static current
 * playlist. An expand builds a fuller playlist from the current one plus four string-array
 * resources, replaces the current playlist and may then save it. A save writes the current
 * playlist. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so other components can poll it through the static checks.
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185475_PlaylistManager extends IntentService {
	
	/**
	 * The latest Storage and Expander. They are written on the worker thread and read by
	 * onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.Storage loader;
	private volatile Playlist.Expander expander;
	/**
	 * Set by a cancel intent and never cleared in this class, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError copies this value into EXTRA_STATUS, so the status must be set before any
	 * broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any one service instance. Load and expand replace it, and save reads
	 * it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public static String getPrefix()
	{
		return "com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager.";
	}

	/**
	 * Action and broadcast names are built from getPrefix, while the extra keys below use their
	 * own literal prefix.
	 */
	private static final String ACTION_PREFIX 	 = getPrefix() + "action.";
	private static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
	
	public static final String ACTION_LOAD   	    = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND 	    = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE   		= ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL 		= ACTION_PREFIX + "CANCEL";
	public static final String PLAYLIST_LOADED      = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED    = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED       = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR                = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_STATUS 		= "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME 		= "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING 	= "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_PLAYLIST_ID  			= "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID 			= "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 			= "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS 		= "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public Audio185475_PlaylistManager()
	{
		super("Audio185475_PlaylistManager");		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A pending or running load is marked cancelled, but not while the status is SAVING. In
		// that case the Storage being used for the write is left alone.
		if ((status != PlaylistStatus.SAVING))
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.Storage.State.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
			
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// another intent is still being handled. The cancel intent still goes on to super, and
		// onHandleIntent has no branch for ACTION_CANCEL.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;	
			
			if ((loader != null))			
				loader.state = Playlist.Storage.State.CANCELLED;
			
			if ((expander != null))
				expander.cancel();
			
	        stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{	
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// The default maximum age is one day. A value of 0 or less
				// disables the staleness check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				Playlist playlist = null;
				
				// A null or empty filename is reported as ERROR_LOADING without touching storage.
				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A cancel that arrived during the read wins over whatever loadPlaylist returned
				// and overwrites the status it set.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);	        		
					broadcastError(filename, null);
					return;
				}
				
				// EXTRA_STATUS carries the status set by loadPlaylist: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null)
				{
					final Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED); 					
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        	
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{								
				    final Intent broadcastIntent = new Intent();
				    
		        	broadcastIntent.setAction(PLAYLIST_LOADED);
		        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			        	
		        	// The current playlist is replaced before the broadcast, so receivers that
		        	// call getCurrentPlaylist see the new one.
		        	currentPlaylist = playlist;
		        	
		        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        	
		        	broadcastManager.sendBroadcast(broadcastIntent);		        				        	
				}			      
				
				return;
			} 
			else if (ACTION_EXPAND.equals(action))
			{						
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a snapshot so the whole expand works from one playlist, even though
				// currentPlaylist is replaced further down.
				final Playlist originalPlaylist = currentPlaylist;	
				
				String playlistId = null;			
				
				if (originalPlaylist != null)
					playlistId = originalPlaylist.id;
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Each of these ids must name a string-array resource; each defaults to 0 when the
				// extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);		
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty name. A null filename passes this
				// test, but savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		        
				Playlist playlist = null;				
						
				if (!cancelled) 	
				{		
					if (originalPlaylist != null)
					{										
						final Resources res = getResources();
						
						if (res != null)
						{
							expander = new Playlist.Expander(originalPlaylist.id, originalPlaylist.name);

							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);						
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);						
								
	 							// Copies the metadata so the expanded playlist keeps the
	 							// original's title, author, description and artwork.
	 							expander.title = originalPlaylist.title;
	 							expander.author = originalPlaylist.author;
	 							expander.description = originalPlaylist.description;
	 							expander.artwork = originalPlaylist.artwork;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Catches a cancel that arrived while expand was running; the partly built result
				// is dropped.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);		        		
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) 
				{
					setStatus(PlaylistStatus.EXPANDED);
						
					// let the service know the playlist was expanded
					// 
					AudioService.onPlaylistExpanded(originalPlaylist);					
						
					if (playlist != null) 
					{
	        			final Intent broadcastIntent = new Intent();
	        			
	        			broadcastIntent.setAction(PLAYLIST_EXPANDED); 
	
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			
	        			currentPlaylist = playlist;
	        			
	        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			
	        			broadcastManager.sendBroadcast(broadcastIntent);
					}
	
					// The save runs on this same worker thread after the EXPANDED broadcast,
					// moving the status on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);		
				}					
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; if it is null, savePlaylist broadcasts
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				savePlaylist(playlist, filename);	
				return;
			}
		}
	}
	
	/**
	 * Returns the playlist only when the read succeeded, was not cancelled and is fresh enough.
	 * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status
	 * still LOADING when the read was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;				
		
		loader = new Playlist.Storage();
		
		if (loader != null)
		{
			try
			{							
				final long startTime = System.currentTimeMillis();

				loader.read(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed())
				{				
					// Age runs from the saved time to the start of this read. Example: a playlist
					// saved two days ago under the one-day default is STALE. A saved time later
					// than the start gives a negative age, which is STALE too.
					final long playlistLoadMillisecs = startTime - loader.savedTime;

					if (maxAgeMillisecs > 0 && (playlistLoadMillisecs < 0 || playlistLoadMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);	
						return null;
					}
					
					playlist = loader.toPlaylist(this);												
					setStatus(PlaylistStatus.FRESH);						
						
					// update the reference to the initially loaded playlist
					// in the service
					// 
					AudioService.setLoadedPlaylist(playlist);
				}
				else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (final FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) 
			{				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * On success it sends PLAYLIST_SAVED and returns early. A null playlist, an empty or null
	 * filename, or an IOException falls through to the error path at the end.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && !("".equals(filename)))
		{					
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.Storage(playlist);

			if (loader != null)
			{
				try 
				{
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
		        	broadcastManager.sendBroadcast(broadcastIntent);
					
					return;
				}
				catch (final IOException e) 
				{	
					e.printStackTrace();
				}
			}
		}
	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right afterwards sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				// Stored by enum name; readStatus turns it back into a PlaylistStatus with
				// valueOf.
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();			
			}
		}
	}	
	
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string must match a
	 * PlaylistStatus constant, because valueOf rejects any other name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences("com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager", Context.MODE_PRIVATE);		
		if (prefs != null && prefs.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return playlistStatus;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here. isSavingOrExpanding also counts it, since an expand may end in a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts here because an expand with the save flag ends in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}		
	
	
    /**
     * Intents from this helper always skip the freshness test, unlike a load intent that omits the
     * extra and gets the one-day default.
     */
    static Intent buildLoadIntent(final Context context, final String filename) 
    {
    	final Intent intent = new Intent(Audio185475_PlaylistManager.ACTION_LOAD, null, context, Audio185475_PlaylistManager.class);
    	
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
		return intent;
    }
	
}
