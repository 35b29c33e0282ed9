/*
 * One-button alert telling the user that a playlist name is needed. OK only dismisses it, so the
 * caller stays on its screen with nothing saved.
 */
package cat.ereza.apm.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cat.ereza.apm.R;

/**
 * Tells the user that a playlist needs a name to be saved.
 */
public class MustSpecifyPlaylistNameDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.playlist_name_needed)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
