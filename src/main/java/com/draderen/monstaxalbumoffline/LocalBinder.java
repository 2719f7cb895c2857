/*
 * Wraps a service in a Binder so a client bound in this process can cast and fetch it.
 */
package com.draderen.monstaxalbumoffline;

import android.os.Binder;

/**
 * Hands a service to clients bound from this process.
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
