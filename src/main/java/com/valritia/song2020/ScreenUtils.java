/*
 * Two stateless helpers that read the current resources. One compares the orientation to
 * landscape; the other takes the smaller display side, 1080 for 1080x1920 either way round.
 */
package com.valritia.song2020;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {
	private ScreenUtils() {
	}

	static boolean isLandscape(final Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The screen's width in portrait, its shorter side, in pixels.
	 */
	static int getPortraitWidth(final Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
