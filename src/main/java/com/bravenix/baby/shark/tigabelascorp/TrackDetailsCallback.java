package com.bravenix.baby.shark.tigabelascorp;

/**
 * Told a track's tag details; null when it has none.
 */
interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails details);
}
