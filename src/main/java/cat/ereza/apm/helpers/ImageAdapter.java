/*
 * Adapter for the grids of sound buttons. getSounds picks the backing list from Sounds according
 * to the fragment's class, and getOffset reserves a leading random entry for the selection
 * fragment. bindView fills the shared cell layout and getView adds a colour tint; ListAdapter
 * reuses bindView with a row layout. A position maps to a list index as position minus offset, and
 * each cell's ViewHolder carries the string id that the click listener uses to find the sound.
 */
package cat.ereza.apm.helpers;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.activities.SoundsActivity;
import cat.ereza.apm.fragments.FavoritesFragment;
import cat.ereza.apm.fragments.PopularFragment;
import cat.ereza.apm.fragments.ResultsFragment;
import cat.ereza.apm.fragments.SelectFragment;
import cat.ereza.apm.fragments.SoundsFragment;
import cat.ereza.apm.fragments.WhatsAppFavoritesSelectFragment;
import cat.ereza.apm.fragments.WhatsAppSelectResultsFragment;
import cat.ereza.apm.widget.SoundsAppWidgetProvider;

import java.util.List;

/**
 * Grid of sound buttons. The fragment decides which list is shown; the list is read anew on each
 * call because Sounds replaces it.
 */
public class ImageAdapter extends BaseAdapter {
	protected SoundsActivity activity;
	protected SoundsFragment fragment;

	public ImageAdapter(SoundsActivity activity, SoundsFragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	/**
	 * The fragment's list, in the order its click handlers index it.
	 */
	protected List<Sound> getSounds() {
		// Both kinds of favourites fragment share one favourites list, while each kind of search
		// result has its own list.
		if (this.fragment instanceof FavoritesFragment || this.fragment instanceof WhatsAppFavoritesSelectFragment) {
			return Sounds.getInstance().getFavorites();
		} else if (this.fragment instanceof ResultsFragment) {
			return Sounds.getInstance().getFoundSounds();
		} else if (this.fragment instanceof WhatsAppSelectResultsFragment) {
			return Sounds.getInstance().getSelectFoundSounds();
		} else if (this.fragment instanceof PopularFragment) {
			return Sounds.getInstance().getPopularSounds();
		}
		// Any other fragment, including the selection fragment, shows every sound.
		return Sounds.getInstance().getSoundsEnum();
	}

	/**
	 * The widget picker has a "random sound" entry first, so its sounds start at position 1.
	 */
	private int getOffset() {
		return this.fragment instanceof SelectFragment ? 1 : 0;
	}

	@Override
	public int getCount() {
		// For example, 40 sounds in the selection fragment give 41 cells: the random entry plus
		// the 40 sounds.
		return this.getSounds().size() + this.getOffset();
	}

	/**
	 * The sound at this position, or null for the random entry.
	 */
	@Override
	public Sound getItem(int position) {
		// With offset 1, position 0 gives null and position 3 gives list index 2.
		return position < this.getOffset() ? null : this.getSounds().get(position - this.getOffset());
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not stay with a sound when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = this.bindView(R.layout.sounds_grid_item, position, convertView, parent);
		Sound sound = this.getItem(position);
		// mutate gives this background its own drawable state, so the colour filter does not
		// spread to other cells that share the same drawable.
		Drawable background = ((ViewHolder) view.getTag()).text.getBackground().mutate();
		// The tint is set or cleared on every call, since the cell may be reused.
		if (PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("dont_show_color_buttons", false)) {
			background.clearColorFilter();
		} else {
			// The random entry is coloured through the fixed key RANDOM_SOUND, so like every sound
			// it always gets the same colour.
			background.setColorFilter(SoundsAppWidgetProvider.getNextRandomColor(sound == null ? "RANDOM_SOUND" : sound.getName()),
					PorterDuff.Mode.MULTIPLY);
		}
		return view;
	}

	/**
	 * Inflates the layout or reuses convertView, and shows the sound's name and favourite mark. The
	 * tag is a ViewHolder with the name string id (R.string.random_sound for the random entry).
	 */
	protected View bindView(int layout, int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new cell gets its ViewHolder tag once and a recycled cell reuses it, so convertView
		// must come from the same layout that is passed in.
		if (convertView == null) {
			convertView = LayoutInflater.from(this.activity).inflate(layout, parent, false);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.sound_text);
			holder.favorite = convertView.findViewById(R.id.favorite_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Sound sound = this.getItem(position);
		// The string id is stored in the holder because the click listener finds the sound from
		// holder.id, not from the position.
		holder.id = sound == null ? R.string.random_sound : sound.getNameString();
		holder.text.setText(holder.id);
		// The mark shows only for real sounds that are in the favourites list. contains relies on
		// Sound.equals, so the match is by name.
		holder.favorite.setVisibility(sound != null && Sounds.getInstance().getFavorites().contains(sound) ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
