/*
 * Fallback when track info could not be read. It removes dialog 3 and the pending task, then shows
 * dialog 2 with only the item's title and description and every other track info field empty.
 */
package com.mivorio.dev86290.app245500;

final class TrackInfoErrorHandler implements Runnable {
    final Podcast4013   podcast;
    final AudioItem item;

    TrackInfoErrorHandler(Podcast4013 podcast, AudioItem item) {
        this.podcast    = podcast;
        this.item       = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);

        Podcast4013.clearTrackInfoTask(this.podcast);
        // Unlike the metadata and stream handlers, this one resets the view before the fields are
        // filled and the flag is set.
        Podcast4013.resetTrackInfoView(this.podcast);

        this.podcast.trackInfoTitle         = this.item.getTitle();
        this.podcast.trackInfoArtist        = "";
        this.podcast.trackInfoAlbum         = "";
        this.podcast.trackInfoYear          = "";
        this.podcast.trackInfoShoutcast     = "";
        this.podcast.trackInfoDescription   = this.item.getDescription();

        Podcast4013.updateTrackInfo(this.podcast);
        this.podcast.showingTrackInfo       = true;
        this.podcast.showDialog(2);

        Analytics.trackDialogEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");

    }
}
