/*
 * Names each stage of the playlist's load, expand and save jobs, with an in-progress state and the
 * outcomes that end it; UNKNOWN belongs to none of the three jobs.
 */
package com.mivorio.dev675887.app760143;

/**
 * What Audio276029_PlaylistManager is doing or last did with the playlist: loading its saved
 * file (and whether that file was fresh, stale or missing), expanding it, saving it, or the
 * error or cancel that ended one of those jobs. Stored by name in the manager's preferences.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
