/*
 * Wraps a service object in a Binder so that a client in the same process can call the service
 * directly through getService.
 */
package com.brivinex.ayatalkorsi;

import android.os.Binder;

/**
 * The binder that a service's onBind returns: a caller in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service) { this.service = service; }

    public T getService() { return service; }
}
