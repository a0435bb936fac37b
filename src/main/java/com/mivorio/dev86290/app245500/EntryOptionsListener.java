/*
 * Routes a tap in the entry options dialog to the activity, acting on the entry at the position
 * captured when the dialog was built.
 */
package com.mivorio.dev86290.app245500;

import android.content.DialogInterface;

/**
 * The entry options dialog: the items of rss_entry_options are open, share, open in browser.
 */
final class EntryOptionsListener implements DialogInterface.OnClickListener {
    final RSSActivityBase activity;
    final int position;

    EntryOptionsListener(RSSActivityBase activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the tapped item's index, 0 to 2. Any other index falls through the switch and
        // does nothing.
        switch (which) {
        case 0:
            this.activity.openEntry(this.position);
            break;
        case 1:
            this.activity.shareEntry(this.position);
            break;
        case 2:
            this.activity.openEntryInBrowser(this.position);
            break;
        }
    }
}
