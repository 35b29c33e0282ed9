/*
 * Picker variant over search results: a tapped position indexes getSelectFoundSounds, so the
 * adapter must show that list in the same order. The resulting Uri is handed to the SelectActivity
 * instance instead of this fragment's own activity.
 */
package cat.ereza.apm.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.activities.SelectActivity;
import cat.ereza.apm.helpers.ImageAdapter;
import cat.ereza.apm.helpers.ListAdapter;
import cat.ereza.apm.util.Tracker;

public class WhatsAppSelectResultsFragment extends WhatsAppSelectFragment {

	@Override
	protected void initializeGridButtons(View view) {
		GridView gridview = (GridView) view;
		gridview.setAdapter(new ImageAdapter(getSoundsActivity(), this));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Tracker.trackEvent("WhatsApp sharer: Share", "Search sound", Sounds.getInstance().getSelectFoundSounds()
						.get(position).getName());
				if (!storeSound(Sounds.getInstance().getSelectFoundSounds().get(position).getSoundResource())) {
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
				Tracker.trackEvent("WhatsApp sharer: Share", "Search sound", Sounds.getInstance().getSelectFoundSounds()
						.get(position).getName());
				if (!storeSound(Sounds.getInstance().getSelectFoundSounds().get(position).getSoundResource())) {
					Toast.makeText(getActivity(), R.string.error_sharing, Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
			}
		});
	}

	@Override
	protected void sendResult(Intent resultingIntent) {
		// Send result
		getActivity().finish();
		// The fragment's own activity finishes with no result of its own. Then SelectActivity sets
		// the file Uri as its result and finishes too, so both screens close and the result
		// returned is SelectActivity's.
		SelectActivity.accessInstance().setResult(Activity.RESULT_OK, resultingIntent);
		SelectActivity.accessInstance().finish();
	}

}
