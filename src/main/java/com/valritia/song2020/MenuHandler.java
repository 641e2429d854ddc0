package com.valritia.song2020;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the options menu items that every screen shares.
 */
final class MenuHandler {
	private MenuHandler() {
	}

	/**
	 * Returns true when the item was consumed: the up/home item finishes the activity.
	 */
	static boolean handleItem(final Activity activity, final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
