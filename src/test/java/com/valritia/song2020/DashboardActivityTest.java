/*
 * Tests the app's launcher activity under Robolectric. launch resolves the package's launch intent
 * and runs the activity through setup. The tests then check the visible action bar, the one-entry
 * grid, the hidden ad layout and the share menu. They also check column counts at two screen
 * sizes, the grid dropping its adapter when detached, and which menu items finish the activity.
 */
package com.valritia.song2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
	/** Starts the app's launcher activity as Android would. */
	static MainActivity launch() {
		// The launch intent comes from the manifest's launcher entry. The build below fixes its
		// type as MainActivity.
		final Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.valritia.song2020");
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void launcherShowsGridMenuAndNoAds() {
		final MainActivity activity = launch();
		assertTrue(activity.getSupportActionBar().isShowing());
		final RecyclerView grid = activity.findViewById(R.id.recyclerView);
		assertTrue(grid instanceof DetachingRecyclerView);
		assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
		assertEquals(1, grid.getAdapter().getItemCount());
		assertEquals("Dashboard", ((TextView) grid.getChildAt(0)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
		assertNull(AdHelper.interstitialHelper);

		// RoboMenu stands in for a real menu. Its only item, share, opens a chooser wrapping an
		// ACTION_SEND intent.
		final Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
	public void landscapeKeepsPortraitColumnWidth() {
		// Portrait 1080 in 2 columns is 540 wide; at 1920, 4 columns (480) come closest.
		final RecyclerView grid = launch().findViewById(R.id.recyclerView);
		assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
		// Attached again, it starts from the default count, not from the adjusted one.
		final ViewGroup parent = (ViewGroup) grid.getParent();
		parent.removeView(grid);
		parent.addView(grid);
		// Still 4 after re-attaching, so recomputing from the default count reaches the same
		// result.
		assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
	public void portraitKeepsColumnCount() {
		// At 1080 dp wide in portrait, the grid keeps its default of two columns.
		assertEquals(2, ((GridLayoutManager) launch().<RecyclerView>findViewById(R.id.recyclerView).getLayoutManager()).getSpanCount());
	}

	@Test
	public void gridDropsItsAdapterWhenDetached() {
		final RecyclerView grid = launch().findViewById(R.id.recyclerView);
		((ViewGroup) grid.getParent()).removeView(grid);
		// Removing the grid from its parent detaches it, and after that it holds no adapter.
		assertNull(grid.getAdapter());
	}

	@Test
	public void homeItemFinishesAndOthersAreLeft() {
		final Activity activity = launch();
		// An item the activity does not handle returns false and leaves it running. Home returns
		// true and finishes it.
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.edit)));
		assertFalse(activity.isFinishing());
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(activity.isFinishing());
	}
}
