/*
 * Holds the service through a weak reference so the binder does not keep it alive; get() returns
 * null once the service has been collected.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, held weakly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
