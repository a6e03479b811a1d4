package com.RaldaRa.SaifAmer;

import android.os.Binder;

/**
 * Hands the service itself to a caller bound in the same process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
