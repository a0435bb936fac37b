/*
 * Handles a stream info result for the playing stream. A usable song title updates now-playing and
 * schedules the next poll. A missing title falls back to the metadata task on the service's
 * metadata source.
 */
package com.mivorio.dev86290.app245500;

final class PlaybackStateListener implements StreamInfoListener {
	
	final AudioService service;
	
	PlaybackStateListener(AudioService service) {
		this.service = service;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo result) {
		// The finished task is stopped first, before any new task is started or scheduled.
		this.service.stopStreamInfoTask();
		
		String songTitle = null;
		if (result != null) {
			if (result != StreamInfo.empty()) {
				songTitle = result.getSongTitle();
			}
		}

		// A null or empty title, including a null or empty StreamInfo, switches to the metadata
		// task. This happens only when a metadata source is set, and no further stream poll is
		// scheduled on that branch.
		if (songTitle == null || "".equals(songTitle)) {
			if (this.service.metadataSource != null) {
				this.service.startMetadataTask(this.service.metadataSource.getUrl());
			}
		} else {
			// The item is rebuilt and broadcast only when the title differs from the stored uri,
			// so repeated identical titles cause no broadcast.
			if (this.service.nowPlayingItem == null ||
					!songTitle.equals(this.service.nowPlayingItem.getUrl())) {
				AudioItemBuilder itemBuilder = new AudioItemBuilder(this.service.nowPlayingItem);
				itemBuilder.uri = songTitle;
				this.service.nowPlayingItem = itemBuilder.build();

				this.service.updateNowPlaying(this.service.getNowPlaying());
				this.service.broadcastNowPlaying();
			}
			
            // The next poll uses the Wi-Fi interval when connected over Wi-Fi, and the mobile
            // interval otherwise.
            long requestDelay = NetworkUtils.isWifiConnected(this.service) ? AudioService.streamInfoIntervalWifi : AudioService.streamInfoIntervalMobile;
            this.service.scheduleStreamInfoTask(this.service.nowPlayingItem.getTitle(), requestDelay);
		}
	}
}
