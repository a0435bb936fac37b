package com.mivorio.dev86290.app245500;

/**
 * Captures the track id at scheduling time and loads it when run.
 */
final class LoadTrackRunnable implements Runnable {
	final AudioService service;
	final String trackId;
	
	LoadTrackRunnable(AudioService s, String trackId) {
		this.service = s;
		this.trackId = trackId;
	}
	
	public final void run() { 
		service.loadTrack(trackId);
	}
}
