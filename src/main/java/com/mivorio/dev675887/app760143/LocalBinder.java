/*
 * Passes a bound client a way back to the service object that created the binder.
 */
package com.mivorio.dev675887.app760143;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder returned by the app's own services; bound clients read the service from serviceRef. */
public class LocalBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep the service alive; get() returns null once the service has
     * been collected.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
