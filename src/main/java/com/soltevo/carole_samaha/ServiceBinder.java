package com.soltevo.carole_samaha;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed to clients of a service in this process; they reach the service through
 * {@code serviceRef.get()}.
 */
public class ServiceBinder <T> extends Binder
{
    /**
     * Weak, so a client's binder does not keep a destroyed service alive. get() then returns null.
     */
    public final WeakReference <T> serviceRef;

    public ServiceBinder (T service)
    {
        serviceRef = new WeakReference <> (service);
    }
}
