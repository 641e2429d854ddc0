/*
 * Builds a plain-text share of the app's name and store page, with the link made from the package
 * name. It is wrapped in a chooser titled options_menu_share, so the user picks the target each
 * time.
 */
package com.valritia.song2020;

import android.app.Activity;
import android.content.Intent;

final class ShareIntents {
	private ShareIntents() {
	}

	/**
	 * A chooser for sharing the app's name and its store page.
	 */
	static Intent createShareIntent(final Activity activity) {
		final String appName = activity.getString(R.string.app_name);
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, appName);
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, appName,
				"https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
		return Intent.createChooser(intent, activity.getString(R.string.options_menu_share));
	}
}
