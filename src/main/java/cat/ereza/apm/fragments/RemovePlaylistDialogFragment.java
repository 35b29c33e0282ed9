/*
 * Confirmation dialog for deleting a stored playlist by its row position in
 * LoadSavePlaylistActivity's list. The caller sets the position with setPos before showing the
 * dialog. Yes turns the position into a name, removes the playlist through savePlaylist with the
 * flag true, and drops the name from the activity's adapter.
 */
package cat.ereza.apm.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.activities.LoadSavePlaylistActivity;
import cat.ereza.apm.util.Tracker;

/**
 * Asks before removing the saved playlist at a row of LoadSavePlaylistActivity. Yes removes it
 * from the stored playlists and from the list.
 */
public class RemovePlaylistDialogFragment extends DialogFragment {
	/** Kept in the arguments, so that a recreated dialog still has it. */
	public void setPos(int pos) {
		// A new Bundle replaces any earlier arguments. setArguments must run before the fragment
		// is added to its activity.
		Bundle args = new Bundle();
		args.putInt("pos", pos);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.remove_playlist)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The position becomes a name only at click time, so it must still match
						// the order of getPlaylists. That name is then the key for both removal
						// steps.
						String name = Sounds.getInstance().getPlaylists().get(getArguments().getInt("pos"));
						Tracker.trackEvent("Remove playlist", null, null);
						Sounds.getInstance().savePlaylist(name, true);
						((LoadSavePlaylistActivity) getActivity()).getAdapter().remove(name);
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.create();
	}
}
