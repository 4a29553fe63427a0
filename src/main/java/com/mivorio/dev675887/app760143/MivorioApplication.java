/*
 * Runs once at process start, before any screen, and sets the interstitial helper's context before
 * registering its receiver so the receiver never runs without it.
 */
package com.mivorio.dev675887.app760143;

import android.app.Application;

/** The app: hands its context to NetworkChecker and the interstitial helper and starts the state receiver. */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        InterstitialHelperBase.appContext = this;
        NetworkChecker.init(this);
        InterstitialHelperBase.registerReceiver(this);
    }
}
