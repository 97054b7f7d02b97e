/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, sending it
 * start intents. The playlist is either built directly from resource arrays or obtained from
 * Audio185475_PlaylistManager, which loads, expands and saves it and answers with local
 * broadcasts. onStart binds the audio and cache services and registers the receivers; onStop saves
 * an expandable playlist, unbinds both services and unregisters the receivers. Playback state,
 * position and title changes come back as broadcasts that update the seek bar, the play/pause
 * buttons and the list. Shuffle and repeat modes are stored in a named preferences file and
 * applied both to this screen's playlist and to the service's playlist.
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
import android.graphics.Color;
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

public class Audio185475 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Keys for values saved in onSaveInstanceState and read back in onCreate. SHUFFLE_MODE and
     * REPEAT_MODE are different: they are keys in the shared preferences file used by
     * getShuffleMode and getRepeatMode, so those modes outlive the screen.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String REFRESH_ACTION = "NeedRefreshAction";
    private static final String TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLL = "TrackInfoScrollY";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Request codes passed to ActivityCompat.requestPermissions. onRequestPermissionsResult maps
     * each code to a RingtoneManager type, and requestStorageAndSetSound uses the same mapping
     * when the permission is already held.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and resumes
     * the pending sound request if access was granted.
     */
    private static final int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog. Showing DIALOG_GETTING_TRACK_INFO starts
     * the metadata fetch from onPrepareDialog. DIALOG_TRACK_INFO is filled there from the
     * trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ActivityFeatures parentChecker = new AndromoActivity.ActivityFeatures();

    /**
     * The text last put in the track title. It is saved across rotation and compared with the
     * no-track string to decide whether a service title may overwrite it.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 until onCreate resolves the theme through AppNames; the resolved value is used to look up
     * the app name for share text.
     */
    int themeRes = -1;
    /**
     * Menu request code and track index of a sound request that waits on the settings screen, a
     * rationale dialog or a permission prompt. -1 means nothing is pending; onActivityResult
     * resumes only when both are set, and every refusal path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every start.
     */
    private PlaybackType playerType = PlaybackType.STREAM;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Reused by showToast so each new message replaces the shown one instead of queueing another
     * toast.
     */
    private Toast toast = null;

    /**
     * Tints for active controls and for inactive indicators; applyThemeColors replaces both once
     * theme or palette colors are known.
     */
    private int selectedColor = 0xDFFFFFFF;
    private int unselectedColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true only in the connection callback, while serviceBindPending marks a
     * bindService call made but not yet answered. Together they stop onStart from binding twice
     * and let onStop unbind in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean cacheServiceBound;

    /**
     * Switches for the track context menu entries. They control both which items the menu offers
     * and whether a selection is acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Root view of the info dialog, inflated once in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset; it is null until that dialog is first created.
     */
    private View trackInfoView;
    private boolean shareButtonEnabled = true;

    /**
     * Set when a new playlist should start from its first track once the service is usable.
     * onServiceConnected or refreshList acts on it and then clears it; onCreate also resets it.
     */
    private boolean refreshPending;

    /**
     * Its adapter is a PlaylistAdapter, which playTrackAt and onServiceConnected rely on when they
     * cast it.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Flipped by the blinker on each tick so the elapsed time flashes while paused.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so background callbacks
     * post their UI work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Index taken from the launching intent's AutoPlayTrack extra, -1 when absent. It is used
     * once, either when the service connects or in refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True from a configuration-change retain until the next onPause.
     */
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * needRefresh keeps the refresh item in the options menu and is true for playlists that can be
     * expanded from resources. playlistExpandable marks a playlist that goes through the playlist
     * manager instead of being built here.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;

    /**
     * Kept so its action view can be expanded and collapsed as the refresh animation. It is null
     * before the menu is created and when the menu drops the item.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;

    /**
     * The running track-info load. It is cancelled when the loading dialog is cancelled or the
     * activity is destroyed, and cleared when a result or an error arrives.
     */
    BaseLoadTask infoTask;
    /**
     * A live stream whose URL equals this value skips the metadata fetch and shows empty info. The
     * value is kept across rotation through the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Receivers registered through this manager only get broadcasts sent within this app's
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * trackInfoItem is the track whose info is being fetched. It is non-null only while a fetch is
     * pending and is saved so a rotation restarts the fetch. The string fields hold the text the
     * info dialog shows.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState reads it from the view and
     * onPrepareDialog applies it in a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is up; its OK button and cancel both clear it.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on screen. After onServiceConnected or syncServicePlaylist it can be the very
     * object the service plays from, so index changes here also reach the service.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    /**
     * cacheTask is cancelled in onStop; cacheConnection is cleared when the cache service
     * disconnects.
     */
    private Audio185475.CacheSyncTask cacheTask;
    private AudioCacheApi cacheConnection;
    private AudioCacheService audioCacheService;
    /**
     * Flashes the elapsed time while paused: each tick shows or hides the view according to
     * timeVisible and then flips the flag. stopBlinking stops it and forces the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = ! timeVisible;
            }
        }
    });
    /**
     * Connection to the playback service. On connect it takes the service instance from the
     * binder, redraws the player bar and reconciles the service's playlist with this screen's
     * before any pending start is run.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // If serviceRef yields no service, the null checks below skip the playlist work, and
            // only the indicators are refreshed.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            // Reconnecting to a service that is already paused on this playlist restarts the
            // flashing time, so the paused look returns after a rotation or return to the screen.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Playlist is queued and paused already.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // An empty service receives this playlist without starting. A service holding the same
            // content keeps its own list, and the screen and adapter switch to that object so both
            // share one current index. A service on different content is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null)
                        || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.sameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoplay index wins over a pending refresh. Both flags are cleared
                // after starting so refreshList does not start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // We have a new playlist.
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Run after reconciliation, so the indicators reflect the modes that are now current.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Connecting selects the shared cache file and merges this screen's own cache file
            // into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio185475_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Makes index the current track and asks the service to play it through a start intent that
     * carries the index. Nothing happens unless the adapter has an item at index and the service
     * reference exists.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            Intent intent;

            // The service gets this playlist before the intent is sent, so the TRACK_INDEX extra
            // is resolved against this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);

            intent = new Intent(audioService.getPlayAction(),
                    null, Audio185475.this, audioService.getClass());
            intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.TRACK_INDEX", index);
            startService(intent);

            // Force the track title view to be looked up again.
            trackTitleView = null;

            // With no connection yet, the same intent is used to bind, and onServiceConnected
            // redraws the player bar; when already bound it is redrawn at once.
            if (! serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Polls the service position once a second. It reschedules itself on the seek bar only while
     * the service reports playing, so the loop ends by itself after a pause or stop. A position of
     * -1 shows the time as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();
                if (position == -1) {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Return from the write-settings screen. When access was granted and a request is pending, it
     * continues to the storage-permission step with the saved code and index; without access the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_WRITE_SETTINGS:
                // Handle result of Allow access to device settings check.
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestStorageAndSetSound(pendingRequestCode,
                                pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Transport actions become service start intents; previous and
     * next go to the service only when it holds this playlist, and otherwise just move the
     * highlighted track in the list.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Play gives this playlist to the service and plays the list's current index, or
                // index 0 when there is no playlist. Without a service reference the click does
                // nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, Audio185475.this, audioService.getClass());
                    intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, Audio185475.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, Audio185475.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // With this playlist in the service, the rewind action goes to the service.
                // Otherwise only the list's current index moves back and the list redraws, with a
                // toast when there is no playlist.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getRewindAction(),
                            null, Audio185475.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Just mark the previous track as the current item
                    if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio185475.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getSkipAction(),
                            null, Audio185475.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Just mark the next track as the current item.
                    if (playlist != null) {
                        playlist.moveNext(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio185475.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Shuffle flips between the two modes; any mode other than SEQUENTIAL becomes
            // SEQUENTIAL, and a toast names the new mode.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each
            // new mode.
            case R.id.indicator_repeat:
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                Audio185475.this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                Audio185475.this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                Audio185475.this.getString(R.string.repeat_is_off));
                        break;
                }
                break;

            default:
                break;
        }
    }


    /**
     * Context items carry the track index as item id and the action as group id, matching
     * onCreateTrackContextMenu. Handled cases return true, cases that break end at the final
     * return true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Id -1 carries no track index, so the superclass handles the item.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 6:
                /* "Track info" */
                if (playlist != null) {
                    // Storing the item and showing the loading dialog starts the fetch, because
                    // onPrepareDialog reads trackInfoItem when that dialog is shown.
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 1:
                /* "Set as ringtone" */
                if (ringtoneMenuEnabled) {
                    // Setting a sound first needs permission to write system settings and then
                    // storage permission. With settings access already granted, it goes straight
                    // to the storage step; otherwise the user is asked to grant settings access
                    // first.
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(PERMISSIONS_REQUEST_RINGTONE, id);
                    } else {
                        requestWriteSettingsAndSet(PERMISSIONS_REQUEST_RINGTONE, id);
                    }
                    return true;
                }
                break;
            case 2:
                /* "Set as notification sound" */
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(PERMISSIONS_REQUEST_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsAndSet(PERMISSIONS_REQUEST_NOTIFICATION, id);
                    }
                    return true;
                }
                break;
            case 3:
                /* "Set as alarm sound" */
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(PERMISSIONS_REQUEST_ALARM, id);
                    } else {
                        requestWriteSettingsAndSet(PERMISSIONS_REQUEST_ALARM, id);
                    }
                    return true;
                }
                break;
            case 4:
                /* "Share track" */
                if (shareMenuEnabled) {
                    // The share text is the item's formatted label, or a listening line with the
                    // app name if that label is empty. A missing playlist or item shows a toast
                    // and starts no intent.
                    String info = "";
                    Intent sharingIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            info = formatTrackLabel(item);
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to,
                                        AppNames.getAppName(this, themeRes));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, info);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
                /* Play track */
            case 15:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and Stop act only when the service holds this playlist and the chosen track is
            // its current one; otherwise the case ends at the final return true without doing
            // anything.
            case 16:
                /* "Pause" */
                if ((audioService != null) && (playlist != null)
                        && playlist.sameAs(audioService.getPlaylist())
                        && playlist.isCurrent(id)) {
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio185475.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                /* "Stop" */
                if ((audioService != null) && (playlist != null)
                        && playlist.sameAs(audioService.getPlaylist())
                        && playlist.isCurrent(id)) {
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio185475.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Reset puts the chosen track's saved position back to zero. For the service's current
            // track it also seeks the service to 0; for others only the cache progress changes.
            // The list redraws only if something was updated.
            case 18:
                /* "Reset" */
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaying = playlist.sameAs(audioService.getPlaylist())
                            && playlist.isCurrent(id);
                    boolean updated = false;
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.urlAt(id), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.urlAt(id), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Download queues the file in the bound cache service, or sends a DOWNLOAD start
            // intent with autoplay off when unbound. Live streams and items that are not
            // downloadable are ignored.
            case 12:
                /* "Download" */
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if ((item != null) && item.isDownloadable()
                            && ! item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.url);
                        } else {
                            Intent intent = new Intent("com.bravenix.baby.shark.tigabelascorp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", item.url);
                            intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Stop and download wraps a play intent for this track in a PendingIntent that goes to
            // the cache service with the download. The play intent carries the track index, the
            // playlist id, the manager prefix, the title when present, and a pending load intent
            // for this playlist's JSON file.
            case 11:
                /* "Stop & download" */
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if ((item != null) && item.isDownloadable()
                            && ! item.type.isLiveStream()) {
                        // Cache this item, then play it once it is downloaded.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = item.title;
                        Intent audioIntent = new Intent(
                                "com.bravenix.baby.shark.tigabelascorp.audio.action.PLAY", null, Audio185475.this,
                                AudioService.class);
                        audioIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.TRACK_INDEX", id);
                        audioIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio185475_PlaylistManager.getPrefix());
                        if ((itemTitle != null) && ! itemTitle.isEmpty()) {
                            audioIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio185475_PlaylistManager.buildLoadIntent(this,
                                "Audio185475_playlist.json");
                        audioIntent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, audioIntent, 0);
                        // If no PendingIntent could be made, a toast reports it; either way the
                        // selection counts as handled.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.bravenix.baby.shark.tigabelascorp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", item.url);
                                intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUTOPLAY", true);
                                intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback as there is
            // for download and delete.
            case 13:
                /* "Cancel download" */
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                            return true;
                        }
                    }
                }
                break;
            // Remove from cache deletes through the bound service, or sends a DELETE start intent
            // when it is not bound.
            case 19:
                /* "Remove from cache" */
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.url);
                            return true;
                        } else {
                            Intent intent = new Intent("com.bravenix.baby.shark.tigabelascorp.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.FROM_URI", item.url);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }


    /**
     * Inflates and wires the controls, restores saved state, then gets a playlist one of two ways.
     * An expandable resource playlist goes through the playlist manager, which loads it and, if no
     * saved copy is found, expands it. A fixed one is built here from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio185475_activity_title);

        // With NO_ID as the inflated id, the inflated root keeps the id from its own layout
        // instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached; updatePlayPauseButtons reuses the same
        // fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used here and elsewhere without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme has not been resolved yet.
        if (themeRes == -1) {
            themeRes = AppNames.getThemeRes(this);
        }

        boolean restoringTrackInfo = false;
        Intent intent;

        // A non-null trackInfoItem after a rotation means a fetch was pending. In that case, and
        // while the info dialog was showing, loadPlaylist below gets a maximum age of 0 instead of
        // a day. The saved title goes back into the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACKINFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem =
                    savedInstanceState.getParcelable(GETTING_TRACKINFO);
            restoringTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLL, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(EXPANDABLE_PLAYLIST);
        }

        intent = getIntent();
        if (intent != null) {
            // The launching intent may name a track to start; the index is used when the service
            // connects or when refreshList runs.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        refreshPending = false;

        // When the manager is not already expanding, this screen chooses the route. When it is,
        // the screen waits for the manager's broadcast and only shows the refresh animation.
        if (! Audio185475_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.existsInResources(this,
                    R.array.Audio185475_track_types,
                    R.array.Audio185475_track_files);
            // Expandable lists keep the refresh item and are requested from the manager;
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back to PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefresh = true;
                // Accept a saved playlist up to one day old.
                loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // The fixed list is built from four parallel resource arrays. Its key is the same
                // one expandPlaylist uses and the asset-folder fallback in onPrepareDialog. Its
                // modes come from preferences, and its id is the class name.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio185475/playlist_660395_495624_185475";
                Playlist.Builder resourceBuilder =
                        builder.withResources(this, R.array.Audio185475_track_files,
                                R.array.Audio185475_track_titles,
                                R.array.Audio185475_track_descriptions,
                                R.array.Audio185475_track_types);
                resourceBuilder.expansion = Playlist.Expansion.AUTOMATIC;
                resourceBuilder.shuffle = getShuffleMode();
                resourceBuilder.repeat = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Only a fresh start works out the expandable flags here; after a rotation the saved
            // values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.existsInResources(this,
                        R.array.Audio185475_track_types,
                        R.array.Audio185475_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is still busy, the animation is requested; the menu usually does not
            // exist yet, so progressPending carries the request to onCreateOptionsMenu.
            if (Audio185475_PlaylistManager.isSavingOrExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Cancelling the loading dialog stops the fetch and forgets
     * it. The info dialog's content view is inflated once here and kept in trackInfoView for
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(Audio185475.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // removeDialog discards the cached dialog, so the next request builds a
                        // new one and runs onPrepareDialog again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio185475.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the toolbar or removed. The refresh item stays only for expandable
     * playlists and is kept so the animation can run. A request made before the menu existed is
     * applied now through progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Ads loaded in onCreate are loaded again into the same layout when the base activity calls
     * back.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Cancels a running metadata fetch and stops the blinker. Service unbinding already happened
     * in onStop; only the reference is dropped here.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Items handled here return true. The shuffle items leave success false, so the superclass
     * also sees them, and the repeat items count only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode mode;
        boolean success = false;

        switch (menuItem.getItemId()) {
            // Only shows a toast; no scrolling happens.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                success = true;
                break;

            // Refresh records scroll and playback state, then asks the manager to rebuild the
            // playlist from resources; PLAYLIST_EXPANDED delivers the new list.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;

            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode by = Playlist.RepeatMode.OFF;
                    setRepeatMode(by, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode by = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(by, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode by = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(by, null);
                    success = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio185475.this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;

            // Share prefers what the service plays: the listening line with its title, unless that
            // title is the no-track text, then the URL for remote items. Without a service track
            // it uses the list's current item, and with nothing at all the app name. Example:
            // title Song and a remote URL u give the listening line for Song, a space, then u.
            case R.id.share:
                String info = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0)
                            && (! title.equals(getString(R.string.no_track)))) {
                        info = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.isRemote()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += item.url;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    info = formatTrackLabel(playlist.getCurrentItem());
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to,
                            AppNames.getAppName(this, themeRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                success = true;
                break;

            default:
                break;
        }
        return success || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Scroll row and playback state are written on every pause, so refreshList can restore the row
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the sections from the
     * trackInfo fields. For the loading dialog it starts the fetch for trackInfoItem, choosing the
     * loader by kind of track.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView;
                View heading;
                View line;
                // Providing the dialog dynamically with custom info.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // The title section always shows, with a fallback text when the title is empty.
                if (textView != null) {
                    textView.setText((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional section shows its heading, divider and text only for a non-empty
                // value and hides all three otherwise; album, year, stream status and description
                // repeat this pattern.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // This section holds the status lines showTrackInfo builds for live streams; for
                // other tracks it is empty and hidden.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; before
                        // layout there is no content height to scroll.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Without a pending item there is nothing to fetch, so the loading dialog is removed
            // in a posted runnable rather than while it is still being prepared.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                // A live stream whose URL is recorded as bad shows empty info at once. Other
                // streams are loaded with MetadataLoadTask, and the returned HTML is parsed for
                // stream status.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        HtmlParser.Callback callback = new HtmlParser.Callback() {
                            @Override
                            public void htmlLoaded(final String html) {
                                // Parsing and showTrackInfo run in a runnable posted to handler,
                                // so they reach the main thread whichever thread delivers the
                                // callback.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            TrackInfo trackInfo = HtmlParser.extractShoutcastInfo(item.url,
                                                    html);
                                            showTrackInfo(item, trackInfo);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void loadError(final Exception exception) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            infoTask = null;
                                            trackInfoItem = null;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio185475.this,
                                                    exception.getLocalizedMessage(),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    // Non-stream tracks use the same callbacks but parse general track info.
                    // Assets are read from the app package through AssetInfoTask; anything else is
                    // fetched by URL with HtmlLoadTask.
                    HtmlParser.Callback callback = new HtmlParser.Callback() {
                        @Override
                        public void htmlLoaded(final String html) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        TrackInfo trackInfo = HtmlParser.extractTrackInfo(item.url,
                                                html);
                                        showTrackInfo(item, trackInfo);
                                    }
                                });
                            }
                        }

                        @Override
                        public void loadError(final Exception exception) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        infoTask = null;
                                        trackInfoItem = null;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio185475.this,
                                                exception.getLocalizedMessage(),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String path = item.url;
                            // Asset URLs are relative to the playlist folder when one is set. For
                            // example, folder "music" and url "a.mp3" open "music/a.mp3". A screen
                            // restored while its playlist still loads uses the folder of its key.
                            String folder = (playlist != null) ? playlist.folder
                                    : "Audio185475/playlist_660395_495624_185475";
                            // A null or empty folder leaves the URL unchanged.
                            if ((folder != null) && ! "".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio185475.this,
                                                getString(R.string.error_loading_track_info,
                                                            item.title),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlLoadTask htmlTask = new HtmlLoadTask(callback);
                        infoTask = htmlTask;
                        htmlTask.execute(item.url);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, the submenu item matching the stored shuffle and repeat mode is
     * checked, so the menu follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subItems = item.getSubMenu();
            if (subItems != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = subItems.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subItems = item.getSubMenu();
            if (subItems != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subItems.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant for one of the three sound codes sets the pending track as that sound type; a denial
     * does nothing. The pending request is cleared for every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and follows the manager's
     * status. EXPANDED runs the expansion again; SAVED reloads the saved file with the one-day
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio185475_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending info request, the dialog text and scroll, and the refresh and animation
     * flags; onCreate reads the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACKINFO,
                    trackInfoItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACKINFO, showingTrackInfo);
        // The scroll is read from the live view only while the dialog is shown; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACKINFO_SCROLL, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACKINFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACKINFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACKINFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACKINFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACKINFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS, progressPending);
        savedInstanceState.putBoolean(REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(EXPANDABLE_PLAYLIST, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service unless already bound or a bind is in flight, binds the cache
     * service, and registers each receiver whose field is null. onStop nulls those fields, so
     * every start registers them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter;
        Intent intent;

        playerType = PodcastPreferences.getPlayerType(this);

        // The pending flag is set before binding so a second start before the callback does not
        // bind again.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;

            intent = new Intent("com.bravenix.baby.shark.tigabelascorp.audio.action.START",
                    null, Audio185475.this, AudioService.class);
            intent.putExtra("com.bravenix.baby.shark.tigabelascorp.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);

        // Register broadcast receiver for Audio service, if not already.
        if (audioServiceReceiver == null) {
            filter =
                    new IntentFilter("com.bravenix.baby.shark.tigabelascorp.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.baby.shark.tigabelascorp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.baby.shark.tigabelascorp.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.baby.shark.tigabelascorp.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.baby.shark.tigabelascorp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver,
                    filter);
        }

        // Register broadcast receiver for SetRingtoneService, if not already.
        if (ringtoneReceiver == null) {
            filter =
                    new IntentFilter("com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver,
                    filter);
        }

        // Register the receiver for PlaylistManager, if not already.
        if (playlistManagerReceiver == null) {
            filter =
                    new IntentFilter("com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio185475.PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver,
                    filter);
        }
        // Redrawn now, before the bind completes; with no service yet the bar shows the idle
        // state.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, cancels the cache sync,
     * unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio185475_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // Unbound without a check, matching the unconditional bind in onStart.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached seek bar and title view are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Palette colors from the toolbar image: a dark color other than white fills the control bar,
     * and the vibrant color becomes the tint for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrant, int vibrant) {
        if (darkVibrant != Color.WHITE) {
            toolbarColor = darkVibrant;
            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrant);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Redraws the player bar from the service. Controls are live only when the service holds this
     * playlist; otherwise everything resets to the no-track state, blinking stops and the list
     * redraws.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enabled = ((audioService != null) && isPlayingThisPlaylist());
            if (enabled) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when the title view is not yet
                    // cached, no text is set, or the text is the no-track string, so an error or
                    // now-playing text set by a broadcast stays.
                    if (trackTitleView == null || null == statusText
                        || statusText.equals(getString(R.string.no_track)))  {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position == -1) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ?
                            TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Polling resumes after one second and stops itself once the service stops
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each redraw. Only user drags seek, and only while the
                // service holds this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime ("0:00");
                setTotalTime ("0:00");
                setTrackTitle (getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu items carry the track index as their item id and the action as their group id, as
     * onContextItemSelected expects. With no playlist or an invalid index, the menu is left empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (playlist == null || ! playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);

            // Track info is offered only when the item exists; otherwise a generic header is used.
            int menuId = 6;

            /* "Track info" */
            contextMenu.add(menuId, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices that report a phone radio.
        int menuId = 1;

        /* "Set as ringtone" */
        if (ringtoneMenuEnabled && hasTelephony()) {
            contextMenu.add(menuId, index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        menuId = 2;

        /* "Set as notification sound" */
        if (notificationMenuEnabled) {
            contextMenu.add(menuId, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        menuId = 3;

        /* "Set as alarm sound" */
        if (alarmMenuEnabled) {
            contextMenu.add(menuId, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        menuId = 4;

        /* "Share" */
        if (shareMenuEnabled) {
            contextMenu.add(menuId, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Analytics title is the screen's title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio185475_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the stored mode name, or OFF when none is stored. The fallback to the playlist or
     * service mode is reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        SharedPreferences prefs = getPrefs();
        mode = (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and to this playlist, updates the icon, and stores the name;
     * commit writes it before returning. A toast follows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
        if (editor != null ) {
            editor.putString(REPEAT_MODE, repeatMode.name());
            editor.commit();
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon. OFF is
     * tinted with the dimmed color and the other two with the selected color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = unselectedColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = selectedColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtil.getThemeColor(this, R.attr.colorPrimary));
                    color = selectedColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. It refuses live streams,
     * and refuses ringtones on devices without telephony. Otherwise SetRingtoneService gets the
     * item, the playlist folder and the sound type, and reports back by broadcast.
     */
    private void setSoundFromItem(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range index gives null and ends in the could-not-get-item toast.
        AudioItem item = (playlist.isValidIndex(index))?
                        playlist.getItem(index) : null;
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
            } else if (! hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to this playlist, shuffling it when switched on, then to the service's
     * playlist. The service's list is shuffled separately only if isSameOrder says it does not
     * match this one, so a shared or already aligned list is not reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

        }
        Playlist servicePlaylist = (audioService != null) ?
                                        audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || ! servicePlaylist.isSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor =
                (prefs != null) ? prefs.edit() : null;
        if (editor != null) {
            editor.putString(SHUFFLE_MODE, shuffleMode.name());
            editor.commit();
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = getPrefs();
        mode = (prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString(
                        SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current icon in the selected color; SEQUENTIAL resets the icon and tints
     * it with the dimmed color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = selectedColor;
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    color = unselectedColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Records the pending request, then asks before opening the system write-settings page for
     * this package. Declining or cancelling drops the request; coming back from the page resumes
     * in onActivityResult.
     */
    private void requestWriteSettingsAndSet(int permissionsRequestId, final int index) {
        pendingRequestCode = permissionsRequestId;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                // This action opens the per-app write-settings page; the package
                                // URI chooses this app's entry.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.bravenix.baby.shark.tigabelascorp"));
                                startActivityForResult(intent, ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);
                            }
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
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. When it is already granted, the sound is set at once and the
     * pending request cleared. Otherwise a rationale dialog comes first if the system suggests
     * one, and the answer arrives in onRequestPermissionsResult under the same code.
     */
    private void requestStorageAndSetSound(int permissionsRequestId, final int index) {
        pendingRequestCode = permissionsRequestId;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(Audio185475.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio185475.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRequestCode equals permissionsRequestId, set at
                                        // the top, unless another request has replaced it since.
                                        ActivityCompat.requestPermissions(Audio185475.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(Audio185475.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionsRequestId);
        } else {
            switch (permissionsRequestId) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION:
                    setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM:
                    setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before Android M no runtime grant exists for this, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device counts as having telephony when its phone type is not NONE, or when no telephony
     * service is returned at all.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Writes the first fully visible row, or 0 if none, to this activity's private preferences,
     * plus the playlist state name and current index when a playlist exists. refreshList reads
     * listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example on an empty list.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) {
            firstVisible = 0;
        }
        prefs = getPreferences(MODE_PRIVATE);
        editor = (prefs != null) ? prefs.edit() : null;
        if (editor != null) {
            editor.putInt("listIndex", firstVisible);
            if (playlist != null) {
                editor.putString("playerState", playlist.state.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /**
     * A named file, so every screen opening the same name sees the same shuffle and repeat modes,
     * unlike the activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bravenix.baby.shark.tigabelascorp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * The view is looked up until found and cached afterwards.
     */
    private void setCurrentTime(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }

    }

    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved with the
     * instance state and compared in updatePlayerUi.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds the share label. With a title it is the title, then whichever of artist, album and
     * year are present in parentheses, then the URL for remote items. Without a title it is the
     * URL alone. The result is wrapped in the listening string. Example: title T, artist A, year
     * Y, no album, remote URL u give T (A, Y) u.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if ((item != null) && (item.title != null)
                && (item.title.length() > 0)) {
            String theArtist = item.artist;
            String theAlbum = item.album;
            String theYear = item.year;
            boolean haveArtist = ((theArtist != null)
                    && (theArtist.length() > 0));
            boolean haveAlbum = ((theAlbum != null)
                    && (theAlbum.length() > 0));
            boolean haveYear = ((theYear != null)
                    && (theYear.length() > 0));
            if (haveArtist || haveAlbum || haveYear) {
                label = item.title + " (";
                if (haveArtist) {
                    label += theArtist;
                    if (haveAlbum) {
                        label += ", " + theAlbum;
                    }
                    if (haveYear) {
                        label += ", " + theYear;
                    }
                } else {
                    if (haveAlbum) {
                        label += theAlbum;
                        if (haveYear) {
                            label += ", " + theYear;
                        }
                    } else if (haveYear) {
                        label += theYear;
                    }
                }
                label += ")";
            } else {
                label = item.title;
            }
            // The URL is appended only for remote items.
            if (item.isRemote()) {
                if (label.length() > 0) {
                    label += " ";
                }
                label += item.url;
            }
        } else if ((item != null) && (item.url != null)
                && (item.url.length() > 0)) {
            label = item.url;
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Stops the blinker and forces the time visible, since a tick may have left it hidden. Before
     * the time view has been looked up, nothing happens.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the service's path for
     * it exists on disk.
     */
    private boolean hasCachedFile(String filename) {
        return (audioCacheService != null) && (filename != null)
                && (filename.length() > 0)
                && new File(audioCacheService.getPath(filename)).exists();
    }

    /**
     * Walks the playlist off the main thread and brings cache records in line with the device:
     * downloaded flags against file presence and Wi-Fi, queued items against connectivity, and
     * playing statuses against what the service plays. It returns whether any record changed. The
     * owner field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio185475 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = owner.playlist;
            boolean dataRescanned = false;
            if ((currentPlaylist != null) && (owner.audioCacheService != null)) {
                // Network state is read once, so every item in a pass is judged against the same
                // state.
                boolean wifiConnected = NetworkState.isWifiConnected();
                boolean online = NetworkState.isOnline();
                if (owner.audioService != null) {
                    boolean servicePlayingThisPlaylist = owner.playlist.
                            sameAs(owner.audioService.getPlaylist());
                    AudioItem serviceItem = (servicePlayingThisPlaylist) ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && ! isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean servicePlayingItem = item.isSameTrack(serviceItem);
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A record flagged downloaded loses the flag unless Wi-Fi is
                                // connected and the file exists. A record with DOWNLOADED status
                                // but no flag gets the flag in that case, and NONE status
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (! (wifiConnected && owner.hasCachedFile(cacheItem.filename))) {
                                        // Maybe the network state has changed!
                                        owner.audioCacheService.setDownloaded(url, false);
                                        dataRescanned = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (wifiConnected && owner.hasCachedFile(cacheItem.filename)) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    dataRescanned = true;
                                }
                                CacheItem.Status itemStatus = cacheItem.status;
                                // Queued items are queued again only while online, and only if
                                // downloadable and not live.
                                if ((online) && (itemStatus == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((itemStatus == CacheItem.Status.PLAYING)
                                        || (itemStatus == CacheItem.Status.STREAMING)) {
                                    // A PLAYING or STREAMING status on a track the service is not
                                    // currently playing from this list becomes STOPPED.
                                    if (! servicePlayingThisPlaylist || ! servicePlayingItem) {
                                        owner.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        dataRescanned = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service; in any other state its record is left as is.
                            if (servicePlayingThisPlaylist && servicePlayingItem) {
                                CacheItem.Status theStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        theStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        theStatus = CacheItem.Status.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    theStatus = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }
                                owner.audioCacheService.setStatus(url, theStatus);
                                dataRescanned = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded checks run; playback statuses are not
                    // touched.
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && ! isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (wifiConnected && owner.hasCachedFile(cacheItem.filename)) {
                                        continue;
                                    }
                                    // Maybe the network state changed!
                                    owner.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && owner.hasCachedFile(cacheItem.filename)) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                dataRescanned = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(dataRescanned);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when the task was not cancelled and some record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean refreshNeeded = (Boolean) result;
            if (! isCancelled() && refreshNeeded) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Creates the adapter on first use or hands it the current playlist, restores the saved scroll
     * row, then handles a pending autoplay or refresh. Playback starts only when the service is
     * stopped, or paused on other content, so a playing service is never interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio185475));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        boolean isSameContent = false;
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        // The autoplay index is used up here whether or not playback started.
        if (autoPlayTrack >= 0) {
            isSameContent = playlist.sameAs(audioService.getPlaylist());
            // Playback starts only if the service is stopped, or is paused on a list with different
            // content. A paused service on the same list keeps its position.
            if (audioService.isStopped() || (audioService.isPaused() && ! isSameContent)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (refreshPending) {
            // Example: a service paused on a list with other content starts track 0 of the new
            // list; paused on the same content, it keeps its position and nothing starts.
            isSameContent = playlist.sameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! isSameContent)) {
                // We have a new list of audio files.
                playTrackAt(0);
            }
        } else {
            return;
        }
        refreshPending = false;
    }

    /**
     * Asks the manager to load the saved playlist file within the given age limit; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent =
                new Intent("com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager.action.LOAD",
                        null, this, Audio185475_PlaylistManager.class);
        intent.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILENAME", "Audio185475_playlist.json");
        intent.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Gives the manager a playlist built only from this screen's key, expansion mode, modes and
     * id, plus the four resource arrays, and asks it to expand them and save the result to the
     * same JSON file. The refresh animation runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio185475_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio185475/playlist_660395_495624_185475";
        builder.expansion = Playlist.Expansion.AUTOMATIC;
        builder.shuffle = getShuffleMode();
        builder.repeat = getRepeatMode();
        builder.id = getClass().getName();

        // The playlist goes through the manager's static setter, not the intent, and is set before
        // the service is started.
        Audio185475_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio185475_track_files);
        intent.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio185475_track_titles);
        intent.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio185475_track_descriptions);
        intent.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio185475_track_types);
        intent.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILENAME", "Audio185475_playlist.json");
        intent.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through the same static setter and asks it to
     * write the JSON file; PLAYLIST_SAVED needs no handling.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager.action.SAVE",
                        null, this, Audio185475_PlaylistManager.class);
        intent.putExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.FILENAME", "Audio185475_playlist.json");
        Audio185475_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /* Carries the service's current track and state over to a newly loaded playlist. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service list, the new list is simply handed over. If the service's list matches
        // the old playlist, the new one takes the service state and is handed over. If it matches
        // neither the old list nor the new content, nothing changes.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service index is used when it still points at the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by URL; if not found, the new list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || ! AudioItem.areSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the screen shows the same
                // state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True when the service holds a playlist with the same content as this screen's; the play
     * state is not checked.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Forgets the finished track-info request, as showTrackInfo does.
     */
    static void dismissLoadingState(Audio185475 screen) {
        // Clearing trackInfoItem also keeps the finished request out of the saved instance state.
        screen.infoTask = null;
        screen.trackInfoItem = null;
    }

    /**
     * New track info opens scrolled to the top.
     */
    static void resetTrackInfoScroll(Audio185475 screen) {
        // onPrepareDialog scrolls to this value after layout.
        screen.trackInfoScrollY = 0;
    }

    /**
     * Scrolls an info dialog view that already exists back to the top.
     */
    static void scrollTrackInfoToTop(Audio185475 screen) {
        if (screen.trackInfoView != null) {
            // The info layout must contain R.id.scrollview, since the lookup is used without a
            // null check.
            screen.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /**
     * Any non-null track URL other than the one stored in lastBadHtml counts as new.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && ! url.equals(lastBadHtml);
    }

    /**
     * Clears the pending request, then on the main thread removes the loading dialog, fills the
     * dialog fields and shows the info dialog. With metadata, non-empty details are added under
     * the title after a blank line, and the status section lists online state, listeners, peak,
     * maximum and bitrate. TrackInfo.empty(), compared by identity, gives only the title.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String statusLine = "";
                    if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
                        // The platform line separator keeps the blank line and status lines on
                        // separate rows.
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getDetails().length() > 0) ?
                                (item.title + separator + separator + trackInfo.getDetails()) :
                                item.title;
                        statusLine = getString(trackInfo.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are always cleared; the description always comes from
                    // the item.
                    trackInfoShoutcast = statusLine;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * One Toast is reused, so quick indicator toggles replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if ((message != null) && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the accent comes from the toolbar theme's default color, if that theme resolves;
     * otherwise the given color is used.
     */
    private void applyThemeColors(int accentColor) {
        int theme;
        if (accentColor == -1) {
            theme = ThemeUtil.resolveThemeRes(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtil.getDefaultColor(ThemeUtil.themeFor(this, theme));
                selectedColor = accentColor;
            }
        } else {
            selectedColor = accentColor;
        }
        // The unselected tint starts equal to the selected one and becomes a dimmed form of it
        // when a toolbar theme resolves. Transport buttons, title and times get selectedColor; the
        // two indicators get unselectedColor.
        unselectedColor = selectedColor;
        theme = ThemeUtil.resolveThemeRes(this, R.attr.toolbar_theme);
        if (theme != 0) {
            unselectedColor = ThemeUtil.getDimmedColor(ThemeUtil.themeFor(this, theme), selectedColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the view declared for it in the menu.
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // progressPending is true only when the request could not be applied because the refresh
        // item does not exist yet. onCreateOptionsMenu checks the flag and starts the animation
        // once the item is found. The flag is also saved in the instance state, so a refresh that
        // spans a rotation resumes its animation.
        progressPending = (refreshMenuItem == null);
    }

    /**
     * Also clears progressPending, so a menu created later does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces this screen's, takes the
     * stored modes, is synced to the service and shown. Not loaded starts an expansion; an
     * expansion error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Note: there is a playlist, and no expansion is needed.
                boolean playlistMatches = ((audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().sameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio185475_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // playlistMatches was computed before the list was replaced, so it is true
                    // when the service had no list or had the old one; then the service gets the
                    // new list.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // Same paused blinking as in onServiceConnected.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved copy could be used, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Computed before replacing the list, as in the loaded branch.
                boolean playlistMatches = ((audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().sameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio185475_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the animation even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do here
            } else if ("com.bravenix.baby.shark.tigabelascorp.Audio185475.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name is parsed with valueOf; only an expansion error has a visible
                // effect.
                String statusName = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts from the service: state, position, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist.
            if (! isPlayingThisPlaylist()) {
                return;
            }
            // A state change updates title, buttons, blinking and seek bar, then redraws the list
            // for every state.
            if ("com.bravenix.baby.shark.tigabelascorp.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up again here because onStop may have dropped it; a
                    // non-empty title other than the no-track text is blanked.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts flashing the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bravenix.baby.shark.tigabelascorp.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time follow the position extra, 0 when missing; nothing moves
                // before the seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bravenix.baby.shark.tigabelascorp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.bravenix.baby.shark.tigabelascorp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track string. A non-empty one is blanked while the
                // service is stopped and the title is not the no-track text.
                String title = intent.getStringExtra("com.bravenix.baby.shark.tigabelascorp.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped)
                            && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.bravenix.baby.shark.tigabelascorp.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            } else if ("com.bravenix.baby.shark.tigabelascorp.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.bravenix.baby.shark.tigabelascorp.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; neither leads to any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here.
            } else if ("com.bravenix.baby.shark.tigabelascorp.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
