/*
 * Receives stream status for a track and shows the track info dialog. It removes dialog 3 and
 * clears the pending task. It then builds the title and a status block from the stream info and
 * blanks artist, album and year. Last, it shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev86290.app245500;

final class StreamInfoHandler implements StreamInfoListener {
    final Podcast4013   podcast;
    final AudioItem item;

    StreamInfoHandler(Podcast4013 podcast, AudioItem item) {
        this.podcast    = podcast;
        this.item       = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.podcast.removeDialog(3);
        Podcast4013.clearTrackInfoTask(this.podcast);

        // A null result and the shared empty StreamInfo are handled alike: the plain item title is
        // used and there is no status block.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // A song title is appended after a blank line: the item title, two separators, then
            // the song title.
            if (info.getSongTitle().length() > 0)
                this.podcast.trackInfoTitle = this.item.getTitle()+lineSeparator+lineSeparator+info.getSongTitle();
            else
                this.podcast.trackInfoTitle = this.item.getTitle();

            // Any nonzero status counts as online. The listener, peak, max and bitrate lines
            // follow, each separated by the platform line separator.
            this.podcast.trackInfoShoutcast = (info.getStatus() != 0 ? "Status: online" : "Status: offline") + lineSeparator+
                    "Current Listeners: "+info.getCurrentListeners()+" ("+info.getUniqueListeners()+" unique)"+lineSeparator+
                    "Peak Listeners: "+info.getPeakListeners()+lineSeparator+
                    "Max Listeners: "+info.getMaxListeners()+lineSeparator+
                    "Bitrate: "+info.getBitrate();
        }
        else {
            this.podcast.trackInfoTitle     = this.item.getTitle();
            this.podcast.trackInfoShoutcast = "";
        }

        this.podcast.trackInfoArtist        = "";
        this.podcast.trackInfoAlbum         = "";
        this.podcast.trackInfoYear          = "";
        this.podcast.trackInfoDescription   = this.item.getDescription();

        Podcast4013.updateTrackInfo(this.podcast);
        this.podcast.showingTrackInfo       = true;
        Podcast4013.resetTrackInfoView(this.podcast);
        this.podcast.showDialog(2);

        Analytics.trackDialogEvent("Podcast", "Show Track Info", "7.html");

    }
}
