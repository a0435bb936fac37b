/*
 * Clears the podcast screen's showingTrackInfo flag whenever any button of the dialog it is
 * attached to is pressed, whichever button it is.
 */
package com.mivorio.dev86290.app245500;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final Podcast4013   podcast;

    DismissClickListener(Podcast4013 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        this.podcast.showingTrackInfo = false;
    }

}
