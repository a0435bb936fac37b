/*
 * Builds and refreshes the screen-switch dialog. create makes a single-choice list from
 * activity_classes, using titles from ActionBarHelper, and hands clicks to ScreenChoiceListener.
 * prepare must run before each showing so the check follows the current screen.
 */
package com.mivorio.dev86290.app245500;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;

/**
 * Dialog 0 of both podcast screens: the app's screens (activity_classes) by title, the one
 * shown checked. Choosing another one opens it.
 */
final class DialogHelper {

	private DialogHelper() {
	}

	static Dialog create(Activity activity) {
		String[] classes = activity.getResources().getStringArray(R.array.activity_classes);
		String[] titles = new String[classes.length];
		for (int i = 0; i < classes.length; i++) {
			// Titles are fetched by position, so the titles stay in the same order as
			// activity_classes.
			titles[i] = ActionBarHelper.getTitle(activity, i);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.app_name);
		// The initially checked row is the current screen's index.
		builder.setSingleChoiceItems(titles, ActionBarHelper.getScreenIndex(activity),
				new ScreenChoiceListener(activity));
		return builder.create();
	}

	/**
	 * Checks the owner's screen again, since a choice made earlier may have moved the check.
	 */
	static void prepare(Dialog dialog) {
		ListView list = ((AlertDialog) dialog).getListView();
		// Without an owner activity or a list, the checks are left unchanged.
		Activity owner = dialog.getOwnerActivity();
		if ((list != null) && (owner != null)) {
			int index = ActionBarHelper.getScreenIndex(owner);
			if (index >= 0) {
				list.setItemChecked(index, true);
			} else {
				// A negative index means the current screen is not in the list, so no row stays
				// checked.
				list.clearChoices();
			}
		}
	}
}
