/*
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts on behalf of the Podcast4013
 * screen handed to its constructor; onReceive only reads the action and changes no state.
 */
package com.mivorio.dev86290.app245500;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver extends BroadcastReceiver
{
    final Podcast4013 podcast;

    public SetRingtoneReceiver(Podcast4013 podcasthost) {
        super();
        podcast = podcasthost;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (!"com.mivorio.dev86290.app245500.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev86290.app245500.SetRingtoneService.ERROR".equals(action);
        }
    }
}
