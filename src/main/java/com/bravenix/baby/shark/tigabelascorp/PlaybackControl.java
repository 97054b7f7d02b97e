package com.bravenix.baby.shark.tigabelascorp;

import android.media.MediaPlayer;

/**
 * AudioService's player: the MediaPlayer of the current track and what it can do with it.
 */
public class PlaybackControl {

    public enum Action { SEEK_TO }

    final MediaPlayer mediaPlayer;
    /** Live streams cannot seek. */
    private final boolean seekable;

    PlaybackControl(MediaPlayer mediaPlayer, boolean seekable) {
        this.mediaPlayer = mediaPlayer;
        this.seekable = seekable;
    }

    public boolean supports(Action action) {
        return (action == Action.SEEK_TO) && seekable;
    }

    public void seekTo(int milliseconds) {
        mediaPlayer.seekTo(milliseconds);
    }
}
