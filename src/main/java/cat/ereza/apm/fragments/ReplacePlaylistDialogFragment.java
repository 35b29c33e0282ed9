/*
 * Confirmation dialog for writing the current playlist over a stored one with the same name. The
 * caller sets the name with setNewName before showing the dialog. Yes saves with the flag false,
 * shows a saved toast and finishes the host activity.
 */
package cat.ereza.apm.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.util.Tracker;

/**
 * Asks before saving the current playlist over a saved one with the same name. Yes saves it and
 * closes the screen.
 */
public class ReplacePlaylistDialogFragment extends DialogFragment {
	/** Kept in the arguments, so that a recreated dialog still has it. */
	public void setNewName(String newName) {
		// Replaces any earlier arguments, so setNewName must be called before the dialog is shown.
		Bundle args = new Bundle();
		args.putString("newName", newName);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.replace_playlist)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The event value is the number of sounds being saved.
						Tracker.trackEvent("Save playlist", null, null,
								Long.valueOf(Sounds.getInstance().getCurrentPlaylist().size()));
						Sounds.getInstance().savePlaylist(getArguments().getString("newName"), false);
						Toast.makeText(getActivity(), R.string.saved, Toast.LENGTH_SHORT).show();
						// Finishes the host activity, not only the dialog, so the whole save
						// screen closes once the playlist is stored.
						getActivity().finish();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.create();
	}
}
