package com.mivorio.dev86290.app245500;

/**
 * Captures the track id at scheduling time and starts the metadata task for it when run.
 */
final class ReleaseTrackRunnable implements Runnable {
	final AudioService service;
	final String trackId;

	ReleaseTrackRunnable(AudioService service, String trackId) {
		this.service = service;
		this.trackId = trackId;
	}
	
	public final void run()
	{
		service.startMetadataTask(trackId);
	}
}
