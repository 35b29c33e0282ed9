/*
 * Tag for each cell, used by the sound adapters to avoid repeated findViewById calls and to pass
 * the shown sound's name string id to the click listener.
 */
package cat.ereza.apm.helpers;

import android.view.View;
import android.widget.TextView;

/**
 * Tag of each sound cell or row: the sound's name string id and the views the adapters fill.
 */
public class ViewHolder {
	int id;
	TextView text;
	/** Favourite mark; null in playlist rows. */
	View favorite;

	/**
	 * The sound's name string id, which Sounds.findSoundById looks up.
	 */
	public int getId() {
		return this.id;
	}
}
