package com.bravenix.baby.shark.tigabelascorp;

/**
 * What a stream server's status page tells about a live stream: whether it is online, its listener
 * counts, its bitrate in kbps and the song now playing. {@link #empty()} stands for "nothing known".
 */
final class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String details = "";

    /**
     * The one shared empty instance; the screens compare with it by reference.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The song now playing, or "" when unknown.
     */
    String getDetails() {
        return details;
    }
}
