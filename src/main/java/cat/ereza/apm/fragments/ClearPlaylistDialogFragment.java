/*
 * Confirmation dialog for emptying the current playlist. Yes clears the shared playlist in place,
 * stores it, and refreshes MainActivity's playlist fragment when one is set. No just closes the
 * dialog.
 */
package cat.ereza.apm.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.activities.MainActivity;
import cat.ereza.apm.util.Tracker;

/**
 * Asks before emptying the current playlist. Yes empties and stores it, and refreshes the
 * playlist tab.
 */
public class ClearPlaylistDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.clear_playlist)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Tracker.trackEvent("Clear playlist", null, null);
						Sounds.getInstance().getCurrentPlaylist().clear();
						Sounds.getInstance().saveCurrentPlaylist();
						// The static reference may be null. In that case only the stored playlist
						// changes here and no view is refreshed.
						if (MainActivity.fragPlaylist != null) {
							MainActivity.fragPlaylist.updateNotice();
							MainActivity.fragPlaylist.invalidateViews();
						}
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.create();
	}
}
