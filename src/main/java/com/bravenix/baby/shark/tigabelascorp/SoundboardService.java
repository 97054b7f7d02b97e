/*
 * Soundboard playback service built on AudioService: it names its intent actions, routes start
 * intents to the inherited playback methods and handles transient audio focus. A play request
 * while a sound is already playing first seeks back to zero, so a tapped sound starts over. Focus
 * is requested only when not held and released only when held, tracked in focusState. From Android
 * O a single cached AudioFocusRequest is used for both steps; older versions pass a focus hint
 * instead. The playback callbacks are left empty.
 */
package com.bravenix.baby.shark.tigabelascorp;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    public final String getPlayAction() {
        // These action strings are the same literals that onStartCommand compares against, so
        // intents built from the getters reach the matching branch.
        return "com.bravenix.baby.shark.tigabelascorp.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.bravenix.baby.shark.tigabelascorp.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.bravenix.baby.shark.tigabelascorp.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.bravenix.baby.shark.tigabelascorp.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.bravenix.baby.shark.tigabelascorp.soundboard.action.REWIND";
    }

    @Override
    final void play(Intent intent) {
        // Restart the current sound from the beginning when it is already playing
        if (playbackState == AudioService.PlaybackState.Playing && player != null && player.supports(PlaybackControl.Action.SEEK_TO)) {
            player.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    final int getFocusType() {
        // Transient gain: focus is expected to be given back after a short time.
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached, so the very instance passed to requestFocus is later passed to
        // abandonFocus.
        if (audioFocusRequest == null) {
            // May-duck lets other audio keep playing at a lower volume. Accepting delayed gain
            // lets the grant arrive later through the listener. willPauseWhenDucked stops the
            // system from ducking this player itself and sends the change to the listener instead.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(getAudioAttributes())
            .setAcceptsDelayedFocusGain(true)
            .setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener(focusChangeListener)
            .build();
        }

        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26, so older versions make the request with the
        // plain focus hint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If the request is refused, focusState stays unchanged, so the next call tries again.
            if (focusState != AudioService.FocusState.Focused && focusChangeListener != null && focusChangeListener.requestFocus(getAudioFocusRequest())) {
                focusState = AudioService.FocusState.Focused;
            }
        } else if (focusState != AudioService.FocusState.Focused && focusChangeListener != null && focusChangeListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            focusState = AudioService.FocusState.Focused;
        }
    }

    @Override
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Mirrors requestAudioFocus: the state becomes NoFocus only after a successful
            // abandon.
            if (focusState == AudioService.FocusState.Focused && focusChangeListener != null && focusChangeListener.abandonFocus(getAudioFocusRequest())) {
                focusState = AudioService.FocusState.NoFocus;
            }
        } else if (focusState == AudioService.FocusState.Focused && focusChangeListener != null && focusChangeListener.abandonFocus()) {
            focusState = AudioService.FocusState.NoFocus;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Marks the state Playing and shows the title with the localized playing label before
        // startPlaybackIfNeeded is called.
        setPlaybackState(AudioService.PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlaybackIfNeeded();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.bravenix.baby.shark.tigabelascorp.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.bravenix.baby.shark.tigabelascorp.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.bravenix.baby.shark.tigabelascorp.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.bravenix.baby.shark.tigabelascorp.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.bravenix.baby.shark.tigabelascorp.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.bravenix.baby.shark.tigabelascorp.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.bravenix.baby.shark.tigabelascorp.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.bravenix.baby.shark.tigabelascorp.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // If the process is killed, the system does not recreate the service until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Left empty: the soundboard takes no action on these playback events.
     */
    @Override
    protected final void onPlaybackPaused() {}

    @Override
    protected final void onPlaybackStopped() {}

    @Override
    protected final void onPlaybackResumed() {}

    @Override
    protected final void onPlaybackSkipped() {}

    @Override
    protected final void onPlayerProgress(String audioUrl, long position) {}

    @Override
    protected final void onPlayerError(String audioUrl) {}
}
