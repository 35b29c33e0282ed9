/*
 * Gives a support FragmentActivity the list plumbing of ListActivity. setListAdapter finds the
 * list in the current layout, installs the adapter, and forwards row clicks to the overridable
 * onListItemClick.
 */
package cat.ereza.apm.helpers;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A support FragmentActivity that works like ListActivity: the layout holds a ListView with id
 * @android:id/list, and taps on its rows reach onListItemClick.
 */
public class FragmentListActivity extends FragmentActivity {

	/**
	 * Call after setContentView.
	 */
	public void setListAdapter(ListAdapter adapter) {
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);
		// Each call sets a new listener, so the list always has exactly one forwarding listener
		// whatever adapter it holds.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick((ListView) parent, v, position, id);
			}
		});
	}

	/**
	 * Called when a row is tapped. Does nothing here, as in ListActivity.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
}
