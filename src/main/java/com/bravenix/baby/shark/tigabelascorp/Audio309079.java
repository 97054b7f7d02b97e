/*
 * Runs an audio playlist screen that builds or loads a list of tracks, shows it in a RecyclerView,
 * and controls playback by sending intents to a bound AudioService. Local broadcasts from that
 * service feed its state, position and title back into the seek bar, time labels and play/pause
 * buttons. Playlist loading and expansion run in Audio309079_PlaylistManager, whose broadcasts
 * replace the field playlist, hand it to the service and refresh the list. Shuffle and repeat
 * modes are kept in private shared preferences, and the stored value wins over each playlist's own
 * mode. A second bound cache service tracks downloads, and a per-track context menu offers track
 * info, sharing and setting the track as a ringtone, notification or alarm sound once the needed
 * permissions are granted. Services are bound and receivers registered in onStart(), and all are
 * released again in onStop().
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio309079 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
{
    //******************************************************************************

    //******************************************************************************
    // Constants
    private static final String SHARED_PREF_NAME = "com.bravenix.baby.shark.tigabelascorp.AudioActivity";
    /**
     * PREF_LIST_INDEX, PREF_PLAYER_STATE and PREF_CURRENT_TRACK are written by savePlaybackState()
     * to the per-activity file from getPreferences(). The two mode keys go to the SHARED_PREF_NAME
     * file through getPrefs(). A key written to one file is not found when it is read from the
     * other.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Both mode keys hold enum names written with name() and read back with valueOf(). Renaming an
     * enum constant therefore makes an already stored value throw IllegalArgumentException on the
     * next read.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    // Context menu groups.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * onContextItemSelected() handles groups 11 to 19. onCreateTrackContextMenu() adds items only
     * for the track-info, ringtone, notification, alarm and share groups. Each group value must
     * stay distinct, because the group id alone selects the action.
     */
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    //******************************************************************************

    //******************************************************************************
    // Subclasses


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Registered with the local broadcast manager in onStart() and unregistered in onStop(). It
     * mirrors the audio service's state, position, now-playing text and errors into the playback
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Every broadcast is dropped unless the service's playlist is sameAs() the one shown
            // here. Playback started from another list therefore never changes these controls.
            if ( ! isPlayingPlaylist() )
                return;

            if ( "com.bravenix.baby.shark.tigabelascorp.broadcast.STATE_CHANGED".equals( action ) ) {
                // The service player state has changed. Change the UI to reflect this.
                final String stateName = intent.getStringExtra( "com.bravenix.baby.shark.tigabelascorp.extra.STATE" );
                // valueOf() throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing extra. The state extra must carry the exact
                // name of a PlaybackState constant.
                switch ( AudioService.PlaybackState.valueOf(stateName) ) {
                    // A new track is being prepared. The branch shows its title and the pause
                    // button, zeroes the seek bar and clock, and stops the paused blink.
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle( audioService.getTrackTitle() );
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if ( seekBar != null )
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop() sets seekBar to null, so after a restart it is looked up again
                        // before being reset.
                        if ( seekBar == null )
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        if ( seekBar != null )
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it holds some text other than the
                        // no-track string. A no-track message, or no text at all, stays as it is
                        // after a stop.
                        if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
                            setTrackTitle( "" );
                        break;
                    case Playing:
                        // refreshControls() reloads duration, position and title from the service
                        // and schedules the once-a-second progress updates.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused restarts the blinking of the current-time label. The Preparing,
                        // Stopped and Playing branches stop it again.
                        if ( blinkTimer != null )
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Every row is redrawn after any state change, so the adapter rebuilds them from
                // the changed service state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.bravenix.baby.shark.tigabelascorp.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( seekBar != null ) {
                    // The position uses the same unit as getPosition() and getDuration(), which
                    // set the seek bar's range in refreshControls(). A missing extra moves the bar
                    // to 0.
                    final int position = intent.getIntExtra( "com.bravenix.baby.shark.tigabelascorp.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress(position);
                    setCurrentTime( TimeFormat.format(position) );
                }
            }
            else if ( "com.bravenix.baby.shark.tigabelascorp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String nowPlayingText = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. A non-empty text that
                // arrives while the service is stopped blanks the title, unless the title
                // currently shows the no-track string or nothing; in that case the new text is
                // shown.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
                    if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
                        nowPlayingText = "";
                }
                setTrackTitle( nowPlayingText );
            }
            else if ( "com.bravenix.baby.shark.tigabelascorp.broadcast.TRACK_CHANGED".equals( action ) ) {
                // Nothing to do.
            }
            else if ( "com.bravenix.baby.shark.tigabelascorp.broadcast.ERROR".equals( action ) ) {
                // An error message replaces the title. A broadcast with no message leaves the
                // title unchanged.
                final String errorMessage = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.ERROR_MESSAGE");
                if ( errorMessage != null ) {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }


    /**
     * Registered for SetRingtoneService's messages, which need nothing here: the service shows
     * its own result.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Handles messages from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // The manager has finished reading the saved playlist. The result is fetched from its
            // static getCurrentPlaylist(), not from the intent.
            if ( "com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // playlistMatches is worked out before playlist is replaced. It is true when the
                // service has no playlist, or has one that sameAs() accepts against the old list.
                // It is false whenever no service is bound.
                boolean playlistMatches = true;
                if ( audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().sameAs(playlist) )
                    playlistMatches = false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();  // we need to read the mode from preferences,
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();  // rather than the playlist
                final Playlist newPlaylist = Audio309079_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist() may copy the service's current index and player state
                    // into the new list. That happens before refreshPlaylistView() gives the list
                    // to the adapter.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );
                    // savePlaylist() also makes this list the manager's current playlist before
                    // asking it to write the file.
                    savePlaylist();
                    // When the service held the old list, or none, the new list is handed over
                    // here as well. This covers the case where syncServicePlaylist() returned
                    // early because sameAs() rejected the loaded list against the service's list.
                    if ( playlistMatches ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    // A service paused on this list gets the blinking time label back after the
                    // controls are refreshed.
                    if ( audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if ( blinkTimer != null )
                            blinkTimer.start();
                    }
                }
            }
            else if ( "com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // No usable saved list exists, so expandPlaylist() rebuilds it from the resource
                // arrays and starts the spinner.
                expandPlaylist();
            }
            else if ( "com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // The expanded case repeats the loaded-list steps without savePlaylist() or
                // refreshControls(); the expand request already carries the save-after-expanding
                // extra. The refresh spinner is stopped even when no playlist came back.
                boolean playlistMatches = true;
                if ( audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().sameAs(playlist) )
                    playlistMatches = false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();  // we need to read the mode from preferences,
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();  // rather than the playlist
                final Playlist newPlaylist = Audio309079_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );
                    if ( playlistMatches ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ( "com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
                // Nothing to do.
            }
            else if ( "com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // The error carries a PlaylistStatus name. Only ERROR_EXPANDING needs action here:
                // it stops the spinner started by expandPlaylist(). valueOf() throws for a name
                // that is not a constant.
                final String playlistStatus = intent.getStringExtra( "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.STATUS" );
                if ( playlistStatus != null ) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * On a background thread, checks each playlist track's cache record against the files on disk
     * and against the audio service's current track, then redraws the list if any record changed.
     * Its activity field must be set before execute(), since doInBackground() dereferences it.
     * onStop() cancels the task.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio309079 activity;

        @Override
        protected final void onCancelled()
        {
        }


        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean refreshNeeded = false;

            // With no playlist or no bound cache service nothing is checked, and false is
            // returned, so no redraw happens.
            if ( activity.playlist != null && activity.cacheService != null ) {
                // A download counts as kept only while on Wi-Fi and while its file exists. For
                // example, a tracked track marked downloaded while only mobile data is up is
                // marked not downloaded, and the list is redrawn.
                final boolean onWifi = NetworkState.isWifiConnected();
                final boolean onMobile = NetworkState.isOnline();

                if ( activity.audioService != null ) {
                    // sameAs() is evaluated once for the whole loop. When the lists differ, an
                    // empty AudioItem is used as the current item, so isSameTrack() needs no null
                    // check.
                    final boolean isPlayingPlaylist = activity.playlist.sameAs( activity.audioService.getPlaylist() );
                    final AudioItem currentAudioItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = activity.playlist.size();
                    // isCancelled() is checked before each track, so cancel(true) from onStop()
                    // ends the loop early.
                    for ( int i = 0; i < n && ! isCancelled(); ++i ) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if ( audioItem == null )
                            continue;
                        final String uri = audioItem.url;
                        final boolean isThisCurrentTrack = audioItem.isSameTrack( currentAudioItem );
                        if ( activity.cacheService.isTracked(uri) ) {
                            // First clean up any settings that don't make sense.
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A downloaded flag is dropped when the file is gone or Wi-Fi is off.
                            // A DOWNLOADED status without the flag gets the flag back only when
                            // both conditions hold; otherwise it is reset to NONE.
                            if ( cacheItem.downloaded ) {
                                if ( ! ( onWifi && activity.cacheFileExists(cacheItem.filename) ) ) {
                                    activity.cacheService.setDownloaded( uri, false );
                                    refreshNeeded = true;
                                }
                            }
                            else if ( cacheItem.status == CacheItem.Status.DOWNLOADED ) {
                                if ( onWifi && activity.cacheFileExists(cacheItem.filename) )
                                    activity.cacheService.setDownloaded( uri, true );
                                else
                                    activity.cacheService.setStatus( uri, CacheItem.Status.NONE );
                                refreshNeeded = true;
                            }
                            final CacheItem.Status status = cacheItem.status;
                            // While online, queued entries are queued again, but only
                            // for cacheable tracks that are not live streams.
                            if ( onMobile && status == CacheItem.Status.QUEUED ) {
                                // While online, a QUEUED entry is queued again, but only for
                                // downloadable tracks that are not live streams.
                                if ( audioItem.isDownloadable() && ! audioItem.type.isLiveStream() )
                                    activity.cacheService.queueDownload( audioItem.url );
                            }
                            else if ( ( status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING )
                                    && ( ! isPlayingPlaylist || ! isThisCurrentTrack ) ) {
                                activity.cacheService.setStatus( uri, CacheItem.Status.STOPPED );
                                refreshNeeded = true;
                            }
                        }
                        // Update the status of the current track.
                        if ( isPlayingPlaylist && isThisCurrentTrack ) {
                            if ( activity.audioService.isPlaying() ) {
                                if ( activity.audioService.isStreaming() )
                                    activity.cacheService.setStatus( uri, CacheItem.Status.STREAMING );
                                else
                                    activity.cacheService.setStatus( uri, CacheItem.Status.PLAYING );
                                refreshNeeded = true;
                            }
                            else if ( activity.audioService.isPaused() ) {
                                activity.cacheService.setStatus( uri, CacheItem.Status.PAUSED );
                                refreshNeeded = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the downloaded-file checks run, with the same
                    // Wi-Fi and file rules as above. Null items and untracked URLs are skipped.
                    final int n = activity.playlist.size();
                    for ( int i = 0; i < n && ! isCancelled(); ++i ) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if ( audioItem == null )
                            continue;
                        final String uri = audioItem.url;
                        if ( ! activity.cacheService.isTracked(uri) )
                            continue;
                        final CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if ( cacheItem.downloaded ) {
                            if ( onWifi && activity.cacheFileExists(cacheItem.filename) )
                                continue;
                            activity.cacheService.setDownloaded( uri, false );
                        }
                        else {
                            if ( cacheItem.status != CacheItem.Status.DOWNLOADED )
                                continue;
                            if ( onWifi && activity.cacheFileExists(cacheItem.filename) )
                                activity.cacheService.setDownloaded( uri, true );
                            else
                                activity.cacheService.setStatus( uri, CacheItem.Status.NONE );
                        }
                        refreshNeeded = true;
                    }
                }
            }
            // The raw AsyncTask returns Object, so the flag is boxed here and cast back in
            // onPostExecute().
            return Boolean.valueOf(refreshNeeded);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean refreshNeeded = (Boolean)result;

            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if ( isCancelled() || ! refreshNeeded.booleanValue() )
                return;
            if ( activity.recyclerView != null ) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }


    //******************************************************************************

    //******************************************************************************
    // Members

    private String statusText;

    /**
     * -1 means not yet resolved. onCreate() fills it from AppNames, and it picks the app name used
     * in share text when no track text is available.
     */
    int themeRes = -1;
    // The Toolbar color may have been adjusted to contrast with the image. Save it.
    private int toolbarColor;

    private static boolean sharedFlag = true;
    /**
     * Being static, one ActivityFeatures object is shared by every instance of this screen.
     * isParentReachable() asks it with this activity and the string "material".
     */
    private static AndromoActivity.ActivityFeatures parentReachability = new AndromoActivity.ActivityFeatures();

    /**
     * Set in onRetainCustomNonConfigurationInstance() and reset to false in onPause().
     */
    private boolean configChanging;

    // Index of an audio item to play when the activity is started.
    private int autoPlayTrack = -1;

    // The application playlist.
    private Playlist playlist;

    // True if the playlist is expandable to a full playlist.
    private boolean playlistExpandable;

    /**
     * When true, track 0 is played as soon as a service and playlist are available. onCreate()
     * sets it to false, and refreshPlaylistView() and the service connection clear it once it has
     * been handled.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu() runs, and stays null when that method removes the refresh
     * action. Both spinner methods check it before use.
     */
    private MenuItem refreshMenuItem;

    // The refresh progress can only be shown once the action exists (in onCreateOptionsMenu()).
    private boolean needRefreshAction;    // save instance
    /**
     * startRefreshSpinner() sets it when the menu item is missing, and onCreateOptionsMenu()
     * replays the request once the item exists.
     */
    private boolean progressPending;       // save instance

    /**
     * True while the track-info dialog is up. Its OK button and cancel clear it, and it is saved
     * and restored so the dialog content survives a restart.
     */
    boolean showingTrackInfo;

    // UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so posted
     * runnables can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate(); -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * The stored mode is read first, with SEQUENTIAL as the default when nothing is stored. The
     * fallbacks to the playlist and then the service apply only when getPrefs() returns null. An
     * unknown stored name makes valueOf() throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null )
            mode = Playlist.ShuffleMode.valueOf( prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()) );
        if ( mode == null ) {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same rule as getShuffleMode(), with OFF as the stored default; an unknown stored name
     * throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null )
            mode = Playlist.RepeatMode.valueOf( prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()) );
        if ( mode == null ) {
            if ( playlist != null )
                mode = playlist.repeatMode;
            else if ( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Content of the track-info dialog. showTrackInfoDialog() fills these fields,
     * onPrepareDialog() copies them into the views, and onSaveInstanceState() saves them.
     * showTrackInfoDialog() sets artist, album and year to empty, so those sections are hidden for
     * info it builds.
     */
    int trackInfoScrollY;
    View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched for dialog 3. It is saved across a restart, so
     * onPrepareDialog() can start the fetch again when the dialog is shown again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so that cancelling the progress dialog, and onDestroy(), can
     * cancel it.
     */
    BaseLoadTask loadTask;
    /**
     * A live-stream URL equal to this value is not fetched again. isNewBadHtml() compares against
     * it, and it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;    // Save instance

    private LocalBroadcastManager broadcastManager;

    /**
     * True only with a bound service whose list sameAs() accepts as the list shown here.
     * Most playback updates on this screen depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.sameAs( audioService.getPlaylist() );
    }

    /**
     * The mode preferences live in a named file that any activity opening the same name can read.
     * savePlaybackState() uses the per-activity file from getPreferences() instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences( SHARED_PREF_NAME, Context.MODE_PRIVATE );
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's state name and current index. refreshPlaylistView() scrolls back to the stored
     * row. It is called from onPause() and before a manual refresh.
     */
    private void savePlaybackState()
    {
        if ( layoutManager == null )
            return;

        // We need the index of the corresponding item in the list view, not the item itself.
        int n = layoutManager.findFirstCompletelyVisibleItemPosition();
        if ( n == RecyclerView.NO_POSITION )
            n = 0;
        final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs == null )
            return;
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if ( prefsEditor == null )
            return;
        prefsEditor.putInt( PREF_LIST_INDEX, n );
        if ( playlist != null ) {
            prefsEditor.putString( PREF_PLAYER_STATE, playlist.state.name() );
            prefsEditor.putInt( PREF_CURRENT_TRACK, playlist.getCurrentIndex() );
        }
        // commit() writes synchronously, so the values are on disk when onPause() returns.
        prefsEditor.commit();
    }


    /**
     * Builds the text passed into R.string.listening_to. An untitled item gives its URL. A titled
     * item gives the title, plus any artist, album and year in parentheses, plus the URL for a
     * remote item. For example, title Song with artist A and year 1999 takes the artist branch,
     * skips the album and gives "Song (A, 1999)". A null item formats an empty text.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";
        if ( audioItem == null ) {
            // nothing to describe
        }
        else if ( audioItem.title == null || audioItem.title.length() == 0 ) {
            // An untitled item with no URL leaves the text empty.
            if ( audioItem.url != null && audioItem.url.length() > 0 )
                text = audioItem.url;
        }
        else {
            text = audioItem.title;
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if ( hasArtist || hasAlbum || hasYear ) {
                text += " (";
                if ( hasArtist ) {
                    text += artist;
                    if ( hasAlbum )
                        text += ", " + album;
                    if ( hasYear )
                        text += ", " + year;
                }
                else if ( hasAlbum ) {
                    text += album;
                    if ( hasYear )
                        text += ", " + year;
                }
                else if ( hasYear )
                    text += year;
                text += ")";
            }
            // A remote item appends its URL after a space, so a local asset's file name never
            // appears here.
            if ( audioItem.isRemote() ) {
                if ( text.length() > 0 )
                    text += " ";
                text += audioItem.url;
            }
        }
        return getString( R.string.listening_to, text );
    }


    private static String getAnalyticsEventName()
    {
        // "Audio" lowercased is "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    //******************************************************************************

    //******************************************************************************
    // AndromoActivity Overrides


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio309079_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isParentReachable( this, "material" );
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }


    //******************************************************************************

    void showTrackInfoDialog(final AudioItem item, final TrackInfo trackInfo)
    {
        // Clearing loadTask first means that cancelling the progress dialog afterwards no longer
        // cancels a task that has already reported.
        loadTask = null;
        pendingTrackItem = null;
        if ( handler != null ) {
            // Posting runs the dialog switch on the main thread, whichever thread calls this
            // method. It also runs after the caller has returned.
            handler.post( new Runnable() {
                @Override
                public void run() {
                    // removeDialog() drops the managed progress dialog, so the next showDialog(3)
                    // builds a new one through onCreateDialog().
                    removeDialog(3);
                    String info = null;
                    String title = null;
                    // An empty result is recognized by reference comparison with
                    // TrackInfo.empty(). It shows only the item title, with no listener details.
                    if ( trackInfo == null || trackInfo == TrackInfo.empty() ) {
                        title = item.title;
                        info = "";
                    }
                    else {
                        final String newLine = System.getProperty("line.separator");
                        if ( trackInfo.getDetails().length() > 0 )
                            title = item.title + newLine + newLine + trackInfo.getDetails();
                        else
                            title = item.title;
                        // online is an int, and any non-zero value counts as online.
                        final String onlineOfflineLine =
                                getString( trackInfo.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline );
                        final String currentListenersLine =
                                getString( R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners );
                        final String peakListenersLine =
                                getString( R.string.metadata_peak_listeners, trackInfo.peakListeners );
                        final String maxListenersLine =
                                getString( R.string.metadata_max_listeners, trackInfo.maxListeners );
                        final String bitrateLine =
                                getString( R.string.metadata_bitrate, trackInfo.bitrate );
                        // The five status lines are joined with the platform line separator into
                        // the text shown under the shoutcast heading.
                        info = onlineOfflineLine + newLine +
                                currentListenersLine + newLine +
                                peakListenersLine + newLine +
                                maxListenersLine + newLine +
                                bitrateLine;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog once and calls onPrepareDialog() on every
                    // show. That call copies the fields set above into its views.
                    showDialog(2);
                }
            });
        }
    }


    /**
     * Forgets the finished track-info request, as showTrackInfoDialog() does.
     */
    static void dismissLoadingState(Audio309079 screen)
    {
        screen.loadTask = null;
        screen.pendingTrackItem = null;
    }


    /**
     * New track info opens scrolled to the top.
     */
    static void resetTrackInfoScroll(Audio309079 screen)
    {
        screen.trackInfoScrollY = 0;
    }


    /**
     * Scrolls an info dialog view that already exists back to the top.
     */
    static void scrollTrackInfoToTop(Audio309079 screen)
    {
        if ( screen.trackInfoView != null )
            screen.trackInfoView.findViewById( R.id.scrollview ).scrollTo( 0, 0 );
    }


    /**
     * Returns false for a null URL and for the URL held in lastBadHtml. While lastBadHtml is null,
     * any non-null URL counts as new.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && ! uri.equals(lastBadHtml);
    }


    /**
     * Builds the two managed dialogs: 2 shows track info from an inflated layout kept in
     * trackInfoView, and 3 is an indeterminate progress dialog shown while info loads. Other ids
     * go to the superclass. onPrepareDialog() fills both each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Note onPrepareDialog() called after this but before showing the dialog.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog() can fill it and onSaveInstanceState()
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder(this).
                        setTitle( R.string.track_info_dialog_title ).
                        setView( trackInfoView ).
                        setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The OK button and cancel both clear showingTrackInfo. After
                                // that, onPrepareDialog() stops filling the dialog and the state
                                // is no longer saved as showing.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            // This is shown when the user clicks on "Track Info...".
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage( getString(R.string.getting_track_info) );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task is running. It cancels the task,
                        // forgets the pending item and removes the dialog so a later request
                        // builds it again.
                        if ( loadTask != null ) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * For dialog 2, shows or hides each section by whether its field is empty, and uses the
     * no-title string for an empty title. For dialog 3, starts the fetch that matches
     * pendingTrackItem: metadata for a live stream, asset info for a packaged file, and HTML
     * otherwise. Each task reports through a callback to showTrackInfoDialog(), which switches to
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Showing the dialog while showingTrackInfo is false leaves its views as they
                // were.
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView textView;
                    View heading, line;
                    textView = (TextView)trackInfoView.findViewById( R.id.title_text );
                    if ( textView != null )
                        textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title) );
                    heading = trackInfoView.findViewById( R.id.artist_heading );
                    line = trackInfoView.findViewById( R.id.artist_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
                    // The same pattern repeats for each section. Non-empty text shows the heading,
                    // divider line and text. Empty text hides all three with GONE, so they take no
                    // space.
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if (heading != null)
                            heading.setVisibility( View.VISIBLE );
                        if (line != null)
                            line.setVisibility( View.VISIBLE );
                        if ( textView != null ) {
                            textView.setText( trackInfoArtist );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility( View.GONE );
                        if (line != null)
                            line.setVisibility( View.GONE );
                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }
                    heading = trackInfoView.findViewById( R.id.album_heading );
                    line = trackInfoView.findViewById( R.id.album_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if (heading != null)
                            heading.setVisibility( View.VISIBLE );
                        if (line != null)
                            line.setVisibility( View.VISIBLE );
                        if ( textView != null ) {
                            textView.setText( trackInfoAlbum );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility( View.GONE );
                        if (line != null)
                            line.setVisibility( View.GONE );
                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }
                    heading = trackInfoView.findViewById( R.id.year_heading );
                    line = trackInfoView.findViewById( R.id.year_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if (heading != null)
                            heading.setVisibility( View.VISIBLE );
                        if (line != null)
                            line.setVisibility( View.VISIBLE );
                        if ( textView != null ) {
                            textView.setText( trackInfoYear );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility( View.GONE );
                        if (line != null)
                            line.setVisibility( View.GONE );
                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }
                    heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    line = trackInfoView.findViewById( R.id.shoutcast_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( textView != null ) {
                            textView.setText( trackInfoShoutcast );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }
                    heading = trackInfoView.findViewById( R.id.description_heading );
                    line = trackInfoView.findViewById( R.id.description_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( textView != null ) {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the new text has been laid out. trackInfoScrollY is 0 for new
                            // info and the saved offset after a restart.
                            if ( scrollView != null )
                                scrollView.post( new Runnable() { @Override public void run() { scrollView.scrollTo( 0, trackInfoScrollY );} } );
                        }
                    }
                    else {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingTrackItem;
                if ( item != null ) {
                    // A live stream whose URL matches lastBadHtml skips the metadata fetch and
                    // goes straight to a dialog with empty info.
                    if ( item.type.isLiveStream() ) {
                        if ( isNewBadHtml(item.url) ) {
                            // It's new, try to get the data.
                            final BaseLoadTask.Callback callback = new BaseLoadTask.Callback() {
                                public void onResult(TrackInfo result) {
                                    showTrackInfoDialog( item, result );
                                }

                                public void onError(String errorMessage) {
                                    showTrackInfoDialog( item, TrackInfo.empty() );
                                }
                            };
                            // loadTask is set before execute(), so cancelling the progress dialog
                            // can cancel the running task.
                            final MetadataLoadTask task = new MetadataLoadTask(callback);
                            loadTask = task;
                            task.execute( new String[]{item.url} );
                        }
                        else {
                            // It's not new, don't try to get the data.
                            showTrackInfoDialog( item, TrackInfo.empty() );
                        }
                    }
                    else {
                        final BaseLoadTask.Callback callback = new BaseLoadTask.Callback() {
                            public void onResult(TrackInfo result) {
                                showTrackInfoDialog( item, result );
                            }

                            public void onError(String errorMessage) {
                                showTrackInfoDialog( item, TrackInfo.empty() );
                            }
                        };
                        if ( item.isAsset() ) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            // Set loadTask before opening the asset so the cancel listener can cancel it.
                            loadTask = task;
                            try {
                                final String fileName = item.url;
                                final String folderName = playlist != null ? playlist.folder
                                        : "Audio309079/playlist_660395_495624_309079";
                                // With a playlist folder the asset path is folder + "/" + file, so
                                // "songs" and "a.mp3" give "songs/a.mp3"; otherwise the file name
                                // alone is used. A screen restored while its playlist still loads
                                // uses the folder of its key.
                                final String assetPath = folderName != null && ! "".equals(folderName) ?
                                        folderName + "/" + fileName : fileName;
                                // openFd() throws an IOException for a missing asset and for one
                                // stored compressed in the package. The catch below then shows the
                                // dialog with empty info.
                                task.execute( new AssetFileDescriptor[]{ getAssets().openFd(assetPath) } );
                            }
                            catch (IOException e) {
                                // The dialog switch is posted rather than called directly, so it
                                // runs after onPrepareDialog() has returned.
                                e.printStackTrace();
                                loadTask = null;
                                pendingTrackItem = null;
                                if ( handler != null ) {
                                    handler.post( new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog( item, TrackInfo.empty() );
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            final HtmlLoadTask task = new HtmlLoadTask(callback);
                            loadTask = task;
                            task.execute( new String[] { item.url } );
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed after this call returns.
                    if (handler != null) {
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Expanding the refresh action view shows the spinner. Until the menu item exists, the request
     * is remembered in progressPending.
     */
    private void startRefreshSpinner()
    {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }


    /**
     * Collapses the spinner if its item exists, and clears any remembered request in both cases.
     */
    private void stopRefreshSpinner()
    {
        if ( refreshMenuItem != null )
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }


    /**
     * Saves the track-info dialog content and scroll offset, the pending fetch, the last skipped
     * URL, the refresh flags and the title. onCreate() reads the same key strings back, so a key
     * changed here must be changed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if ( pendingTrackItem != null )
            outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no TrackInfoScrollY is written and onCreate() reads 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            final View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", progressPending );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // configChanging is set here, and onPause() resets it to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Inflates the music controls, wires the buttons and restores saved dialog and refresh state.
     * It then gets a playlist: built at once from the resource arrays when existsInResources()
     * reports false, otherwise requested from the playlist manager. When the manager is already
     * loading or expanding, its broadcast delivers the list instead. onStart() binds the service
     * that later plays any requested auto-play track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle( R.string.Audio309079_activity_title );

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id set in its own layout, instead of giving
            // it the stub's id.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if ( inflated == null )
                stub.setVisibility(View.GONE);
        }
        // playButton and pauseButton are cached in fields and looked up once. The other buttons
        // are only wired to onClick().
        if ( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener(this);
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
        if ( prevButton != null )
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton)findViewById( R.id.next );
        if ( nextButton != null )
            nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
            shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if ( themeRes == -1 )
            themeRes = AppNames.getThemeRes(this);

        // True if track info was being shown or fetched before the restart.
        boolean restoringTrackInfo;
        if ( savedInstanceState != null ) {
            // restoringTrackInfo also becomes true when a fetch was pending. A restart in the
            // middle of loading track info therefore counts as restoring it.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is applied at once, before any service broadcast can update it.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;
        Intent intent = getIntent();
        if ( intent != null ) {
            // AutoPlayTrack from the launching intent names a track index to start playing; -1,
            // the default, means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        if ( ! Audio309079_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.existsInResources(this, R.array.Audio309079_track_types,
                    R.array.Audio309079_track_files);
            if ( ! playlistExpandable ) {
                final Playlist.Builder builder = new Playlist.Builder(this);
                // This key matches the one used in expandPlaylist() and the asset-folder fallback
                // in onPrepareDialog().
                builder.key = "Audio309079/playlist_660395_495624_309079";
                final Playlist.Builder trackBuilder = builder.withResources(this, R.array.Audio309079_track_files,
                        R.array.Audio309079_track_titles, R.array.Audio309079_track_descriptions,
                        R.array.Audio309079_track_types);
                // The built list takes the stored shuffle and repeat modes, and the class name as
                // its id.
                trackBuilder.expansion = Playlist.Expansion.AUTOMATIC;
                trackBuilder.shuffle = getShuffleMode();
                trackBuilder.repeat = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            } else {
                // needRefreshAction makes onCreateOptionsMenu() keep the refresh action. The
                // load's max age is DateUtils.DAY_IN_MILLIS, that is 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, or 0 while track info is restored.
                needRefreshAction = true;
                // Load with a max age of one day, or with no max age while track info is being restored.
                loadPlaylist( ! showingTrackInfo && ! restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L );
            }
        }
        else {
            // While the manager is busy, a fresh start still decides whether the refresh action is
            // needed; after a restart the saved flags stand. A running expansion shows the
            // spinner, which the expanded or error broadcast stops.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.existsInResources(this, R.array.Audio309079_track_types,
                        R.array.Audio309079_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio309079_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd( this, contentAdLayout );

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
            rotation = display.getRotation();

        // -1 makes applyThemeColors() take the tint from the toolbar theme until
        // onToolbarSwatchReady() supplies one.
        applyThemeColors(-1);
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd( this, contentAdLayout );
    }


    /**
     * Removes the share action when it is disabled, and the refresh action when the list cannot be
     * refreshed. A spinner requested before the menu existed is started now. The menu is then
     * handed to the superclass overload that takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if ( shareInActionBar ) {
            final MenuItem shareMenuItem = menu.findItem( R.id.share );
            if ( shareMenuItem != null ) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
            }
        }
        else
            menu.removeItem( R.id.share );

        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshSpinner() now finds refreshMenuItem and clears progressPending.
            if ( progressPending )
                startRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    /**
     * Each time the menu opens, checks the submenu items that match the stored modes. Any shuffle
     * mode other than SEQUENTIAL checks the on item, and any repeat mode that is neither ONE_TRACK
     * nor ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu submenu;
        int id;

        item = menu.findItem( R.id.shuffle_mode );
        if ( item != null ) {
            submenu = item.getSubMenu();
            if ( submenu != null ) {
                id = R.id.shuffle_mode_on;
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                    id = R.id.shuffle_mode_off;
                item = submenu.findItem(id);
                if ( item != null )
                    item.setChecked( true );
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if ( item != null ) {
            submenu = item.getSubMenu();
            if ( submenu != null ) {
                id = R.id.repeat_mode_off;
                switch ( getRepeatMode() ) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:    // OFF
                        break;
                }
                item = submenu.findItem(id);
                if ( item != null )
                    item.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the title is still saved in
        // onSaveInstanceState() and restored in onCreate().
        statusText = title;
        // trackTitleView is set to null in onStop() and playTrack(), so it is looked up again here
        // when needed.
        if ( trackTitleView == null )
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if ( trackTitleView != null )
            trackTitleView.setText( title );
    }


    private void setCurrentTime(String time)
    {
        if ( currentTimeView == null )
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if ( currentTimeView != null)
            currentTimeView.setText( time );
    }


    private void setTotalTime(String time)
    {
        if ( totalTimeView == null )
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if ( totalTimeView != null )
            totalTimeView.setText( time );
    }


    /**
     * Flipped on each blink tick, so the current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while paused.
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = ! blinkVisible;
            }
        }
    } );

    /**
     * Leaves the label visible, so a stop during the hidden phase does not leave it blank. Does
     * nothing until currentTimeView has been looked up.
     */
    private void stopBlink()
    {
        if ( blinkTimer != null && currentTimeView != null ) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * SEQUENTIAL shows the shuffle icon in the dimmed secondary tint. SHUFFLE keeps the current
     * drawable and colors it with the primary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( button != null ) {
            int colorToUse = 0;
            switch ( mode ) {
                case SEQUENTIAL:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    colorToUse = secondaryTint;
                    break;
                case SHUFFLE:
                    colorToUse = primaryTint;
                    break;
                default:
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    button.setColorFilter( secondaryTint, PorterDuff.Mode.SRC_IN );
                    return;
            }
            button.setColorFilter( colorToUse, PorterDuff.Mode.SRC_IN );
        }
    }


    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon in the primary
     * tint, and ALL_TRACKS shows the plain icon in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if ( view != null ) {
            int colorToUse = 0;
            switch ( mode ) {
                case OFF:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    colorToUse = secondaryTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    colorToUse = primaryTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter( ThemeUtil.getThemeColor(this, R.attr.colorPrimary) );
                    colorToUse = primaryTint;
                    break;
                default:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter( secondaryTint, PorterDuff.Mode.SRC_IN );
                    return;
            }
            view.setColorFilter( colorToUse, PorterDuff.Mode.SRC_IN );
        }
    }


    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the row stored by savePlaybackState() and, with a bound service, handles any
     * auto-play request. A requested track plays only when the service is stopped, or is paused on
     * a different list. Either way the request is then cleared.
     */
    private void refreshPlaylistView()
    {
        if ( recyclerView == null )
            return;
        if ( recyclerView.getAdapter() == null ) {
            final PlaylistAdapter adapter = new PlaylistAdapter( this, this,
                    this, playlist, R.layout.audio_list_row_audio309079 );
            recyclerView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist(playlist);
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            // The stored row defaults to 0, so a first visit starts at the top.
            final int index = prefs.getInt( PREF_LIST_INDEX, 0 );
            if ( layoutManager != null )
                layoutManager.scrollToPosition( index );
        }
        if ( playlist != null ) {
            if ( audioService != null ) {
                if ( autoPlayTrack >= 0 ) {
                    final boolean isPlayingPlaylist = playlist.sameAs(audioService.getPlaylist());
                    if ( audioService.isStopped() || (audioService.isPaused() && ! isPlayingPlaylist) )
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
                else if ( autoPlayPending ) {
                    final boolean isPlayingPlaylist = playlist.sameAs(audioService.getPlaylist());
                    if ( audioService.isStopped() || (audioService.isPaused() && ! isPlayingPlaylist) ) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }


    // Hands the loaded playlist to the service, keeping the current track if the service plays the same list.
    private void syncServicePlaylist(Playlist loaded)
    {
        // Without a service or a loaded list nothing is handed over.
        if ( audioService == null || loaded == null )
            return;
        final Playlist theServicePlaylist = audioService.getPlaylist();
        if ( theServicePlaylist != null ) {
            Playlist.prepare();
            // If the service list already matches, its current index is left alone and only the
            // player state is copied. Otherwise sameAs() must accept the loaded list. If
            // it does not, the service keeps its own list and nothing is handed over.
            if ( ! theServicePlaylist.matches(playlist) ) {
                if ( ! theServicePlaylist.sameAs(loaded) )
                    return;
                int currentTrackIndex = theServicePlaylist.getCurrentIndex();
                // When the service's own index is -1, or points at a different track than the one
                // playing, the playing item is looked up in the loaded list, first as the same
                // item and then by URL. Otherwise the service's index is reused. For example, if
                // the service's index 3 holds another item and the playing one sits at 5 in the
                // loaded list, the loaded list moves to 5.
                if ( currentTrackIndex == -1 ||
                        ! AudioItem.areSameTrack( theServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem() ))
                {
                    final AudioItem currentAudioItem = audioService.getCurrentItem();
                    if ( currentAudioItem != null ) {
                        currentTrackIndex = loaded.indexOf(currentAudioItem);
                        if ( currentTrackIndex == -1 ) {
                            // Couldn't find the exact same item, try by URI.
                            currentTrackIndex = loaded.indexOfUrl(currentAudioItem.url);
                        }
                    }
                    else
                        currentTrackIndex = -1;
                }
                // An index that is not valid in the loaded list, including -1, leaves the loaded
                // list's current index as it was.
                if ( loaded.isValidIndex(currentTrackIndex) )
                    loaded.setCurrentIndex(currentTrackIndex);
            }
            loaded.state = audioService.getState();   // preserve the player state
        }
        // startPosition is reset to 0 every time a list is handed to the service, here and at
        // every other setPlaylist() call. Keep the two steps together.
        audioService.setPlaylist(loaded);
        audioService.startPosition = 0;
    }


    /**
     * Applies the mode to the screen's list and the service's list, reshuffling on SHUFFLE. It
     * then updates the icon, stores the mode and shows the message. A null or empty message shows
     * no toast, which is what the menu items pass.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String onMessage)
    {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }
        Playlist theServicePlaylist = null;
        if ( audioService != null )
            theServicePlaylist = audioService.getPlaylist();
        if ( theServicePlaylist != null ) {
            theServicePlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE) {
                // This is true when there is no activity list, or when isSameOrder() reports the
                // service list as different from it. Only then is the service's list shuffled too.
                final boolean orderDiffers = playlist != null ? ! theServicePlaylist.isSameOrder(playlist) : true;
                if ( orderDiffers )
                    theServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null ) {
                // Stored under PREF_SHUFFLE_MODE, which getShuffleMode() reads first, so the
                // stored mode wins over the playlist's own.
                prefsEditor.putString( PREF_SHUFFLE_MODE, mode.name() );
                prefsEditor.commit();
            }
        }
        if ( onMessage != null && onMessage.length() > 0 )
            showToast(onMessage);
    }


    /**
     * A single Toast is reused, so a new message replaces the text of the one showing.
     */
    private Toast toast = null;

    private void showToast(String message)
    {
        if ( message == null || message.length() == 0 )
            return;
        if ( toast == null )
            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
        if ( toast != null ) {
            toast.setText( message );
            toast.show();
        }
    }


    /**
     * The service's mode is set through its setRepeatMode(), while the screen's list only has its
     * field assigned. The stored value then makes getRepeatMode() report this mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String onMessage)
    {
        if ( audioService != null )
            audioService.setRepeatMode(mode);
        if ( playlist != null )
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString( PREF_REPEAT_MODE, mode.name() );
                prefsEditor.commit();
            }
        }
        if ( onMessage != null && onMessage.length() > 0 )
            showToast(onMessage);
    }


    private void savePlaylist()
    {
        // The list is handed over through the manager's static current playlist rather than the
        // intent, so setCurrentPlaylist() runs before startService(). The intent carries only the
        // file name.
        Intent intent = new Intent( "com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager.action.SAVE", null,
                this, Audio309079_PlaylistManager.class );
        intent.putExtra( "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILENAME", "Audio309079_playlist.json" );
        Audio309079_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void loadPlaylist(long maxAgeMilliSeconds)
    {
        // Results arrive as the PLAYLIST_* broadcasts registered in onStart(). The max age is
        // passed through unchanged.
        Intent intent = new Intent( "com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager.action.LOAD", null,
                this, Audio309079_PlaylistManager.class );
        intent.putExtra( "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILENAME", "Audio309079_playlist.json" );
        intent.putExtra( "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds );
        startService(intent);
    }


    private void expandPlaylist()
    {
        // Seeds the manager with a list built without the resource arrays, carrying the key, modes
        // and id. It then asks the manager to fill the list from the four resource arrays and save
        // it. The spinner runs until the expanded or error broadcast stops it.
        Intent intent = new Intent( "com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio309079_PlaylistManager.class );
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio309079/playlist_660395_495624_309079";
        builder.expansion = Playlist.Expansion.AUTOMATIC;
        builder.shuffle = getShuffleMode();
        builder.repeat = getRepeatMode();
        builder.id = getClass().getName();
        Audio309079_PlaylistManager.setCurrentPlaylist( builder.build() );
        intent.putExtra( "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio309079_track_files );
        intent.putExtra( "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio309079_track_titles );
        intent.putExtra( "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio309079_track_descriptions );
        intent.putExtra( "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio309079_track_types );
        intent.putExtra( "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILENAME", "Audio309079_playlist.json" );
        intent.putExtra( "com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService(intent);
        startRefreshSpinner();
    }


    /**
     * When the service is missing or plays another list, the controls are disabled and zeroed and
     * show the no-track title. Otherwise the seek range, position, times and title come from the
     * service, a new seek listener is attached and, while playing, progressRunnable is scheduled
     * one second ahead.
     */
    private void refreshControls()
    {
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if ( seekBar != null ) {
            if ( audioService == null || ! isPlayingPlaylist() ) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString(R.string.no_track) );
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);
                if ( audioService.hasTrack() ) {
                    seekBar.setMax( audioService.getDuration() );
                    // The service's title is used only when no title, or the no-track text, is
                    // shown. A message set by a broadcast is therefore kept.
                    if ( trackTitleView == null || statusText == null
                            || statusText.equals( getString(R.string.no_track) ) )
                        setTrackTitle( audioService.getTrackTitle() );
                    int millis = audioService.getPosition();
                    String timeText;
                    // A position or duration of -1 is treated as unknown and shown as 0:00.
                    if ( millis != -1 ) {
                        seekBar.setProgress(millis);
                        timeText = TimeFormat.format(millis);
                    }
                    else {
                        millis = 0;
                        seekBar.setProgress(millis);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    millis = audioService.getDuration();
                    if ( millis != -1 )
                        timeText = TimeFormat.format(millis);
                    else
                        timeText = "0:00";
                    setTotalTime(timeText);
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressRunnable, 1000 );
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; changes made by code arrive with fromUser false.
                        // The time label follows the drag even when another list is playing.
                        if ( fromUser && audioService != null) {
                            if ( isPlayingPlaylist() )
                                audioService.seekTo(progress);
                            setCurrentTime( TimeFormat.format(progress) );
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons( audioService.isPlaying() );
            }
        }
    }


    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while this screen's list is playing; in every other case the
        // play button shows.
        boolean playing = isPlaying && isPlayingPlaylist();
        if ( playButton == null )
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
        if ( pauseButton != null ) {
            if ( playing )
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    // Updates the seek bar and current time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        // Reschedules itself one second later while the service keeps playing, and stops once it
        // is paused or stopped. A -1 position shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime( TimeFormat.format(position) );
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime( "0:00" );
                    }
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressRunnable, 1000 );
                }
            }
        }
    };


    /**
     * Sets the screen's current index, hands the list to the service and sends a play intent with
     * the track index. It binds the service when needed, and the connection callback then
     * refreshes the controls. Nothing is sent when the adapter has no item at that index or no
     * service object is held.
     */
    private void playTrack(int track)
    {
        if ( playlist != null )
            playlist.setCurrentIndex(track);
        AudioItem audioItem = null;
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ( adapter != null )
            audioItem = adapter.getItem(track);
        if ( audioItem != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);

            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.bravenix.baby.shark.tigabelascorp.extra.TRACK_INDEX", track );
            startService(intent);

            // trackTitleView is dropped, so the next setTrackTitle() looks it up again.
            trackTitleView = null;
            if ( ! serviceBound ) {
                serviceBinding = true;
                bindService( intent, playServiceConnection, Context.BIND_AUTO_CREATE );
            }
            else
                refreshControls();  // else refreshControls() will get called when the service gets connected
        }
    }


    /**
     * When the service connects and holds an empty or missing list, it gets the screen's list. A
     * service already on an equal list becomes the source instead: the screen takes its copy, so
     * both share one Playlist object. Any pending auto-play request then runs.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // refreshControls() and the code below check audioService for null, so a null result
            // from get() leaves the controls in their disabled state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshControls();
            if ( audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused ) {
                if ( blinkTimer != null )
                    blinkTimer.start();
            }

            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                } else if ( playlist.sameAs(servicePlaylist)) {
                    // The service already has this playlist; show its copy.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.setPlaylist(servicePlaylist);
                }
                // Unlike refreshPlaylistView(), this plays the requested track without checking
                // whether the service is busy.
                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if ( autoPlayPending ) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    /**
     * Both start as white with alpha 0xDF. applyThemeColors() replaces them with colors from the
     * toolbar theme.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor)
    {
        // A swatch of -1 means none and leaves the controls' background alone. The tint is passed
        // on, where -1 means the theme default.
        if ( swatchColor != -1 ) {
            toolbarColor = swatchColor;
            final LinearLayout layout = (LinearLayout)findViewById( R.id.music_controls );
            if ( layout != null )
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(tintColor);
    }


    // Tints the music controls; -1 takes the color from the toolbar theme.
    private void applyThemeColors(int tintColor)
    {
        ImageView imageView;

        // With -1, the primary tint comes from the toolbar theme's default color, and stays
        // unchanged when that theme attribute is missing. The secondary tint is a dimmed form of
        // the primary, used for the shuffle and repeat indicators. Without a toolbar theme it
        // equals the primary.
        if ( tintColor == -1 ) {
            final int themeId = ThemeUtil.resolveThemeRes(this, R.attr.toolbar_theme);
            if ( themeId != 0 ) {
                tintColor = ThemeUtil.getDefaultColor(ThemeUtil.themeFor(this, themeId));
                primaryTint = tintColor;
            }
        }
        else
            primaryTint = tintColor;
        secondaryTint = primaryTint;
        final int toolbarTheme = ThemeUtil.resolveThemeRes(this, R.attr.toolbar_theme);
        if ( toolbarTheme != 0 )
            secondaryTint = ThemeUtil.getDimmedColor(ThemeUtil.themeFor(this, toolbarTheme), primaryTint);

        imageView = (ImageView)findViewById(R.id.play);
        if ( imageView != null ) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if ( imageView != null ) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView textView = (TextView)findViewById(R.id.track_title);
        if ( textView != null ) {
            textView.setTextColor(primaryTint);
        }

        final TextView currentView = (TextView)findViewById(R.id.time_current);
        if ( currentView != null ) {
            currentView.setTextColor(primaryTint);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if ( imageView != null ) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if ( imageView != null ) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( imageView != null ) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if ( imageView != null ) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalView = (TextView)findViewById(R.id.time_total);
        if ( totalView != null ) {
            totalView.setTextColor(primaryTint);
        }
    }


    //******************************************************************************
    // Event Handlers

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch ( requestCode ) {
            // Returning from the system write-settings screen resumes the pending ringtone request
            // when permission is now granted and a request is pending. Otherwise the request is
            // cleared.
            case REQUEST_WRITE_SETTINGS:
                if ( canWriteSettings() ) {
                    if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
                        setRingtoneWithPermission( pendingRequestCode, pendingTrackIndex );
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The superclass sees every request code, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult( requestCode, resultCode, data );
    }



    /**
     * Play, pause and stop send intents to the service. Previous and next go through the service
     * only while it plays this list; otherwise they just move the screen's current index and
     * redraw the rows. Shuffle toggles between two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View view)
    {
        if ( view == null )
            return;

        int id = view.getId();
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                // The screen's list is handed over first, so the service starts at that list's
                // current index. The index extra is 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if ( audioService != null ) {
                final Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if ( audioService != null ) {
                final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if ( isPlayingPlaylist() ) {
                final Intent intent = new Intent( audioService.getRewindAction(), null, this, audioService.getClass() );
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.movePrevious();
                    // Only updates the list without an audio service.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveNext(Playlist.Trigger.MANUAL);
                    // Only updates the list without an audio service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
            // with a toast for each step.
            switch ( getRepeatMode() ) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int menuItemId = item.getItemId();
        boolean handled = false;

        switch ( menuItemId ) {
            // The share text uses the service's track title and, for a remote item, its URL.
            // Without a service track it describes the screen's current item. An empty result
            // falls back to the listening-to text with the app name.
            case R.id.share: {
                String text = "";
                if ( audioService != null && audioService.hasTrack() ) {
                    final String trackTitle = audioService.getTrackTitle();
                    if ( trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track)) ) {
                        text = getString( R.string.listening_to, trackTitle );
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.isRemote() ) {
                        if ( text.length() > 0 )
                            text = text + " ";
                        text = text + audioItem.url;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if ( text.length() == 0 )
                    text = getString(R.string.listening_to, AppNames.getAppName(this, themeRes));
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity( shareIntent );
                handled = true;
                break;
            }
            case R.id.refresh:
                // savePlaybackState() stores the scroll row before expandPlaylist() replaces the
                // list, so refreshPlaylistView() can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Each item's id is the track index and its group is the action, and onContextItemSelected()
     * reads both back. The ringtone item needs a phone radio, as reported by hasTelephony(). An
     * index outside the list adds no items.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int track)
    {
        if ( playlist != null && playlist.isValidIndex(track) ) {
            final AudioItem audioItem = playlist.getItem(track);
            if ( audioItem != null ) {
                menu.setHeaderTitle( audioItem.title );
                menu.add( MENU_GROUP_TRACK_INFO, track, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            if ( ringtoneMenuEnabled && hasTelephony() )
                menu.add( MENU_GROUP_RINGTONE, track, 0, R.string.audio_context_menu_ringtone );
            if ( notificationMenuEnabled )
                menu.add( MENU_GROUP_NOTIFICATION, track, 0, R.string.audio_context_menu_notification_sound );
            if ( alarmMenuEnabled )
                menu.add( MENU_GROUP_ALARM, track, 0, R.string.audio_context_menu_alarm_sound );
            if ( shareMenuEnabled )
                menu.add( MENU_GROUP_SHARE, track, 0, R.string.audio_context_menu_share );
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track index. Each handled group returns true, and unknown groups
        // go to the superclass.
        int track = menuItem.getItemId();
        if ( track != -1 ) {
            switch ( menuItem.getGroupId() ) {
                case MENU_GROUP_TRACK_INFO:
                    if ( playlist != null ) {
                        final AudioItem item = playlist.getItem(track);
                        if ( item != null ) {
                            item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    if ( ringtoneMenuEnabled ) {
                        // Setting a sound first needs the system write-settings permission.
                        // Without it the request is stored in the pending fields and the user is
                        // asked to open the settings screen.
                        if ( canWriteSettings() ) {
                            setRingtoneWithPermission(REQUEST_SET_RINGTONE_SOUND, track);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE_SOUND, track);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if ( notificationMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, track);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, track);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if ( alarmMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, track);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, track);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if ( shareMenuEnabled ) {
                        Intent shareIntent = null;
                        if ( playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if ( audioItem != null ) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppNames.getAppName(this, themeRes));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if ( shareIntent != null )
                            startActivity( shareIntent );
                    }
                    break;
                case MENU_GROUP_CACHE_AND_PLAY:
                    if ( playlist != null ) {
                        final AudioItem audioItem = playlist.getItem(track);
                        if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() ) {
                            // The play intent is wrapped in a PendingIntent with a fresh request
                            // code, so the cache service can start playback after the download. A
                            // distinct code keeps it from matching other pending intents with the
                            // same action.
                            final int requestCode = IdGenerator.next();
                            final Playlist p = playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent( "com.bravenix.baby.shark.tigabelascorp.audio.action.PLAY",
                                    null, this, AudioService.class );
                            playIntent.putExtra( "com.bravenix.baby.shark.tigabelascorp.extra.TRACK_INDEX", track );
                            playIntent.putExtra( "com.bravenix.baby.shark.tigabelascorp.extra.PLAYER_TYPE", 0 );
                            if ( p != null )
                                playIntent.putExtra( "com.bravenix.baby.shark.tigabelascorp.extra.PLAYLIST_ID", p.id );
                            playIntent.putExtra( "com.bravenix.baby.shark.tigabelascorp.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio309079_PlaylistManager.getActionPrefix() );
                            if ( title != null && ! title.isEmpty() )
                                playIntent.putExtra( "com.bravenix.baby.shark.tigabelascorp.extra.TITLE", title );
                            // A second PendingIntent with its own code lets the receiver reload
                            // the playlist from its file.
                            final Intent loadIntent = Audio309079_PlaylistManager.createLoadIntent( this, "Audio309079_playlist.json" );
                            playIntent.putExtra( "com.bravenix.baby.shark.tigabelascorp.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
                            final PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                            if ( pendingIntent == null ) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With a bound cache service the download is requested directly.
                            // Otherwise the same request goes as an intent to AudioCacheService.
                            if ( cacheService != null )
                                cacheService.download( audioItem.url, false, true, pendingIntent );
                            else {
                                final Intent downloadIntent = new Intent( "com.bravenix.baby.shark.tigabelascorp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra( "com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", audioItem.url );
                                downloadIntent.putExtra( "com.bravenix.baby.shark.tigabelascorp.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "com.bravenix.baby.shark.tigabelascorp.extra.AUTOPLAY_INTENT", pendingIntent );
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_CACHE:
                    if ( playlist != null ) {
                        final AudioItem audioItem = playlist.getItem(track);
                        if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() ) {
                            if ( cacheService != null )
                                cacheService.queueDownload( audioItem.url );
                            else {
                                final Intent downloadIntent = new Intent( "com.bravenix.baby.shark.tigabelascorp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra( "com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", audioItem.url );
                                downloadIntent.putExtra( "com.bravenix.baby.shark.tigabelascorp.extra.AUTOPLAY", false );
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_CACHE:
                    if ( playlist != null && cacheService != null ) {
                        final AudioItem audioItem = playlist.getItem(track);
                        if ( audioItem != null )
                            cacheService.cancelDownload( audioItem.url );
                    }
                    break;
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_NOW:
                    playTrack(track);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only on the track the service is currently playing from
                    // this list.
                    if ( audioService != null && playlist != null
                            && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(track) ) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                    }
                    break;
                case MENU_GROUP_STOP:
                    if ( audioService != null && playlist != null
                            && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(track) ) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                    }
                    break;
                // Restart rewinds the playing track to 0 and, with a cache service, resets its
                // stored progress. For any other track only the stored progress is reset. Rows are
                // redrawn only when something changed.
                case MENU_GROUP_RESTART:
                    if ( audioService != null && playlist != null ) {
                        boolean changed = false;
                        if ( playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(track) ) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if ( cacheService != null )
                                cacheService.updateProgress( playlist.urlAt(track), 0 );
                            changed = true;
                        }
                        else if ( cacheService != null ) {
                            cacheService.updateProgress( playlist.urlAt(track), 0 );
                            changed = true;
                        }
                        if ( changed ) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_CACHE:
                    if ( playlist != null ) {
                        final AudioItem audioItem = playlist.getItem(track);
                        if ( audioItem != null ) {
                            if ( cacheService != null )
                                cacheService.deleteCache( audioItem.url );
                            else {
                                final Intent deleteIntent = new Intent( "com.bravenix.baby.shark.tigabelascorp.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class );
                                deleteIntent.putExtra( "com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", audioItem.url );
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }


    @Override
    public void onTrackSelected(int track) {
        // Negative indexes are ignored.
        if ( track >= 0 ) {
            playTrack(track);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll row and playlist state are saved each time the screen leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Coming back from a stop, an expandable list is refreshed from the manager's last status.
        // EXPANDED expands again, SAVED reloads with a one-day max age, and any other status does
        // nothing.
        if ( playlistExpandable ) {
            AdHelper.refresh();
            final PlaylistStatus playlistStatus = Audio309079_PlaylistManager.readStatus(this);
            if ( playlistStatus == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else if ( playlistStatus == PlaylistStatus.SAVED )
                // Reload with a max age of one day.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }


    /**
     * Binds the audio service unless it is bound or binding, always binds the cache service,
     * registers the three local receivers that are not yet registered, and refreshes the controls.
     * onStop() undoes each of these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while one is still in progress. onStop() clears
        // both flags.
        if ( ! serviceBound && ! serviceBinding ) {
            serviceBinding = true;
            final Intent intent = new Intent(
                    "com.bravenix.baby.shark.tigabelascorp.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra( "com.bravenix.baby.shark.tigabelascorp.extra.PLAYER_TYPE", 0 );
            bindService( intent, playServiceConnection, Context.BIND_AUTO_CREATE );
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );

        if ( audioServiceReceiver == null ) {
            final IntentFilter filter = new IntentFilter( "com.bravenix.baby.shark.tigabelascorp.broadcast.STATE_CHANGED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if ( ringtoneReceiver == null ) {
            final IntentFilter filter = new IntentFilter( "com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if ( playlistReceiver == null ) {
            final IntentFilter filter = new IntentFilter( "com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.bravenix.baby.shark.tigabelascorp.Audio309079.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshControls();
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if ( playlistExpandable && ! Audio309079_PlaylistManager.isSavingOrExpanding(this) )
            savePlaylist();
        // Cancelling the sync here ends its loop before the cache service is unbound below.
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if ( serviceBound || serviceBinding ) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;
        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped, so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }


    @Override
    protected void onDestroy()
    {
        // Cancels a running info fetch and stops the blink timer, so neither acts on the destroyed
        // activity.
        if ( loadTask != null ) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }


    @Override
    protected void onUserLeaveHint()
    {
    }

    //******************************************************************************

    //******************************************************************************
    // Audio Service Code

    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private PlaybackType playbackType = PlaybackType.STREAM;

    //******************************************************************************

    //******************************************************************************
    // Audio Cache Service Code

    private boolean cacheBound = false;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheConnection;
    private CacheSyncTask cacheSyncTask;


    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect, the service is pointed at the shared cache file, and this screen's own
            // cache file is merged into it.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio309079_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };


    private boolean cacheFileExists(String fileName)
    {
        // False without a cache service or with a null or empty name. Otherwise it checks whether
        // a file exists at the service's path for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }


    //******************************************************************************
    // Set Ringtone Code

    private static final int REQUEST_SET_RINGTONE_SOUND = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Both hold -1 when nothing is pending. pendingRequestCode holds a REQUEST_SET_* code.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;

    // Enable or disable parts of the context menu.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    // Enable or disable the Share toolbar button.
    private boolean shareInActionBar = true;

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite() exists from API 23; earlier versions have no runtime
        // write-settings permission, so true is returned.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsPermission(int requestCode, final int track)
    {
        // Stores the request before asking for confirmation. OK opens the system write-settings
        // screen for this package, whose result arrives in onActivityResult() as
        // REQUEST_WRITE_SETTINGS. Cancel or back clears the stored request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;

        showConfirmDialog( getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bravenix.baby.shark.tigabelascorp"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setRingtoneWithPermission(int requestCode, final int track)
    {
        // WRITE_EXTERNAL_STORAGE is needed as well. If it is missing, a rationale is shown when
        // the system asks for one, and the permission is requested with the REQUEST_SET_* code.
        // onRequestPermissionsResult() then knows which sound to set. If it is granted, the sound
        // is set at once.
        pendingRequestCode = requestCode;   // Save it in case we end up asking for permission
        pendingTrackIndex = track;
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ))
            {
                showConfirmDialog( getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Audio309079.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode );
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode );
        }
        else {
            switch ( requestCode ) {
                case REQUEST_SET_RINGTONE_SOUND:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setAsSound(int track, int ringtoneType)
    {
        // Requires mounted external storage, a playlist with an item at that index, a track that
        // is not a live stream and, for ringtones, telephony. Each failure shows its own toast.
        final String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            AudioItem audioItem = null;
            if ( playlist != null ) {
                if ( playlist.isValidIndex(track) )
                    audioItem = playlist.getItem(track);
                if ( audioItem != null ) {
                    if ( audioItem.type.isLiveStream() ) {
                        Toast.makeText( this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG ).show();
                    }
                    else if ( ! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                    else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // ringtone type.
                        final Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.AUDIO_ITEM", audioItem );
                        intent.putExtra( "com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService(intent);
                    }
                }
                else
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
            else
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else {
            Toast.makeText( this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG ).show();
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType)
    {
        String type;
        // Only the three RingtoneManager types used here are mapped. Any other value throws
        // IllegalArgumentException.
        switch ( ringtoneType ) {
            case RingtoneManager.TYPE_ALARM:
                type = getString( R.string.alarm_sound );
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString( R.string.notification_sound );
                break;
            case RingtoneManager.TYPE_RINGTONE:
                type = getString( R.string.ringtone );
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        // pendingTrackIndex carries the track index saved by setRingtoneWithPermission(). An
        // empty grantResults array, as from an interrupted request, counts as denied.
        switch ( requestCode ) {
            case REQUEST_SET_RINGTONE_SOUND:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, whether granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    //******************************************************************************
}
