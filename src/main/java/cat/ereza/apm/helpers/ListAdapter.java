/*
 * Row version of ImageAdapter. It binds the row layout through the inherited bindView and fills a
 * play-count label only for the popular fragment. Other fragments hide the label, since rows are
 * recycled.
 */
package cat.ereza.apm.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cat.ereza.apm.R;
import cat.ereza.apm.activities.SoundsActivity;
import cat.ereza.apm.fragments.PopularFragment;
import cat.ereza.apm.fragments.SoundsFragment;

/**
 * List of sounds: the same entries as the grid, one row each, with the play count in the Popular
 * list.
 */
public class ListAdapter extends ImageAdapter {

	public ListAdapter(SoundsActivity activity, SoundsFragment fragment) {
		super(activity, fragment);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = this.bindView(R.layout.sounds_list_item, position, convertView, parent);
		TextView plays = (TextView) view.findViewById(R.id.sound_plays);
		if (this.fragment instanceof PopularFragment) {
			// getNumPlays is formatted into R.string.plays. The popular list never has a random
			// entry, so getItem is not null here.
			plays.setText(this.activity.getString(R.string.plays, this.getItem(position).getNumPlays()));
			plays.setVisibility(View.VISIBLE);
		} else {
			plays.setVisibility(View.GONE);
		}
		return view;
	}
}
