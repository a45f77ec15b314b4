package com.soltevo.jalil_palermo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services return from onBind. A bound client reads the service through
 * serviceReference, so the binder does not keep the service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
