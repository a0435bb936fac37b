/*
 * Applies the result of a track URL lookup to the service's now-playing item and decides when the
 * next lookup runs. A usable trackUrl replaces the stored uri when it differs and marks metadata
 * as found. Otherwise, a usable fallback URL may be applied, and the retry count grows with a
 * retry delay. The running task is always stopped before the next one is scheduled, and
 * onMetadataRequestDone is called last.
 */
package com.mivorio.dev86290.app245500;

final class TrackUrlCallback implements TrackUrlListener
{
	final AudioService service;

	TrackUrlCallback(AudioService service) 
	{
		super();
		this.service = service;
	}

	@Override
	public final void onTrackUrls(String trackUrl, String fallbackTrackUrl) 
	{
        long interval;
        // 10000 ms is the floor for the normal interval. An interval of 5000 still waits 10000,
        // while 30000 waits 30000.
        long nextDelay = 10000;
        boolean onWifi = NetworkUtils.isWifiConnected(this.service);
        if (onWifi) {
            interval = AudioService.metadataIntervalWifi;
        } else {
            interval = AudioService.metadataIntervalMobile;
        }

        if (interval >= 10000 ) {
            nextDelay = interval;
        }
		boolean scheduleNext;
        // A null, empty or "unspecified" value, compared without regard to case, counts as no
        // track URL.
        if (trackUrl == null || trackUrl.equals("") || trackUrl.equalsIgnoreCase("unspecified")) {
            // The fallback is applied only when it is usable and differs from the current uri, so
            // an unchanged fallback causes no broadcast.
            if (!(fallbackTrackUrl == null || fallbackTrackUrl.equals("") || fallbackTrackUrl.equalsIgnoreCase("unspecified") || (this.service.nowPlayingItem != null && fallbackTrackUrl.equals(this.service.nowPlayingItem.getUrl())))) {
        		AudioItemBuilder itemBuilder = new AudioItemBuilder(this.service.nowPlayingItem);
        		itemBuilder.uri = fallbackTrackUrl;
        		this.service.nowPlayingItem = itemBuilder.build();
                this.service.updateNowPlaying(this.service.getNowPlaying());
                this.service.broadcastNowPlaying();
            }
            // Every response without a track URL counts as a retry, even when a fallback was
            // applied.
            this.service.metadataRetryCount++;
            if (onWifi) {
                nextDelay = AudioService.metadataRetryDelayWifi;
            } else {
                nextDelay = AudioService.metadataRetryDelayMobile;
            }
            // Retry delays are capped at one minute. A configured 90000 ms becomes 60000.
            if (nextDelay > 60000) {
                nextDelay = 60000;
            }
        } else {
            if (this.service.nowPlayingItem == null || !trackUrl.equals(this.service.nowPlayingItem.getUrl())) {
                AudioItemBuilder itemBuilder = new AudioItemBuilder(this.service.nowPlayingItem);
                itemBuilder.uri = trackUrl;
                this.service.nowPlayingItem = itemBuilder.build();

                this.service.updateNowPlaying(this.service.getNowPlaying());
                this.service.broadcastNowPlaying();
            }
            this.service.onMetadataFound();
        }
        this.service.stopMetadataTask();
        // The next request is scheduled only while the retry count is below the limit for the
        // current network.
        scheduleNext = true;
        int maxRetries;
        if (onWifi) {
            maxRetries = AudioService.maxMetadataRetriesWifi;
        } else {
            maxRetries = AudioService.maxMetadataRetriesMobile;
        }
        // Once the count reaches the limit, for example 3 of 3, nothing further is scheduled.
        // onMetadataRequestDone still runs.
        if (this.service.metadataRetryCount >= maxRetries) {
            scheduleNext = false;
        }
        if (scheduleNext) {
            this.service.scheduleMetadataTask(this.service.nowPlayingItem.getTitle(), nextDelay);
        }
        this.service.onMetadataRequestDone();
	}
}
