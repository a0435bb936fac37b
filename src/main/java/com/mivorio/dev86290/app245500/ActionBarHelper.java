/*
 * Static helpers that the podcast screens call to set up their action bar. getScreenIndex finds
 * where the calling activity sits in activity_classes, and that index then picks both the title
 * (getTitle, from the manifest label) and the icon (setIcon, from activity_icons at the same
 * position), so the two arrays must list screens in the same order. inflateMenu adds the shared
 * menu items, and onItemSelected handles home and the screen chooser.
 */
package com.mivorio.dev86290.app245500;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar steps both podcast screens share. A screen's index is its position in
 * activity_classes, whose entries are relative to the package name.
 */
final class ActionBarHelper {

	private ActionBarHelper() {
	}

	/**
	 * The index of the activity's class in activity_classes, or -1 when it is not listed.
	 */
	static int getScreenIndex(Activity activity) {
		String[] classes = activity.getResources().getStringArray(R.array.activity_classes);
		String clazz = activity.getClass().getName();
		for (int i = 0; i < classes.length; i++) {
			// Each entry is joined to the package name before comparing, so with package p an
			// entry X matches only the class p.X, never a class of another package.
			if (clazz.equals(activity.getPackageName() + "." + classes[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The manifest label of the screen at this index. An index outside activity_classes gives
	 * app_name.
	 */
	static String getTitle(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_classes);
		if ((index < 0) || (index >= classes.length)) {
			return context.getString(R.string.app_name);
		}
		PackageManager pm = context.getPackageManager();
		try {
			ComponentName component = new ComponentName(context.getPackageName(),
					context.getPackageName() + "." + classes[index]);
			// The label comes from the manifest entry of that component; a class listed in the
			// array but not declared in the manifest throws NameNotFoundException and falls back
			// to app_name.
			return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return context.getString(R.string.app_name);
		}
	}

	static void setHomeUp(ActionBar actionBar, boolean up) {
		actionBar.setDisplayHomeAsUpEnabled(up);
	}

	static void setTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}

	/**
	 * Shows the activity_icons entry of the screen at this index; any other index leaves the icon.
	 */
	static void setIcon(ActionBar actionBar, int index) {
		TypedArray icons = actionBar.getThemedContext().getResources()
				.obtainTypedArray(R.array.activity_icons);
		// An index outside the array, or an entry that is not a resource, yields 0, which the
		// check below treats as no icon.
		int icon = ((index >= 0) && (index < icons.length())) ? icons.getResourceId(index, 0) : 0;
		// Recycled before setIcon so the TypedArray is returned on every path, including the
		// no-icon one.
		icons.recycle();
		if (icon != 0) {
			actionBar.setIcon(icon);
		}
	}

	/**
	 * Adds the items every screen's options menu has after its own.
	 */
	static void inflateMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.shared_options_menu, menu);
	}

	/**
	 * The home item goes up to the previous screen, and the screens item opens dialog 0 (the
	 * screen chooser of DialogHelper). False for any other item.
	 */
	static boolean onItemSelected(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up is done by finishing, which returns to whatever activity lies below on the back
			// stack rather than starting a parent screen.
			activity.finish();
			return true;
		} else if (id == R.id.screens) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
