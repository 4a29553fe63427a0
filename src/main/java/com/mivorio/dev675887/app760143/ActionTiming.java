/*
 * Plain int codes, 0 to 3, name the moment an interstitial's pending action runs; the class is
 * never instantiated and holds only these constants.
 */
package com.mivorio.dev675887.app760143;

/** When an interstitial's pending action runs, as InterstitialHelperBase.getState() reports it. */
public final class ActionTiming {
    /** Before the ad is shown. */
    public static final int IMMEDIATE = 0;
    /** Right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** When the ad fails. */
    public static final int ON_FAILURE = 2;
    /** When the ad is dismissed (or fails). */
    public static final int ON_DISMISS = 3;

    private ActionTiming() {
    }
}
