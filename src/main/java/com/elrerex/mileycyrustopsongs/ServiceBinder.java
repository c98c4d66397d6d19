package com.elrerex.mileycyrustopsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a local client a weak reference to the bound service. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		// The binder does not keep the service alive. A client must check get() for null once the
		// service is gone.
		serviceReference = new WeakReference<>(service);
	}
}
