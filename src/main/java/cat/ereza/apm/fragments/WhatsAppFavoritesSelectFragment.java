/*
 * Picker variant that offers only the favorite sounds. A tap stores the chosen favorite's raw
 * resource through storeSound and logs an event. If storing fails, it shows an error toast and
 * closes the activity.
 */
package cat.ereza.apm.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.helpers.ImageAdapter;
import cat.ereza.apm.helpers.ListAdapter;
import cat.ereza.apm.util.Tracker;

public class WhatsAppFavoritesSelectFragment extends WhatsAppSelectFragment {

	@Override
	protected void initializeGridButtons(View view) {
		GridView gridview = (GridView) view;
		gridview.setAdapter(new ImageAdapter(getSoundsActivity(), this));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The tapped position is used directly as an index into the favorites list, so the
				// adapter must list favorites in that same order.
				Tracker.trackEvent("WhatsApp sharer: Share", "Favorite sound", Sounds.getInstance().getFavorites()
						.get(position).getName());
				// On success storeSound has already sent the result and finished the activity, so
				// only the failure path needs handling here.
				if (!storeSound(Sounds.getInstance().getFavorites().get(position).getSoundResource())) {
					Toast.makeText(getActivity(), R.string.error_sharing, Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
			}
		});
	}

	@Override
	protected void initializeListButtons(View view) {
		ListView listView = (ListView) view;
		listView.setAdapter(new ListAdapter(getSoundsActivity(), this));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Tracker.trackEvent("WhatsApp sharer: Share", "Favorite sound", Sounds.getInstance().getFavorites()
						.get(position).getName());
				if (!storeSound(Sounds.getInstance().getFavorites().get(position).getSoundResource())) {
					Toast.makeText(getActivity(), R.string.error_sharing, Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
			}
		});
	}

}
