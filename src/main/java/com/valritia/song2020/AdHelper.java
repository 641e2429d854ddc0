package com.valritia.song2020;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {
	/**
	 * The interstitial helper in use; null while no network is enabled.
	 */
	static InterstitialHelperBase interstitialHelper;

	private AdHelper() {
	}

	/**
	 * Picks the enabled interstitial helper of the highest priority, releasing the one it replaces.
	 */
	static void prepareAds() {
		InterstitialHelperBase chosen = interstitialHelper;
		for (final InterstitialHelperBase helper : new InterstitialHelperBase[] {new AppBrainInterstitialHelper(), new NoOpInterstitialHelper()}) {
			if (helper.isEnabled() && (chosen == null || helper.getPriority() > chosen.getPriority())) {
				chosen = helper;
			}
		}
		if (interstitialHelper != null && chosen != interstitialHelper) {
			interstitialHelper.release();
		}
		interstitialHelper = chosen;
	}

	/**
	 * No banner network is enabled in this app, so the ad area stays empty and hidden.
	 */
	static void loadAd(final Activity activity, final LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}
}
