package com.mivorio.dev675887.app760143;

import android.app.Activity;

/**
 * Plain stand-in for an interstitial ad service that is not rebuilt: it never has an ad ready,
 * so show(activity, action) runs the action at once whatever its ActionTiming.
 */
public class StubInterstitialHelper extends InterstitialHelperBase {
    private final int state;

    /** @param state an ActionTiming constant */
    public StubInterstitialHelper(int state) {
        this.state = state;
    }

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return isReady() && canShow(activity);
    }

    @Override
    protected void load() {
        // No ad service to load from.
    }
}
