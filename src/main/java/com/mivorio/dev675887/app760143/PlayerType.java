/*
 * Chooses whether tracks play from their source or from a download first.
 */
package com.mivorio.dev675887.app760143;

/** How tracks are played: streamed from their source, or downloaded to the cache first. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
