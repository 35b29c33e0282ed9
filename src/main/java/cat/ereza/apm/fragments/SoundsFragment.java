/*
 * Shows the sound catalogue as a grid or a list, chosen by the "show_as_list" preference, and
 * binds an adapter, a click listener and a context menu to whichever view was inflated. Opening
 * the context menu stores the pressed sound as the host SoundsActivity's current sound, and every
 * menu action then works on that stored sound through the activity. Favorite and playlist changes
 * are pushed to sibling fragments held in static fields of MainActivity and SearchActivity, each
 * refreshed through invalidateViews. The host activity must be a SoundsActivity, since
 * getSoundsActivity casts to it.
 */
package cat.ereza.apm.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.activities.MainActivity;
import cat.ereza.apm.activities.SearchActivity;
import cat.ereza.apm.activities.SoundsActivity;
import cat.ereza.apm.helpers.ImageAdapter;
import cat.ereza.apm.helpers.ListAdapter;
import cat.ereza.apm.helpers.OnSoundListClickListener;
import cat.ereza.apm.helpers.ViewHolder;

public class SoundsFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance survives configuration changes, but onCreateView still runs each
		// time, so a changed layout preference is applied on the next rebuild.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The default of false means the grid layout is used when the preference has never been
		// set.
		boolean show_as_list = settings.getBoolean("show_as_list", false);

		View view;
		if (show_as_list) {
			view = inflater.inflate(R.layout.sounds_list, container, false);
			initializeListButtons(view.findViewById(R.id.list));
		} else {
			view = inflater.inflate(R.layout.sounds_grid, container, false);
			initializeGridButtons(view.findViewById(R.id.grid));
		}

		return view;
	}

	/**
	 * Subclasses override this and initializeListButtons to replace the click behaviour. The
	 * overrides in the sharer fragments never call registerForContextMenu, so those screens get no
	 * context menu.
	 */
	protected void initializeGridButtons(View view) {
		GridView gridview = (GridView) view;
		gridview.setAdapter(new ImageAdapter(getSoundsActivity(), this));
		gridview.setOnItemClickListener(new OnSoundListClickListener(this));
		registerForContextMenu(gridview);
	}

	protected void initializeListButtons(View view) {
		ListView listView = (ListView) view;
		listView.setAdapter(new ListAdapter(getSoundsActivity(), this));
		listView.setOnItemClickListener(new OnSoundListClickListener(this));
		registerForContextMenu(listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// important; we need to know which sound this is
		ViewHolder vh = (ViewHolder) info.targetView.getTag();
		// The item view's tag is cast to ViewHolder, so the adapters must tag each item view with
		// one. Setting the current sound has to come first, because every check below and every
		// action in onContextItemSelected reads getCurrentSound.
		getSoundsActivity().setCurrentSound(Sounds.getInstance().findSoundById(vh.getId()));

		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);

		// Exactly one of the two favorite items is kept: remove for a sound already in favorites,
		// add for one that is not.
		if (Sounds.getInstance().getFavorites().contains(getSoundsActivity().getCurrentSound())) {
			menu.removeItem(R.id.add_favorite);
		} else {
			menu.removeItem(R.id.remove_favorite);
		}

		// A sound whose video resource is null loses the show-video entry.
		if (getSoundsActivity().getCurrentSound().getVideoResource() == null) {
			menu.removeItem(R.id.show_video);
		}

		// In the playlist tab's own list the sound is already in the playlist, so that item is dropped.
		if (this instanceof PlaylistFragment) {
			menu.removeItem(R.id.add_to_playlist);
		}

		menu.setHeaderTitle(getSoundsActivity().getCurrentSound().getNameString());
	}

	/**
	 * Each case acts on the sound stored by onCreateContextMenu. Ids not matched here fall through
	 * to the superclass, which returns false when nothing handles them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_favorite:
			addToFavorites();
			return true;
		case R.id.remove_favorite:
			removeFromFavorites();
			return true;
		case R.id.show_video:
			getSoundsActivity().showVideo();
			return true;
		case R.id.add_to_playlist:
			getSoundsActivity().addToPlaylist();
			// The playlist fragment is held statically and may not exist yet, so it is only
			// refreshed when present.
			if (MainActivity.fragPlaylist != null) {
				MainActivity.fragPlaylist.updateNotice();
				MainActivity.fragPlaylist.invalidateViews();
			}
			return true;
		case R.id.repeated_play:
			getSoundsActivity().playEternallyOption();
			return true;
		case R.id.phone_ringtone:
			getSoundsActivity().setPhoneRingtone();
			return true;
		case R.id.notification_ringtone:
			getSoundsActivity().setNotificationRingtone();
			return true;
		case R.id.alarm_ringtone:
			getSoundsActivity().setAlarmRingtone();
			return true;
		case R.id.contact_ringtone:
			getSoundsActivity().setContactRingtone();
			return true;
		case R.id.share_sound:
			getSoundsActivity().shareSoundOption();
			return true;
		case R.id.share_sound_link:
			getSoundsActivity().shareSoundLinkOption();
			return true;
		case R.id.prank_mode:
			getSoundsActivity().prankMode();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The activity first updates the favorites. Then every fragment that is currently held is
	 * redrawn from the new data, and the favorites tab also refreshes its notice. Each static
	 * reference is null-checked, because any of them may not have been created.
	 */
	protected void addToFavorites() {
		getSoundsActivity().addToFavorites();
		if (MainActivity.fragFavorites != null) {
			MainActivity.fragFavorites.updateNotice();
			MainActivity.fragFavorites.invalidateViews();
		}
		if (MainActivity.fragAllSounds != null)
			MainActivity.fragAllSounds.invalidateViews();
		if (SearchActivity.fragResults != null)
			SearchActivity.fragResults.invalidateViews();
		if (MainActivity.fragPopular != null)
			MainActivity.fragPopular.invalidateViews();
	}

	/**
	 * Mirrors addToFavorites: update through the activity, then refresh the same fragments in the
	 * same order.
	 */
	protected void removeFromFavorites() {
		getSoundsActivity().removeFromFavorites();
		if (MainActivity.fragFavorites != null) {
			MainActivity.fragFavorites.updateNotice();
			MainActivity.fragFavorites.invalidateViews();
		}
		if (MainActivity.fragAllSounds != null)
			MainActivity.fragAllSounds.invalidateViews();
		if (SearchActivity.fragResults != null)
			SearchActivity.fragResults.invalidateViews();
		if (MainActivity.fragPopular != null)
			MainActivity.fragPopular.invalidateViews();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Redrawing on resume shows favorite or playlist changes made while this fragment was not
		// visible.
		invalidateViews();
	}

	/**
	 * Does nothing before the view exists. Only one of grid or list is inflated, so both ids are
	 * looked up and a missing one is skipped. The adapter is cast to BaseAdapter, so both adapters
	 * must extend it.
	 */
	public void invalidateViews() {
		if (getView() == null)
			return;
		
		GridView gridview = (GridView)getView().findViewById(R.id.grid);
		if (gridview != null && gridview.getAdapter() != null) {
			((BaseAdapter) gridview.getAdapter()).notifyDataSetChanged();
			gridview.invalidateViews();
		}

		ListView listview = (ListView)getView().findViewById(R.id.list);
		if (listview != null && listview.getAdapter() != null) {
			((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
			listview.invalidateViews();
		}
	}

	/**
	 * Throws ClassCastException if the fragment is attached to any activity that is not a
	 * SoundsActivity.
	 */
	protected SoundsActivity getSoundsActivity() {
		return (SoundsActivity) super.getActivity();
	}

}
