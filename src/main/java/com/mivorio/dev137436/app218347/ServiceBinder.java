/*
 * Holds the service only weakly, so a client that keeps the binder does not keep the service
 * object alive; get() may return null.
 */
package com.mivorio.dev137436.app218347;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service returns; the client gets the service from serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
