/*
 * Lists the saved playlist names from the Sounds singleton and runs in one of two modes, chosen by
 * the boolean "save" intent extra. In load mode the name field and save buttons are hidden, and
 * tapping a row switches to that playlist. In save mode the user types a new name or taps an
 * existing row to overwrite it. Each row's remove button opens a dialog that is told the row
 * position, and getAdapter and isSaving expose the list and the mode to other code.
 */
package cat.ereza.apm.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.fragments.MustSpecifyPlaylistNameDialogFragment;
import cat.ereza.apm.fragments.RemovePlaylistDialogFragment;
import cat.ereza.apm.fragments.ReplacePlaylistDialogFragment;
import cat.ereza.apm.helpers.FragmentListActivity;
import cat.ereza.apm.util.Tracker;

import java.util.List;

/**
 * The Load or Save playlist activity.
 */
public class LoadSavePlaylistActivity extends FragmentListActivity {
	/**
	 * Names are added in the order returned by getPlaylists, so a list position doubles as an
	 * index into that list; onListItemClick and the remove dialog rely on this.
	 */
	ArrayAdapter<String> adapter;
	boolean isSaving = false;
	
	/** Creates or reuses the activity, and assigns several listeners
	 * @param savedInstanceState a Bundle, possibly with saved previous instance
	 */
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If the extra is absent it defaults to false, so the activity opens in load mode.
		isSaving = getIntent().getBooleanExtra("save", false);
		
		setContentView(R.layout.load_save_playlists);
		if (!isSaving) {
			findViewById(R.id.new_playlist).setVisibility(View.GONE);
			findViewById(R.id.save_as_new).setVisibility(View.GONE);
			findViewById(R.id.save).setVisibility(View.GONE);
			
			((TextView) findViewById(R.id.or_choose_playlist)).setText(R.string.select_playlist);
		}
		
        adapter = new ArrayAdapter<String>(this,
        		R.layout.load_save_playlists_view, R.id.playlist_text) {
    			@Override
    			public View getView(int position, View convertView, ViewGroup parent) {
    				View view = super.getView(position, convertView, parent);
    				
    				// Rows are recycled through convertView, so the listener is replaced on every
    				// getView call to keep it tied to the row's current position.
    				final int pos = position;
    				view.findViewById(R.id.remove_playlist).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							RemovePlaylistDialogFragment removePlaylistDialogFragment = new RemovePlaylistDialogFragment();
							removePlaylistDialogFragment.setPos(pos);
							removePlaylistDialogFragment.show(getSupportFragmentManager(), "remove_playlist_dialog");
						}
					});
    				
    				return view;
    			}
    	};
        List<String> playlists = Sounds.getInstance().getPlaylists();
        for (int i = 0; i < playlists.size(); i++) {
        	adapter.add(playlists.get(i));
        }
        setListAdapter(adapter);
        
        // With no playlists, load mode says there are none saved, while save mode hides the header
        // because there is nothing to choose from.
        if (playlists.size() == 0) {
        	if (!isSaving) {
        		((TextView) findViewById(R.id.or_choose_playlist)).setText(R.string.no_saved_playlists);
        	} else {
        		findViewById(R.id.or_choose_playlist).setVisibility(View.GONE);
        	}
        }
        
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes a name of only spaces count as empty, so that case also shows the
				// dialog instead of saving.
				if (((EditText) findViewById(R.id.new_playlist)).getText().toString().trim().equals("")) {
					MustSpecifyPlaylistNameDialogFragment mustSpecifyPlaylistNameDialogFragment = new MustSpecifyPlaylistNameDialogFragment();
					mustSpecifyPlaylistNameDialogFragment.show(getSupportFragmentManager(), "must_specify_playlist_name_dialog");
				} else {
					List<String> playlists = Sounds.getInstance().getPlaylists();
					// Colons and equals signs become underscores, so "a:b=c" becomes "a_b_c"; the
					// duplicate check then compares this changed name.
					String newName = ((EditText) findViewById(R.id.new_playlist)).getText().toString().replace(":", "_").replace("=", "_");
					// For a name that already exists, the activity stays open and the replace
					// dialog decides; only a new name is saved and closes the screen here.
					if (playlists.contains(newName)) {
						// Ask if the user wants to replace (save the playlist)
						ReplacePlaylistDialogFragment replacePlaylistDialogFragment = new ReplacePlaylistDialogFragment();
						replacePlaylistDialogFragment.setNewName(newName);
						replacePlaylistDialogFragment.show(getSupportFragmentManager(), "replace_playlist_name_dialog");
					} else {
						// The event value is the number of entries in the current playlist at the
						// moment of saving.
						Tracker.trackEvent("Save playlist", null, null,
								Long.valueOf(Sounds.getInstance().getCurrentPlaylist().size()));
						Sounds.getInstance().savePlaylist(newName, false);
						Toast.makeText(LoadSavePlaylistActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		});
        
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
    
	/** Different actions according to the click (it's in load mode or in save mode)
	 * @param l a ListView
	 * @param v a View
	 * @param position an int with the selected position
	 * @param id a long
	 */
	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		super.onListItemClick(l, v, position, id);
		
		if (!isSaving) {
			Tracker.trackEvent("Load playlist", null, null);
			// The position is passed straight through, which relies on the list order matching
			// getPlaylists.
			Sounds.getInstance().changeToPlaylist(position);
			
			finish();
		} else {
			Tracker.trackEvent("Save playlist", null, null,
					Long.valueOf(Sounds.getInstance().getCurrentPlaylist().size()));
			// In save mode, tapping a row overwrites that playlist by name without a confirmation
			// dialog, unlike typing a name that already exists.
			Sounds.getInstance().savePlaylist(Sounds.getInstance().getPlaylists().get(position), false);
			Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
			
			finish();
		}
	}
	
	/**
	 * Tracking on resume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The logged view name differs by mode, so loads and saves are counted separately.
		if (isSaving) {
			Tracker.trackView("Main screen - Save playlist screen");
		} else {
			Tracker.trackView("Main screen - Load playlist screen");
		}
	}
	
	/**
	 * Returns the list adapter
	 * @return an ArrayAdapter<String> adapter
	 */
	public ArrayAdapter<String> getAdapter() {
		return adapter;
	}
	
	/**
	 * Indicates if the activity was passed the saving option (true) or the loading option (false)
	 * @return boolean isSaving
	 */
	public boolean isSaving() {
		return isSaving;
	}
}
