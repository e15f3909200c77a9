package com.mirator.ThahaAlJunayd;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients: gives access to the service object that
 * runs in the same process. A weak reference keeps a bound client from
 * holding a destroyed service in memory.
 */
public class LocalBinder extends Binder {

    public final WeakReference<Service> serviceReference;

    public LocalBinder(Service service) {
        super();
        serviceReference = new WeakReference<Service>(service);
    }
}
