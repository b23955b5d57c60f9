/*
 * Lets a client in the same process reach the service object through serviceReference after
 * binding. get() returns null once the service has been garbage collected.
 */
package com.dorvavex.umdaiman;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client of the same process the service itself. The reference is weak, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public LocalBinder(final T service) {
        serviceReference = new WeakReference<>(service);
    }
}
