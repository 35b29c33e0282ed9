/*
 * Fragment that lets the user play, reorder, remove, clear, save, load and share the current
 * playlist held in the Sounds singleton. Playback is a chain: playPlaylist(true) resets currentPos
 * to 0 and starts the first sound, each sound's completion callback calls playPlaylist(false) to
 * advance, and when the list runs out stopPlaying resets the play/stop button. That button keeps
 * no flag; its icon and click listener are swapped between play and stop states. updateNotice and
 * handleButtonStatus keep the empty-list notice and the enabled buttons in step with the playlist
 * size. Drag-and-drop drops and removals are forwarded to the PlaylistAdapter, and sharing writes
 * the sounds into one file handed to a share chooser.
 */
package cat.ereza.apm.fragments;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.activities.LoadSavePlaylistActivity;
import cat.ereza.apm.helpers.OnSoundListClickListener;
import cat.ereza.apm.helpers.PlaylistAdapter;
import cat.ereza.apm.util.Tracker;

import com.ericharlow.DragNDrop.DragListener;
import com.ericharlow.DragNDrop.DragNDropListView;
import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PlaylistFragment extends SoundsFragment {
	
	/**
	 * Index into the current playlist of the sound now playing; set to 0 when playback starts and
	 * incremented once per completed sound.
	 */
	int currentPos = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.playlist, container, false);
		// The playlist view must be a DragNDropListView, since initializeListButtons casts it.
		initializeListButtons(view.findViewById(R.id.playlist));
		initializeActionButtons(view);
		return view;
	}
	
	private void initializeActionButtons(View view) {
		view.findViewById(R.id.button_play_stop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playPlaylist(true);
			}
		});
		
		view.findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The playlist size is sent as the event value; playback is stopped before the
				// file is built and the chooser opens.
				Tracker.trackEvent("Save playlist", null, null, Long.valueOf(Sounds.getInstance().getCurrentPlaylist().size()));

				stopPlaying();
				// sharePlaylist returns false when the file cannot be opened or any read, write or
				// close fails.
				if (!sharePlaylist()) {
					Toast.makeText(v.getContext(), R.string.error_sharing, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		view.findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing is not done here; it goes through a confirmation dialog.
				ClearPlaylistDialogFragment newDialogFragment= new ClearPlaylistDialogFragment();
				newDialogFragment.show(getActivity().getSupportFragmentManager(), "clear_playlist_dialog");
			}
		});
		
		view.findViewById(R.id.button_open).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Playback stops before leaving; the boolean extra "save" is false here and true
				// for the save button, and LoadSavePlaylistActivity receives it.
				stopPlaying();
				Intent intent = new Intent(getActivity(), LoadSavePlaylistActivity.class);
				intent.putExtra("save",false);
				startActivity(intent);
			}
		});

		view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlaying();
				Intent intent = new Intent(getActivity(), LoadSavePlaylistActivity.class);
				intent.putExtra("save",true);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Stops the sound in Sounds and, if the view still exists, puts the play/stop button back into
	 * play mode with a listener that restarts from the first sound.
	 */
	public void stopPlaying() {
		Sounds.getInstance().stopPlaying();
		if (getView()!=null) {
			((ImageButton)getView().findViewById(R.id.button_play_stop)).setImageResource(R.drawable.ic_play);
			((ImageButton)getView().findViewById(R.id.button_play_stop)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					playPlaylist(true);
				}
			});
		}
	}
	
	/**
	 * Enables clear, play/stop, save and share only when the playlist is non-empty and disables
	 * them when it is empty; each lookup is null-checked, so a layout without one of these buttons
	 * is tolerated.
	 */
	private void handleButtonStatus() {
		if (getView()!=null) {
			if (Sounds.getInstance().getCurrentPlaylist().size()==0) {
				ImageButton button=(ImageButton)getView().findViewById(R.id.button_clear);
				if (button!=null) {
					button.setEnabled(false);
				}
				button=(ImageButton)getView().findViewById(R.id.button_play_stop);
				if (button!=null) { 
					button.setEnabled(false);
				}
				button=(ImageButton)getView().findViewById(R.id.button_save);
				if (button!=null) { 
					button.setEnabled(false);
				}
				button=(ImageButton)getView().findViewById(R.id.button_share);
				if (button!=null) { 
					button.setEnabled(false);
				}
			}
			else {
				ImageButton button=(ImageButton)getView().findViewById(R.id.button_clear);
				if (button!=null) {
					button.setEnabled(true);
				}
				button=(ImageButton)getView().findViewById(R.id.button_play_stop);
				if (button!=null) { 
					button.setEnabled(true);
				}
				button=(ImageButton)getView().findViewById(R.id.button_save);
				if (button!=null) { 
					button.setEnabled(true);
				}
				button=(ImageButton)getView().findViewById(R.id.button_share);
				if (button!=null) { 
					button.setEnabled(true);
				}
			}
			// Runs after either branch, so every call leaves play/stop showing the play icon with
			// the start-from-first listener.
			ImageButton button=(ImageButton)getView().findViewById(R.id.button_play_stop);
			if (button!=null) { 
				button.setImageResource(R.drawable.ic_play);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						playPlaylist(true);
					}
				});
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateNotice();
	}
	
	/**
	 * Public, and also called by mRemoveListener after each removal. An empty playlist shows the
	 * no_playlist text and hides the list, and a non-empty one does the reverse;
	 * handleButtonStatus runs even when the notice view is missing.
	 */
	public void updateNotice() {
		if (getView() != null && getView().findViewById(R.id.text_notice)!=null) {
			TextView text=(TextView)getView().findViewById(R.id.text_notice);
			DragNDropListView list=(DragNDropListView)getView().findViewById(R.id.playlist);
			if (Sounds.getInstance().getCurrentPlaylist().size()==0) {
				text.setText(R.string.no_playlist);
				text.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
			}
			else {
				text.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
			}
		}
		handleButtonStatus();
	}
	
	
	@Override
	protected void initializeListButtons(View view) {
		// Replaces the base list setup. The drop, remove and drag listener fields are set by field
		// initializers when the fragment is constructed, so they are already non-null when this
		// runs from onCreateView.
		DragNDropListView list=(DragNDropListView)view;
		list.setAdapter(new PlaylistAdapter(getSoundsActivity()));
		list.setOnItemClickListener(new OnSoundListClickListener(this));
		list.setDropListener(mDropListener);
		list.setRemoveListener(mRemoveListener);
	    list.setDragListener(mDragListener);
	    // Enables long-press context menus on playlist rows.
	    registerForContextMenu(list);
	}
	
	/**
	 * With start true, playback begins at the first sound and play/stop turns into a stop button;
	 * with start false, it advances by one, as the completion listener does. Example with three
	 * sounds: positions 0, 1 and 2 play in turn, then currentPos becomes 3, which is not below the
	 * size 3, so playback ends.
	 */
	public void playPlaylist(boolean start) {
		if (start) {
			Tracker.trackEvent("Play playlist", null, null);
			currentPos=0;
			ImageButton button=(ImageButton)getView().findViewById(R.id.button_play_stop);
			if (button!=null) { 
				button.setImageResource(R.drawable.ic_stop);
				// The stop listener stops the sound directly and restores the play listener, doing
				// what stopPlaying does.
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Sounds.getInstance().stopPlaying();
						((ImageButton)getView().findViewById(R.id.button_play_stop)).setImageResource(R.drawable.ic_play);
						((ImageButton)getView().findViewById(R.id.button_play_stop)).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								playPlaylist(true);
							}
						});
					}
				});
			}
		}
		else {
			currentPos++;
		}
		// The size is re-read at every step, so edits to the playlist during playback change what
		// plays next.
		if (Sounds.getInstance().getCurrentPlaylist().size()>currentPos) {
			// The completion listener re-enters this method with start false, which links each
			// sound to the next.
			Sounds.getInstance().playWithOnCompletion(Sounds.getInstance().getCurrentPlaylist().get(currentPos).getSoundResource(), new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					playPlaylist(false);
				}
			});
		}
		else {
			// End of the list: the button is reset only while the fragment still has a view.
			if (getView()!=null) {
				stopPlaying();
			}
		}
	}
	
	private boolean sharePlaylist() {
		String externalPath = Environment.getExternalStorageDirectory().getPath()+"/Android/data/cat.ereza.apm/";
		String playlistFileName = "playlist.mp3";
		boolean exists = (new File(externalPath)).exists();
		// The result of mkdirs is not checked; if the folder cannot be created, opening the file
		// below throws FileNotFoundException.
		if (!exists){
			(new File(externalPath)).mkdirs();
		}
		FileOutputStream playlistOut;
		try {
			// FileOutputStream truncates any earlier playlist.mp3, so each share starts from an
			// empty file.
			playlistOut = new FileOutputStream(externalPath+playlistFileName);
		} catch (FileNotFoundException e) {
			return false;
		}
		for (int i=0;i<Sounds.getInstance().getCurrentPlaylist().size();i++) {
			try {
				InputStream fIn = getResources().openRawResource(Sounds.getInstance().getCurrentPlaylist().get(i).getSoundResource());
				// The buffer is sized by available(), and a single read fills it.
				int size = fIn.available();
				byte[] buffer = new byte[size];
	            fIn.read(buffer);
	            fIn.close();
	            // Example: a 20000-byte resource adds 18720 bytes to the file.
	            playlistOut.write(buffer, 0, buffer.length-1280); // the last 1280 bytes of each sound are left out
			} catch (IOException e) {
                // A failure on any sound closes the output and fails the whole share; the partly
                // written file stays on storage.
                try {
					playlistOut.close();
					return false;
				} catch (IOException e1) {
					return false;
				}
            }
		}
		try {
			// The file is flushed and closed before the chooser opens, so the receiving app gets
			// the complete file.
			playlistOut.flush();
			playlistOut.close();
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("audio/mp3");
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+externalPath+playlistFileName));
			startActivity(Intent.createChooser(emailIntent,getString(R.string.share_sound)));
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}
	
	
	
	

	/**
	 * Reorders through the adapter's onDrop, then notifies the adapter so the list redraws; the
	 * list is looked up through getView() on each drop.
	 */
	private DropListener mDropListener = 
	        new DropListener() {
	        public void onDrop(int from, int to) {
	                PlaylistAdapter adapter = (PlaylistAdapter)((DragNDropListView)getView().findViewById(R.id.playlist)).getAdapter();
	                adapter.onDrop(from, to);
	                ((BaseAdapter)(((DragNDropListView)getView().findViewById(R.id.playlist)).getAdapter())).notifyDataSetChanged();
	        }
	};
	    
	/**
	 * Removes the row through the adapter and refreshes the list; updateNotice then runs, so
	 * removing the last sound shows the empty notice and disables the buttons.
	 */
	private RemoveListener mRemoveListener = 
	        new RemoveListener() {
	        public void onRemove(int which) {
	                PlaylistAdapter adapter = (PlaylistAdapter)((DragNDropListView)getView().findViewById(R.id.playlist)).getAdapter();
	                adapter.onRemove(which);
	                ((BaseAdapter)(((DragNDropListView)getView().findViewById(R.id.playlist)).getAdapter())).notifyDataSetChanged();
	                updateNotice();
	        }
	};

	/**
	 * While a row is dragged, the row and its move icon are hidden and the row gets the drag
	 * background; on stop, the saved background is put back and both are shown again.
	 */
	private DragListener mDragListener = new DragListener() {

        // Packed ARGB color passed to setBackgroundColor when a drag starts.
        int backgroundColor = 0xe0222222;
        // Set in onStartDrag and read in onStopDrag; a single listener instance serves every drag
        // in this fragment.
        int defaultBackgroundColor;
                
        public void onDrag(int x, int y, ListView listView) {
        }

        public void onStartDrag(View itemView) {
                itemView.setVisibility(View.INVISIBLE);
                defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
                itemView.setBackgroundColor(backgroundColor);
                ImageView iv = (ImageView)itemView.findViewById(R.id.move_icon);
                if (iv!=null) { iv.setVisibility(View.INVISIBLE); }
        }

        public void onStopDrag(View itemView) {
        	// When no view is passed, nothing is restored.
        	if (itemView!=null) {
	                itemView.setVisibility(View.VISIBLE);
	                itemView.setBackgroundColor(defaultBackgroundColor);
	                ImageView iv = (ImageView)itemView.findViewById(R.id.move_icon);
	                if (iv!=null) { iv.setVisibility(View.VISIBLE); }
        	}
        }
	};
	
	/**
	 * Makes the playlist re-read its adapter data and redraw; does nothing when the fragment has
	 * no view.
	 */
	@Override
	public void invalidateViews() {
		if (getView()!= null) {
			DragNDropListView list=(DragNDropListView)getView().findViewById(R.id.playlist);
			((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
			list.invalidateViews();
		}
	}

}
