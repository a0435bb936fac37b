/*
 * Receives media metadata for a track and shows the track info dialog. It removes dialog 3, clears
 * the pending task, fills the podcast screen's track info fields from the item and the metadata,
 * then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev86290.app245500;

final class MetadataInfoHandler implements MetadataListener {
    final Podcast4013   podcast;
    final AudioItem item;

    MetadataInfoHandler(Podcast4013 podcast, AudioItem item) {
        this.podcast    = podcast;
        this.item       = item;
    }

    @Override
    public final void onMetadata(Metadata metadata) {
        this.podcast.removeDialog(3);

        Podcast4013.clearTrackInfoTask(this.podcast);

        this.podcast.trackInfoTitle = this.item.getTitle();

        if (metadata != null) {
            this.podcast.trackInfoArtist    = metadata.getArtist();
            this.podcast.trackInfoAlbum     = metadata.getAlbum();
            this.podcast.trackInfoYear      = metadata.getYear();
        }
        else {
            this.podcast.trackInfoArtist    = "";
            this.podcast.trackInfoAlbum     = "";
            this.podcast.trackInfoYear      = "";
        }

        // A metadata result carries no stream status, so this field is always cleared.
        this.podcast.trackInfoShoutcast     = "";
        this.podcast.trackInfoDescription   = this.item.getDescription();

        Podcast4013.updateTrackInfo(this.podcast);
        this.podcast.showingTrackInfo       = true;
        Podcast4013.resetTrackInfoView(this.podcast);
        this.podcast.showDialog(2);

        Analytics.trackDialogEvent("Podcast", "Show Track Info", "MediaMetadata");

    }
}
