/*
 * Global static holder for the largest bitmap width and height the canvas accepts.
 */
package com.mivorio.dev675887.app760143;

/** Largest bitmap size the hardware canvas accepts, recorded by MaxTextureSizeLinearLayout (0 until known). */
public final class MaxBitmapSize {
    static int maxWidth;
    static int maxHeight;

    private MaxBitmapSize() {
    }
}
