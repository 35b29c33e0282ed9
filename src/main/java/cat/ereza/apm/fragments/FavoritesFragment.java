/*
 * Sound-list fragment that, on each resume, shows a no-favorites notice when the favorites list in
 * the shared Sounds singleton is empty and hides that notice otherwise.
 */
package cat.ereza.apm.fragments;

import android.view.View;
import android.widget.TextView;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;

public class FavoritesFragment extends SoundsFragment {

	public FavoritesFragment() {
		super();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateNotice();
	}
	
	/**
	 * Does nothing when the fragment has no view or its layout lacks a text_notice view.
	 */
	public void updateNotice() {
		if (getView() != null && getView().findViewById(R.id.text_notice)!=null) {
			TextView text=(TextView)getView().findViewById(R.id.text_notice);
			if (Sounds.getInstance().getFavorites().size()==0) {
				text.setText(R.string.no_favorites);
				text.setVisibility(View.VISIBLE);
			}
			else {
				text.setVisibility(View.GONE);
			}
		}
	}

}
