package com.valritia.song2020;

/**
 * The launcher screen: the dashboard with its action bar and ads.
 */
public class MainActivity extends DashboardActivity {
	@Override
	protected boolean shouldHideActionBar() {
		return false;
	}

	@Override
	protected boolean shouldShowAds() {
		return true;
	}
}
