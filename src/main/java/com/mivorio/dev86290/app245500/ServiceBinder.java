/*
 * Returns the creating service as a plain Service; a connection that casts it to the wrong service
 * class gets ClassCastException.
 */
package com.mivorio.dev86290.app245500;

import android.app.Service;
import android.os.Binder;

/**
 * The binder every service of the app returns from onBind. The connections cast getService() to
 * the service they bound.
 */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
