/*
 * Clears the podcast screen's showingTrackInfo flag when the dialog it is attached to is
 * cancelled, such as by the back button.
 */
package com.mivorio.dev86290.app245500;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
    final Podcast4013   podcast;

    DismissCancelListener(Podcast4013 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.podcast.showingTrackInfo = false;
    }

}
