/*
 * The index chosen in the dialog selects an entry of the activity_classes array, so that array's
 * order must match the indices ActionBarHelper.getScreenIndex returns; choosing the current screen
 * only dismisses the dialog.
 */
package com.mivorio.dev86290.app245500;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Opens the screen chosen in dialog 0, unless it is the one already shown.
 */
final class ScreenChoiceListener implements DialogInterface.OnClickListener {
    final Activity activity;

    ScreenChoiceListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which != ActionBarHelper.getScreenIndex(this.activity)) {
            String[] classes = this.activity.getResources().getStringArray(R.array.activity_classes);
            Intent intent = new Intent();
            // An entry Main becomes the class Main in the application package, so entries are
            // class names relative to that package.
            intent.setClassName(this.activity, this.activity.getPackageName() + "." + classes[which]);
            this.activity.startActivity(intent);
        }
    }
}
