/*
 * When the dialog is cancelled, cancels the running track-info task with interruption allowed,
 * resets the track info view, clears the task and removes dialog 3; with no task running it does
 * nothing.
 */
package com.mivorio.dev86290.app245500;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
    final Podcast4013   podcast;

    CancelTaskListener(Podcast4013 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.podcast.trackInfoTask != null) {
            this.podcast.trackInfoTask.cancel(true);

            Podcast4013.resetTrackInfoView(this.podcast);
            Podcast4013.clearTrackInfoTask(this.podcast);

            this.podcast.removeDialog(3);
        }
    }
}
