package com.mirator.ThahaAlJunayd;

import android.app.Service;

/**
 * Typed local binder; clients cast it to LocalBinder and read the service
 * from serviceReference.
 */
public class ServiceBinder<T extends Service> extends LocalBinder {

    public ServiceBinder(T service) {
        super(service);
    }
}
