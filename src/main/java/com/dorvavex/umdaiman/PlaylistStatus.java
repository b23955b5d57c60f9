/*
 * Outcomes of loading, expanding and saving a playlist. Each is stored by its name, so renaming a
 * constant breaks values already stored.
 */
package com.dorvavex.umdaiman;

/**
 * The last outcome of Audio457797_PlaylistManager, persisted by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
