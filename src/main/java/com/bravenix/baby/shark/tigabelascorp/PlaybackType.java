package com.bravenix.baby.shark.tigabelascorp;

/**
 * How the audio screens play their tracks.
 */
public enum PlaybackType {
    STREAM
}
