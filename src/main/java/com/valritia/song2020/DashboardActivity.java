/*
 * Base for dashboard screens in which each subclass decides whether to hide the action bar and
 * whether to show ads. When the bar is shown, it finds the screen's index among the names from
 * getActivityClassNames. It also adds a share item to the dashboard options menu and handles it
 * directly.
 */
package com.valritia.song2020;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
	/**
	 * Stays -1 until onCreate finds this class among the names from getActivityClassNames; with
	 * the action bar hidden no search is made.
	 */
	int position = -1;

	private ImageView adImageView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final boolean hideActionBar = shouldHideActionBar();

		if (hideActionBar) {
			final ActionBar actionBar = getSupportActionBar();

			if (actionBar != null) {
				actionBar.hide();
			}
		} else if (position == -1) {
			final String[] activities = getActivityClassNames();
			final String activity = this.getClass().getName();
			final String packageName = this.getPackageName() + ".";

			for (int i = 0; i < activities.length; i++) {
				// Entries are relative to the package name, so an entry matches when the package
				// name, a dot and the entry give this class's full name.
				if (activity.equals(packageName + activities[i])) {
					position = i;
					break;
				}
			}
		}

		final boolean showAds = shouldShowAds();

		if (showAds) {
			final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
			AdHelper.loadAd(this, adLayout);
		}

		// Runs whether or not this screen shows an ad.
		AdHelper.prepareAds();
	}

	protected abstract boolean shouldHideActionBar();

	protected abstract boolean shouldShowAds();

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		boolean consumed;

		if (itemId == R.id.share) {
			final Intent sharingIntent = ShareIntents.createShareIntent(this);
			startActivity(sharingIntent);
			consumed = true;
		} else {
			// MenuHandler gets the item first; only if it does not consume the item is the
			// superclass asked.
			consumed = MenuHandler.handleItem(this, item) || super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();

		if (menuInflater != null) {
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}

		// The share item is added in code after the menu resource is inflated, with an icon, and
		// is shown in the bar when there is room.
		final MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

		if (shareItem != null) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (adImageView != null) {
			adImageView.setImageDrawable(null);
			adImageView.setBackgroundDrawable(null);
			adImageView = null;
		}
	}
}
