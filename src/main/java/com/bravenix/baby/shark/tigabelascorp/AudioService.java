package com.bravenix.baby.shark.tigabelascorp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over with setPlaylist, one MediaPlayer per track (asset tracks
 * through their file descriptor, remote ones by URL). Commands arrive as intents: START only
 * binds; PLAY (TRACK_INDEX), PAUSE, STOP, SKIP and REWIND. The state goes out as local
 * broadcasts and in a playback notification. SoundboardService changes the actions and hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum FocusState { NoFocus, Focused }

    private static final String PREFIX = "com.bravenix.baby.shark.tigabelascorp.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1854;

    /** The running service, for the playlist managers' calls. */
    private static AudioService running;

    /** Where the next prepared track starts, in milliseconds; used once. */
    public int startPosition;
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    PlaybackControl player;
    FocusListener focusChangeListener;

    private Playlist playlist;
    private AudioItem currentItem;
    /** Resume a paused track when audio focus comes back. */
    private boolean playWhenReady;
    private AudioFocusRequest focusRequest;
    /** A PLAY waiting for its playlist to be loaded. */
    private Intent deferredPlay;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if ((player != null) && (playbackState == PlaybackState.Playing)) {
                onPlayerProgress(currentItem.url, getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Asks AudioManager for focus and follows its changes: a loss pauses; focus coming back
     * resumes a track that a passing loss paused.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int focusGain) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (playWhenReady && (playbackState == PlaybackState.Paused)) {
                    resume();
                }
            } else {
                focusState = FocusState.NoFocus;
                pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcaster = LocalBroadcastManager.getInstance(this);
        focusChangeListener = new FocusListener((AudioManager) getSystemService(AUDIO_SERVICE));
        running = this;
    }

    @Override
    public void onDestroy() {
        stop();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /**
     * Plays TRACK_INDEX (or the current track) of the playlist. The track already loaded keeps
     * playing, or resumes when paused. A PLAY naming a playlist the service does not hold loads
     * it first (see setLoadedPlaylist).
     */
    void play(Intent intent) {
        if (playsDeferred(intent) || (playlist == null) || (playlist.size() == 0)) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        playlist.setCurrentIndex(index);
        if ((player != null) && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startTrack();
    }

    /** Plays a URL (the intent's data, titled by its TITLE extra) as a one-track list. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.items.add(new AudioItem(url, intent.getStringExtra(EXTRA_TITLE), "", AudioItem.Type.URL));
            playlist = builder.build();
            startTrack();
        }
    }

    /** Pauses a playing track; unless keepPaused, it resumes when audio focus comes back. */
    void pause(boolean keepPaused) {
        if ((player != null) && (playbackState == PlaybackState.Playing)) {
            playWhenReady = !keepPaused;
            player.mediaPlayer.pause();
            handler.removeCallbacks(progressTicker);
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void stop() {
        releasePlayer();
        currentItem = null;
        playWhenReady = false;
        setPlaybackState(PlaybackState.Stopped);
        releaseAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
        stopSelf();
    }

    void skip() {
        changeTrack((playlist != null) && playlist.moveNext(Playlist.Trigger.MANUAL));
    }

    void rewind() {
        changeTrack((playlist != null) && playlist.movePrevious());
    }

    /** After next or previous: a stopped service only shows the new current track. */
    private void changeTrack(boolean moved) {
        if (moved) {
            onPlaybackSkipped();
            if (playbackState == PlaybackState.Stopped) {
                setPlaybackState(PlaybackState.Stopped);
            } else {
                startTrack();
            }
        }
    }

    private void resume() {
        setPlaybackState(PlaybackState.Playing);
        startPlaybackIfNeeded();
        onPlaybackResumed();
    }

    /** Loads the playlist's current track into a new MediaPlayer, which prepares it. */
    private void startTrack() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        MediaPlayer mediaPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        player = new PlaybackControl(mediaPlayer, !currentItem.type.isLiveStream());
        setPlaybackState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(newBroadcast(TRACK_CHANGED)
                .putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        sendNowPlayingText(getTrackTitle());
        updateNotification(getTrackTitle());
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ?
                        currentItem.url : folder + "/" + currentItem.url);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                mediaPlayer.setDataSource(currentItem.url);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressTicker);
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if ((startPosition > 0) && player.supports(PlaybackControl.Action.SEEK_TO)) {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlaybackIfNeeded();
    }

    /** Starts the prepared player when the state says Playing and it is not playing yet. */
    void startPlaybackIfNeeded() {
        if ((player != null) && (playbackState == PlaybackState.Playing) && !player.mediaPlayer.isPlaying()) {
            requestAudioFocus();
            player.mediaPlayer.start();
            handler.removeCallbacks(progressTicker);
            handler.post(progressTicker);
        }
    }

    /** At the end of a track the playlist's repeat and shuffle modes choose the next one. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if ((playlist != null) && playlist.moveNext(Playlist.Trigger.TRACK_END)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String url = (currentItem != null) ? currentItem.url : null;
        stop();
        onPlayerError(url);
        return true;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.state = state;
        }
        broadcaster.sendBroadcast(newBroadcast(STATE_CHANGED)
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", getPlayerType()));
    }

    /** Shows the text in the playback notification, which keeps the service in the foreground. */
    void updateNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        // A screen's playlist id is its class name: the notification opens that screen.
        if ((playlist != null) && (playlist.id != null)) {
            Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private Intent newBroadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void sendNowPlayingText(String text) {
        broadcaster.sendBroadcast(newBroadcast(NOW_PLAYING_TEXT_CHANGED)
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    /** The player type sent with STATE_CHANGED as PLAYER_TYPE: 0 for this service. */
    int getPlayerType() {
        return 0;
    }

    /** The audio focus gain to request. */
    int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Built once, so focus is abandoned with the request that gained it. */
    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(getFocusType())
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        if ((focusState != FocusState.Focused) && (focusChangeListener != null)
                && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? focusChangeListener.requestFocus(getAudioFocusRequest())
                        : focusChangeListener.requestFocus(getFocusType()))) {
            focusState = FocusState.Focused;
        }
    }

    void releaseAudioFocus() {
        if ((focusState == FocusState.Focused) && (focusChangeListener != null)
                && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? focusChangeListener.abandonFocus(getAudioFocusRequest())
                        : focusChangeListener.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    protected void onPlaybackPaused() {
        updateNotification(getTrackTitle());
    }

    protected void onPlaybackResumed() {
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /** The screens show their no-track text. */
    protected void onPlaybackStopped() {
        sendNowPlayingText("");
    }

    /** Called when next or previous moved the playlist; nothing to do here. */
    protected void onPlaybackSkipped() {
    }

    /** Called every second while playing, with the position in milliseconds. */
    protected void onPlayerProgress(String audioUrl, long position) {
        broadcaster.sendBroadcast(newBroadcast(POSITION_CHANGED)
                .putExtra(PREFIX + "extra.SEEK_POSITION", (int) position));
    }

    protected void onPlayerError(String audioUrl) {
        broadcaster.sendBroadcast(newBroadcast(ERROR)
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, audioUrl)));
    }

    /**
     * A PLAY with PLAYLIST_ID and PLAYLIST_LOAD_INTENT for a playlist the service does not hold
     * runs the load intent and waits; setLoadedPlaylist then plays it.
     */
    private boolean playsDeferred(Intent intent) {
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if ((id == null) || (loadIntent == null) || ((playlist != null) && id.equals(playlist.id))) {
            return false;
        }
        deferredPlay = intent;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            sendNowPlayingText(title);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            deferredPlay = null;
            onPlayerError(title);
        }
        return true;
    }

    /** A PlaylistManager loaded a playlist: a PLAY waiting for it plays it now. */
    static void setLoadedPlaylist(final Playlist loaded) {
        final AudioService service = running;
        if ((service != null) && (loaded != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = service.deferredPlay;
                    if ((intent != null) && TextUtils.equals(loaded.id, intent.getStringExtra(EXTRA_PLAYLIST_ID))) {
                        service.deferredPlay = null;
                        service.playlist = loaded;
                        service.play(intent);
                    }
                }
            });
        }
    }

    /**
     * A PlaylistManager expanded the playlist again: a stopped service drops its copy, so the
     * next screen to bind hands it the expanded one.
     */
    static void onPlaylistExpanded(final Playlist original) {
        final AudioService service = running;
        if ((service != null) && (original != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if ((service.playlist != null) && service.isStopped()
                            && TextUtils.equals(service.playlist.id, original.id)) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A track is loaded (preparing, playing or paused). */
    public boolean hasTrack() {
        return player != null;
    }

    /** The current track's title, its URL when it has none, "" without a track. */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
    }

    /** The position in milliseconds, -1 before the track is prepared. */
    public int getPosition() {
        return (player != null) && (isPlaying() || isPaused()) ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 when not known. */
    public int getDuration() {
        return (player != null) && (isPlaying() || isPaused()) ? player.mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if ((player != null) && (isPlaying() || isPaused()) && player.supports(PlaybackControl.Action.SEEK_TO)) {
            player.seekTo(position);
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Playing a remote track. */
    public boolean isStreaming() {
        return isPlaying() && (currentItem != null) && currentItem.isRemote();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
