/*
 * Sound-list fragment that, on each resume, shows a no-found-sounds notice when the Sounds
 * singleton's found-sounds list is empty and hides that notice otherwise.
 */
package cat.ereza.apm.fragments;

import android.view.View;
import android.widget.TextView;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;

public class ResultsFragment extends SoundsFragment {
	
	public ResultsFragment() {
		super();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateNotice();
	}
	
	/**
	 * Skipped when the fragment has no view or no text_notice view.
	 */
	private void updateNotice() {
		if (getView() != null && getView().findViewById(R.id.text_notice)!=null) {
			TextView text=(TextView)getView().findViewById(R.id.text_notice);
			if (Sounds.getInstance().getFoundSounds().size()==0) {
				text.setText(R.string.no_found_sounds);
				text.setVisibility(View.VISIBLE);
			}
			else {
				text.setVisibility(View.GONE);
			}
		}
	}

}
