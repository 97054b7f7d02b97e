package com.bravenix.baby.shark.tigabelascorp;

/**
 * A track's tag details, as the track-info dialog shows them.
 */
final class TrackDetails {
    String artist;
    String album;
    String year;
}
