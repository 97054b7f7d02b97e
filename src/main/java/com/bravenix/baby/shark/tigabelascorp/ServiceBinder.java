package com.bravenix.baby.shark.tigabelascorp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; bound clients get the service from serviceRef.
 * The reference is weak, so a binder kept by the system does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
