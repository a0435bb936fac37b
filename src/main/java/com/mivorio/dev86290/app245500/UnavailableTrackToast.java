/*
 * Removes dialog 3 from the podcast screen and shows a long toast saying track info is
 * unavailable; no track info fields are changed.
 */
package com.mivorio.dev86290.app245500;

import android.widget.Toast;

final class UnavailableTrackToast implements Runnable {
    final Podcast4013   podcast;

    UnavailableTrackToast(Podcast4013 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);

        Toast.makeText(this.podcast, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
