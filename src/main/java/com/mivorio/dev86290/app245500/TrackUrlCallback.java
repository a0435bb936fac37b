package com.mivorio.dev86290.app245500;

final class TrackUrlCallback implements TrackUrlListener
{
	final AudioService service;

	TrackUrlCallback(AudioService s) 
	{
		super();
		this.service = s;
	}

	@Override
	public final void onTrackUrls(String trackUrl, String fallbackTrackUrl) 
	{
        // The metadata interval is used only if it is at least 10000 ms. An interval of 5000
        // becomes 10000, and 30000 stays 30000.
        long sentinelDelay;
        long nextDelay = 10000;
        boolean available = NetworkUtils.isWifiConnected(this.service);
        if (available) {
            sentinelDelay = AudioService.metadataIntervalWifi;
        } else {
            sentinelDelay = AudioService.metadataIntervalMobile;
        }

        if (sentinelDelay >= 10000 ) {
            nextDelay = sentinelDelay;
        }
		boolean error;
        // A null, empty or "unspecified" primary URL counts as a failed lookup. The fallback URL
        // is applied only if it is usable and differs from the current URI.
        if (trackUrl == null || trackUrl.equals("") || trackUrl.equalsIgnoreCase("unspecified")) {
            if (!(fallbackTrackUrl == null || fallbackTrackUrl.equals("") || fallbackTrackUrl.equalsIgnoreCase("unspecified") || (this.service.currentItem != null && fallbackTrackUrl.equals(this.service.currentItem.getUrl())))) {
        		AudioItemBuilder itemBuilder = new AudioItemBuilder(this.service.currentItem);
        		itemBuilder.uri = fallbackTrackUrl;
        		this.service.currentItem = itemBuilder.build();
                this.service.updateNowPlaying(this.service.getNowPlaying());
                this.service.broadcastNowPlaying();
            }
            AudioService audioService = this.service;
            // Raised only on failed lookups and never reset in this method.
            audioService.metadataRetryCount++;
            if (available) {
                nextDelay = AudioService.metadataRetryDelayWifi;
            } else {
                nextDelay = AudioService.metadataRetryDelayMobile;
            }
            // On failure the retry delay replaces the interval and is capped at 60000 ms but not
            // floored: 90000 becomes 60000, and 3000 stays 3000.
            if (nextDelay > 60000) {
                nextDelay = 60000;
            }
        } else {
            if (this.service.currentItem == null || !trackUrl.equals(this.service.currentItem.getUrl())) {
                AudioItemBuilder itemBuilder = new AudioItemBuilder(this.service.currentItem);
                itemBuilder.uri = trackUrl;
                this.service.currentItem = itemBuilder.build();

                this.service.updateNowPlaying(this.service.getNowPlaying());
                this.service.broadcastNowPlaying();
            }
            this.service.onMetadataFound();
        }
        this.service.stopMetadataTask();
        // sentinelDelay is reused for the retry limit. The next request is scheduled only while
        // the retry count is below the limit for the current network.
        error = true;
        if (available) {
            sentinelDelay = (long) AudioService.maxMetadataRetriesWifi;
        } else {
            sentinelDelay = (long) AudioService.maxMetadataRetriesMobile;
        }
        if (this.service.metadataRetryCount >= sentinelDelay) {
            error = false;
        }
        if (error) {
            this.service.scheduleReleaseTrack(this.service.currentItem.getTitle(), nextDelay);
        }
        this.service.onMetadataRequestDone();
	}
}
