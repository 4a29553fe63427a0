/*
 * Runs an action supplied by the caller at a point around an interstitial ad that the subclass's
 * timing state chooses. show stores the action and runs it before or after tryShow, or leaves it
 * for handleFailure or handleDismiss, which subclass callbacks call; each of these paths also
 * notifies AdsHelper. A static broadcast receiver fills the shared currentItem from the next
 * Paused state change while awaitingItem is set.
 */
package com.mivorio.dev675887.app760143;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean adReady;
    static Context appContext;
    static AudioItem currentItem;
    static boolean awaitingItem;
    boolean adsEnabled = true;
    private Runnable pendingAction;

    private static AudioServiceReceiver stateReceiver;

    /**
     * The null check stops repeated calls from registering a second receiver until
     * unregisterReceiver clears the field.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev675887.app760143.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // The field is cleared even when unregistering throws, so a later registerReceiver
            // call can register again.
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Clearing after running keeps the second check in show, or a later callback, from
            // running the same action again.
            pendingAction = null;
        }
    }

    protected abstract int getState();

    // The state decides whether the pending action runs before showing, right after, or on a later callback
    public final boolean show(final Activity activity, final Runnable action) {
        pendingAction = action;
        if (getState() == ActionTiming.IMMEDIATE) {
            runPendingAction();
            AdsHelper.onInterstitialDone();
        }
        final boolean shown = tryShow(activity);
        // A failed show runs the action at once, whatever the state. For example, with ON_DISMISS
        // a shown ad leaves the action for handleDismiss, while tryShow returning false runs it
        // here.
        if (!shown || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdsHelper.onInterstitialDone();
        }
        return shown;
    }

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isReady();

    protected abstract boolean tryShow(final Activity activity);

    protected abstract void load();

    protected void onAdClosed() {
        // Optional override for subclasses
    }

    protected final void handleFailure() {
        // ON_DISMISS is included so that an action waiting for a dismiss does not stay pending
        // after a failure.
        if (getState() == ActionTiming.ON_FAILURE || getState() == ActionTiming.ON_DISMISS) runPendingAction();
        AdsHelper.onInterstitialDone();
    }

    protected final void handleDismiss() {
        if (getState() == ActionTiming.ON_DISMISS) runPendingAction();
        AdsHelper.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (null != intent && "com.mivorio.dev675887.app760143.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                final String stateName = intent.getStringExtra("com.mivorio.dev675887.app760143.extra.STATE");
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused:
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev675887.app760143.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }


}
