/*
 * Sets up a base screen that shows the activity_titles string array as a two-column grid of plain
 * text rows. onCreate inflates the layout, reads the titles once and hands them to an anonymous
 * adapter. The adapter's item count and its bindings both read that same array. The class-name
 * array is offered to subclasses separately.
 */
package com.valritia.song2020;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the app's activities as a grid, one entry per activity with its title, above the ad area.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
	private static final int COLUMNS = 2;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycler);

		// Read once and captured by the adapter, so a position indexes it directly and the count
		// and the bindings always agree.
		final String[] titles = getResources().getStringArray(R.array.activity_titles);
		final RecyclerView recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
		recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
				// Inflates the platform's one-TextView row with attachToRoot false, because the
				// RecyclerView attaches rows itself; the empty subclass is needed because
				// ViewHolder is abstract.
				return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(android.R.layout.simple_list_item_1, parent, false)) {
				};
			}

			// The cast holds because simple_list_item_1's root view is a TextView.
			@Override
			public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
				((TextView) holder.itemView).setText(titles[position]);
			}

			@Override
			public int getItemCount() {
				return titles.length;
			}
		});
	}

	/**
	 * The app's activity class names, relative to the package.
	 */
	protected String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_class_names);
	}
}
