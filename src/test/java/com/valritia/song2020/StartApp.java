/*
 * Starts the app the way a launcher would and prints what the first screen shows. It asks the
 * package manager for ACTION_MAIN with CATEGORY_LAUNCHER within this package, then builds and sets
 * up the first match. It prints the activity name, the title with the action bar state, each grid
 * entry, each options menu item, and whether the ad area is visible.
 */
package com.valritia.song2020;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app under Robolectric, its host here: launches the launcher activity as Android
 * would and prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first match and throws if the package declares no launcher activity.
		final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		final DashboardActivity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(DashboardActivity.class),
				launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();

		System.out.println("Activity: " + info.activityInfo.name);
		System.out.println("Title: " + activity.getTitle()
				+ (activity.getSupportActionBar().isShowing() ? " (action bar shown)" : " (action bar hidden)"));
		final RecyclerView grid = activity.findViewById(R.id.recyclerView);
		// Only the child views the grid has laid out are printed, not every adapter item.
		for (int i = 0; i < grid.getChildCount(); i++) {
			System.out.println("Grid entry: " + ((TextView) grid.getChildAt(i)).getText());
		}
		final Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu item: " + menu.getItem(i).getTitle());
		}
		System.out.println("Ad area shown: " + (activity.findViewById(R.id.contentAdLayout).getVisibility() == View.VISIBLE));
	}
}
