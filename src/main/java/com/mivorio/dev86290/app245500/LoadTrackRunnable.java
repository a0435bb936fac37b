package com.mivorio.dev86290.app245500;

/**
 * Captures the track id at scheduling time and starts the stream info task for it when run.
 */
final class LoadTrackRunnable implements Runnable {
	final AudioService service;
	final String trackId;
	
	LoadTrackRunnable(AudioService service, String trackId) {
		this.service = service;
		this.trackId = trackId;
	}
	
	public final void run() { 
		service.startStreamInfoTask(trackId);
	}
}
