package com.mivorio.dev675887.app760143;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for an ad service that is not rebuilt: it loads and shows no ad, so the ad
 * layout stays empty and the calls return at once.
 */
public final class AdsHelper {
    private AdsHelper() {
    }

    /** Would fill the layout with a banner; the stand-in leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    /** Would reload the banner; there is none to reload. */
    public static void refresh() {
    }

    /** Would resume banners after an interstitial; there are none. */
    public static void onInterstitialDone() {
    }
}
