/*
 * Wraps a service for clients in the same process. A client calls serviceReference.get() and must
 * handle null once the service is gone.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its in-process service. The reference is weak, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
