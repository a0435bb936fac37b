/*
 * Receives file metadata for the playing item, updates and broadcasts now-playing when real
 * metadata arrives, and always tells the service the metadata pass is done.
 */
package com.mivorio.dev86290.app245500;

final class MetadataResultListener implements MetadataListener {
	final AudioService service;
	
	MetadataResultListener(AudioService service) {
		this.service = service;
	}
	
	@Override
	public final void onMetadata(Metadata metadata) {
        // Null and the shared empty instance are both treated as no metadata. The comparison is by
        // identity, so only that exact empty object is skipped.
        if (!(metadata == null || metadata == Metadata.empty())) {
    		AudioItemBuilder itemBuilder = new AudioItemBuilder(this.service.nowPlayingItem);
    		// The copied item keeps every field except uri, which receives the metadata title.
    		itemBuilder.uri = metadata.getTitle();
    		this.service.nowPlayingItem = itemBuilder.build();

            this.service.updateNowPlaying(this.service.getNowPlaying());
            this.service.broadcastNowPlaying();
        }
        // This runs whether or not metadata was found.
        this.service.onFileMetadataDone();
	}

}
