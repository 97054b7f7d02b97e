package com.bravenix.baby.shark.tigabelascorp;

/**
 * Where a PlaylistManager stands with its playlist. Stored in preferences and broadcast by name,
 * so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
