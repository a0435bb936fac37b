/*
 * Runnable that calls the service's updateState when it runs, so the update can be posted or
 * scheduled.
 */
package com.mivorio.dev86290.app245500;

final class AudioServiceUpdateRunnable implements Runnable {

	final AudioService service;
	
	AudioServiceUpdateRunnable(AudioService service) {
		super();
		this.service = service;
	}
	
	public final void run() {
		service.updateState();
	}
	
}
