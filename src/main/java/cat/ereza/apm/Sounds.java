/*
 * Holds the app-wide state of a sound board: it is the Application object, reached through a
 * static instance, and it owns the single MediaPlayer, the sorted sound list, and the favorites,
 * current playlist, saved playlists, tabs and premium flag kept in the default SharedPreferences.
 * onCreate must run first: it migrates older preference layouts, sets the locale so the sound list
 * sorts in the chosen language, then loads favorites and tabs. Sound lists are stored as names
 * joined by ';', and saved playlists as "name:sounds" entries joined by '='. Each play call stops
 * the previous player before creating a new one.
 */
package cat.ereza.apm;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.Toast;

import cat.ereza.apm.globals.SoundsEnum;
import cat.ereza.apm.globals.SoundsGlobals;
import cat.ereza.apm.helpers.Sound;
import cat.ereza.apm.util.SoundStringComparator;

import com.google.analytics.tracking.android.GAServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * ACRA sends crash reports as JSON with an HTTP PUT and basic authentication.
 */
@ReportsCrashes(formKey = "",
        formUri = "http://acra.example/acra-soundsapps/_design/acra-storage/_update/report",
        reportType = HttpSender.Type.JSON,
        httpMethod = HttpSender.Method.PUT,
        formUriBasicAuthLogin="reporter",
        formUriBasicAuthPassword="REPORTER_PASSWORD"
)
public class Sounds extends Application {
	
	private Locale locale = null;
	MediaPlayer mediaPlayer;
	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	static Sounds instance;
	List<Sound> favorites;
	List<Sound> currentPlaylist;
	String lastTab;
	String lastSelectTab;
	List<Sound> foundSounds;
	List<Sound> selectFoundSounds;
	/**
	 * Tracks what this class last started or stopped, which can differ from the player's own
	 * state; isSoundBeingPlayed asks the player instead.
	 */
	boolean isPlaying = false;
	boolean inSearch = false;
	List<Sound> popularSounds;
	List<Sound> soundsEnum;
	
	/**
	 * Stays true only during the first refreshLocale call, so that call does not clear a sound
	 * list that has not been built yet.
	 */
	private boolean firstRun = true;
	
	
	@Override
	public void onCreate() {		
		super.onCreate();
		instance = this;
		ACRA.init(this);
		
		// Migration runs before any preference is read, so the keys read below already exist in
		// their current layout.
		this.migrateFromLegacy();
		
		// The locale has to be set before favorites are loaded, because loading builds the sound
		// list and sorts it in the current language.
		this.refreshLocale();
		this.firstRun = false;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		this.favorites = getSoundsFromStoredString(settings.getString("favorites", ""));
		
		this.lastTab = settings.getString("last_tab", "all_sounds");
		this.lastSelectTab = settings.getString("last_select_tab", "all_sounds");
		
		
	}
	
	private void migrateFromLegacy() {
		
		SharedPreferences newSettings = PreferenceManager.getDefaultSharedPreferences(this);

		// Migrate 2 to 3
		int version = newSettings.getInt("last_preference_version", 0);
		// The stored version is read only once, so a fresh install (version 0) runs all three
		// steps in order: it copies nothing from legacy settings, then writes the default
		// playlists, then checks for the key package.
		if(version < 3) {
			SharedPreferences legacySettings = this.getSharedPreferences("cat.ereza.apm", MODE_PRIVATE);
		
			SharedPreferences.Editor editor = newSettings.edit();
			editor.putInt("last_preference_version", 3);
			editor.commit();
			
			// Legacy values are copied only if the old app had run; the old inFavorites flag turns
			// into a last_tab value of "favorites" or "all_sounds".
			if( legacySettings.getBoolean("hasRunOnce", false)) {
				editor = newSettings.edit();
				editor.putString("favorites", legacySettings.getString("favorites", ""));
				editor.putBoolean("has_run_once", legacySettings.getBoolean("hasRunOnce", false));
				editor.putString("last_tab", legacySettings.getBoolean("inFavorites", false)?"favorites":"all_sounds");
				editor.commit();
			}
		}
		// Migrate 3 to 4
		if(version < 4) {
			SharedPreferences.Editor editor = newSettings.edit();
			editor.putInt("last_preference_version", 4);
			// Put a default selection of sounds in the current playlist,
			// and one example in the saved playlists
			editor.putString("current_playlist", "los_fantasmas_existen;jo_crec_que_si_i_tu;jo_crec_que_no_eh;que_mierda_de_entrevista;voste_ha_perdut_els_papers;por_que_no_te_callas;joder_que_miedo_macho");
			editor.putString("stored_playlists", "Exemple:los_fantasmas_existen;jo_crec_que_si_i_tu;jo_crec_que_no_eh;que_mierda_de_entrevista;voste_ha_perdut_els_papers;por_que_no_te_callas;joder_que_miedo_macho");
			editor.commit();		
		}
		
		// Migrate 4 to 5
		if(version < 5) {
			SharedPreferences.Editor editor = newSettings.edit();
			editor.putInt("last_preference_version", 5);
			// Track if the Pro key was previously installed and grant Pro
			boolean hasLegacyProKey = false;
			// Premium is granted only when the key package is installed and signed with the same
			// certificate as this app; if the package is missing, NameNotFoundException leaves the
			// flag false.
			try {
				PackageManager packageManager = this.getPackageManager();
				packageManager.getApplicationInfo("cat.ereza.apmkey", 0);
				hasLegacyProKey = packageManager.checkSignatures(this.getPackageName(), "cat.ereza.apmkey")
						== PackageManager.SIGNATURE_MATCH;
			} catch(PackageManager.NameNotFoundException e ) {
			}
			editor.putBoolean("is_premium", hasLegacyProKey);
			editor.commit();			
		}
		
	}
	
	public void refreshLocale() {
		Configuration config = getBaseContext().getResources().getConfiguration();
		
		String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "");
		// An empty language preference means "follow the device": its language is used when it is
		// in SUPPORTED_LANGUAGES, and English is used otherwise.
		if(lang.equals("")) {
			String deviceLang = Resources.getSystem().getConfiguration().locale.getLanguage();
			if(Arrays.asList(SoundsGlobals.SUPPORTED_LANGUAGES).contains(deviceLang)) {
				lang = deviceLang;
			} else {
				lang = "en";
			}
		}
		
        this.locale = new Locale(lang);
        Locale.setDefault(this.locale);
        config.locale = this.locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
		
		// After a language change the cached sorted list and the comparator state are cleared, so
		// the next getSoundsEnum call sorts again in the new language.
		if(!this.firstRun) {
			this.soundsEnum = null;
			SoundStringComparator.resetCompared();
		}
	}
	
	/**
	 * The result follows the order of the sorted sound list, not the stored order, and names that
	 * repeat or are unknown do not add entries; for example, "b;a;b" gives [a, b] when a sorts
	 * first.
	 */
	private List<Sound> getSoundsFromStoredString(String string) {
		List<Sound> s = new ArrayList<Sound>();
		if(string != null && !string.equals("")) {
			List<String> l = Arrays.asList(string.split(";"));
			for(int i=0;i<this.getSoundsEnum().size();i++)
			{
				if(l.contains(this.getSoundsEnum().get(i).getName())) {
					s.add(this.getSoundsEnum().get(i));
				}
			}
			return s;
		} else {
			return s;
		}
		
	}

	/**
	 * Unlike getSoundsFromStoredString, this keeps the stored order and repeats: "b;a;b" gives [b,
	 * a, b]. Names that match no sound are dropped.
	 */
	private List<Sound> getPlaylistFromStoredString(String string) {
		List<Sound> s = new ArrayList<Sound>();
		if(string != null && !string.equals("")) {
			List<String> l = Arrays.asList(string.split(";"));
			for(int i=0;i<l.size();i++)
			{
				for(int j=0;j<this.getSoundsEnum().size();j++) {
					if(l.get(i).equals(this.getSoundsEnum().get(j).getName())) {
						s.add(this.getSoundsEnum().get(j));
					}
				}
			}
			return s;
		} else {
			return s;
		}
		
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshLocale();
    }
    
    /**
     * Queued analytics hits are sent before the process ends.
     */
    @Override
    public void onTerminate() {
    	this.stopPlaying();
    	GAServiceManager.getInstance().dispatch();
    	super.onTerminate();
    }
    
    /**
     * MediaPlayer.create returns null when it cannot build a player, so the start call throws the
     * NullPointerException handled below, and mediaPlayer is left null.
     */
    public synchronized void playSong(int songId) {
    	try {
    		if(this.isPlaying) {
    			this.stopPlaying();
    		}
    		this.mediaPlayer = MediaPlayer.create(this.getBaseContext(), songId);
    		this.mediaPlayer.start();
    		this.isPlaying = true;
    	} catch(NullPointerException e) {
    		Toast.makeText(getBaseContext(), R.string.unable_to_play, Toast.LENGTH_SHORT).show();
    	} catch(Resources.NotFoundException nfe) {
    		Toast.makeText(getBaseContext(), R.string.install_corrupted, Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * The completion listener restarts the same player, so the sound loops until stopPlaying is
     * called; the null check catches a failed create.
     */
    public synchronized void playEternally(int songId) {
    	this.playSong(songId);
    	if(this.mediaPlayer != null) {
    		this.mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.start();
					isPlaying = true;
				}
			    			    
    		});
    	} else {
    		Toast.makeText(getBaseContext(), R.string.unable_to_play, Toast.LENGTH_SHORT).show();
    	}
    }
    
    public synchronized void playWithOnCompletion(int songId, MediaPlayer.OnCompletionListener onCompletionListener) {
    	this.playSong(songId);
    	if(this.mediaPlayer != null) {
    		this.mediaPlayer.setOnCompletionListener(onCompletionListener);
    	}
    }
    
    /**
     * The field is released but not cleared, so later calls may reach a released player;
     * isSoundBeingPlayed guards that case by catching IllegalStateException.
     */
    public void stopPlaying() {
    	try {
	    	if(this.mediaPlayer != null) {
		    	this.mediaPlayer.stop();
		    	this.mediaPlayer.release();
	    	}
	    	this.isPlaying = false;
    	} catch(IllegalStateException e) {
    		// stop fails in an error state; the player is released all the same
    		this.mediaPlayer.release();
    		this.isPlaying = false;
    	}
    }
    
    public boolean isSongPlaying() {
    	return this.isPlaying;
    }
    
    /**
     * A player that has been released throws IllegalStateException here, and that counts as not
     * playing.
     */
    public boolean isSoundBeingPlayed() {
    	boolean playing = false;
    	if(this.mediaPlayer != null) {
    		try {
    			playing = this.mediaPlayer.isPlaying();
    		} catch(IllegalStateException e) {
    		}
    	}
    	return playing;
    }
    
    public static Sounds getInstance() {
    	return instance;
    }
    
    public List<Sound> getFavorites() {
    	return this.favorites;
    }
    
    /**
     * The list is built from preferences on first use and cached after that.
     */
    public List<Sound> getCurrentPlaylist() {
    	if(this.currentPlaylist == null) {
			this.currentPlaylist = getPlaylistFromStoredString(
					PreferenceManager.getDefaultSharedPreferences(this).getString("current_playlist", "")
			);
    	}
    	return this.currentPlaylist;
    }
    
    /**
     * After saving, the list is rebuilt from the stored string, so the field points to a new list
     * object and callers should call getCurrentPlaylist again.
     */
    public synchronized void saveCurrentPlaylist() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("current_playlist", this.getStringFromSounds(this.currentPlaylist));
    	editor.commit();
    	
    	this.currentPlaylist = getPlaylistFromStoredString(
    	            PreferenceManager.getDefaultSharedPreferences(this).getString("current_playlist", "")
    	);
    	
    }
    
    /**
     * Reloading after the write re-sorts the favorites and removes repeats, so adding a sound that
     * is already a favorite leaves one copy.
     */
    public synchronized void addToFavorites(Sound s) {
    	this.favorites.add(s);
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("favorites", this.getStringFromSounds(this.favorites));
    	editor.commit();
    	
		this.favorites = getSoundsFromStoredString(PreferenceManager.getDefaultSharedPreferences(this).getString("favorites", ""));
		
    }
    
    public synchronized void removeFromFavorites(Sound s) {
    	this.favorites.remove(s);
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("favorites", this.getStringFromSounds(this.favorites));
    	editor.commit();
    	
		this.favorites = getSoundsFromStoredString(PreferenceManager.getDefaultSharedPreferences(this).getString("favorites", ""));
    }
    
    /**
     * Joins the sound names with ';', for example [a, b, c] gives "a;b;c"; an empty list gives "".
     */
    private String getStringFromSounds(List<Sound> sounds) {
    	String result = "";
        for(int i=0;i<sounds.size();i++) {
        	if(result.equals("")) {
        		result = sounds.get(i).getName();
        	} else {
        		result += ";"+sounds.get(i).getName();
        	}
        }
        return result;
    }
    
    /**
     * Defaults to "all_sounds" when nothing has been stored yet.
     */
    public String getLastTab() {
    	return this.lastTab;
    }
    
    public void setLastTab(String lastTab) {
    	this.lastTab = lastTab;
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("last_tab", lastTab);
    	editor.commit();
    }
    
    public String getLastSelectTab() {
    	return this.lastSelectTab;
    }
    
    public void setLastSelectTab(String lastSelectTab) {
    	this.lastSelectTab = lastSelectTab;
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("last_select_tab", lastSelectTab);
    	editor.commit();
    }    

    public List<Sound> getFoundSounds() {
    	return this.foundSounds;
    }
    
    public void setFoundSounds(List<Sound> s) {
    	this.foundSounds = s;
    }
    
    public List<Sound> getSelectFoundSounds() {
    	return this.selectFoundSounds;
    }
    
    public void setSelectFoundSounds(List<Sound> s) {
    	this.selectFoundSounds = s;
    }
    
    public boolean hasRunOnce() {
	    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("has_run_once", false);
    }
    
    public void setHasRunOnce() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("has_run_once", true);
    	editor.commit();
    }
    
    public boolean isPremium() {
    	return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_premium", false);
    }
    
    public void setIsPremium(boolean isPremium) {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("is_premium", isPremium);
    	editor.commit();
    }
    
    /**
     * Compares the id with getNameString by value and returns the first match; when nothing
     * matches, it returns the last sound in sorted order, not null.
     */
    public Sound findSoundById(int id) {
    	for(int i=0;i<this.getSoundsEnum().size();i++) {
    		if (this.getSoundsEnum().get(i).getNameString() == id) {
    			return this.getSoundsEnum().get(i);
    		}
    	}
    	// No match: fall back to the last sound
    	return this.getSoundsEnum().get(this.getSoundsEnum().size() - 1);
    }
    
    /**
     * Builds the list lazily as a sorted copy of SoundsEnum.sounds; refreshLocale clears it so it
     * is sorted again after a language change.
     */
    public List<Sound> getSoundsEnum() {
    	if(this.soundsEnum == null) {
    		this.soundsEnum = new ArrayList<Sound>(SoundsEnum.sounds);
    		Collections.sort(this.soundsEnum, new SoundStringComparator());
    	}
        return this.soundsEnum;
    }
    
    public Locale getLocale() {
    	return this.locale;
    }
    
    public List<Sound> getPopularSounds() {
		return this.popularSounds != null?this.popularSounds:new ArrayList<Sound>();
    }
    
    /**
     * Expects entries of the form "name|count" joined by ';', and each entry must contain '|'
     * followed by an integer, or the parse throws. For example, "a|12;b|3" sets the play counts of
     * a and b and keeps that order. The counts are set on the shared Sound objects from
     * getSoundsEnum.
     */
    public void setPopularSounds(String string) {
    	this.popularSounds = new ArrayList<Sound>();

    	if(string != null && !string.equals("")) {
			List<String> l = Arrays.asList(string.split(";"));
			for(int i=0;i<l.size();i++)
			{
				List<String> p = Arrays.asList(l.get(i).split("\\|"));
				for(int j=0;j<this.getSoundsEnum().size();j++)
				{
					if(p.get(0).equals(this.getSoundsEnum().get(j).getName())) {
						Sound s = this.getSoundsEnum().get(j);
						s.setNumPlays(Integer.valueOf(p.get(1)));
						this.popularSounds.add(s);
					}
				}
			}
			return;
    	} else {
    		return;
    	}
    }

    /**
     * Returns only the playlist names, in their stored order; for example, "Exemple:a;b=Mine:c"
     * gives [Exemple, Mine]. The list from Arrays.asList has a fixed size.
     */
    public List<String> getPlaylists() {
    	String strings = PreferenceManager.getDefaultSharedPreferences(this).getString("stored_playlists", "");
    	if(!strings.equals("")) {
    		String[] playlists = strings.split("=");
    		for(int i=0;i<playlists.length;i++) {
    			playlists[i] = playlists[i].substring(0,playlists[i].indexOf(":"));
    		}
    		return Arrays.asList(playlists);
    	} else {
    		return new ArrayList<String>();
    	}
    }

    /**
     * Rebuilds the stored string. With remove set, the entry whose name matches is dropped.
     * Without it, a matching entry gets the current playlist's sounds, and a new name is added at
     * the end. For example, saving "Mine" over "Exemple:a;b" gives "Exemple:a;b=Mine:" followed by
     * the current sounds.
     */
    public void savePlaylist(String name, boolean remove) {
    	String strings = PreferenceManager.getDefaultSharedPreferences(this).getString("stored_playlists", "");
    	String[] oldPlaylists = strings.split("=");
    	
    	List<String> playlists = new ArrayList<String>();
    	List<String> playlistsSounds = new ArrayList<String>();    	
    	
    	boolean matched = false;
    	
    	if(!strings.equals("")) {
    		for(int i=0;i<oldPlaylists.length;i++) {
    			String oldName = oldPlaylists[i].substring(0,oldPlaylists[i].indexOf(":"));
    			// This is false only when the name matches and remove is set, so that is the only
    			// case in which an entry is left out.
    			if(!(oldName.equals(name) && remove) || !oldName.equals(name)) {
    				playlists.add( oldName );
    			}
    			if(oldName.equals(name) && !remove) {
    				matched = true;
    				playlistsSounds.add( this.getStringFromSounds(this.getCurrentPlaylist()) );    				
    			} else {
    				if(!oldName.equals(name)) {
    					playlistsSounds.add( 
    							oldPlaylists[i].substring(oldPlaylists[i].indexOf(":") + 1) 
    					);
    				}
    			}
    		}
    	}

    	if(!matched && !remove) {
    		playlists.add(name);
    		playlistsSounds.add( this.getStringFromSounds(this.getCurrentPlaylist()) );
    	}
    	
    	String finalString = "";
    	// playlists and playlistsSounds grow together in every branch above, so index i pairs each
    	// name with its sounds.
    	for(int i=0; i<playlists.size(); i++) {
    		if(i > 0) {
    			finalString += "=";
    		}
    		finalString += playlists.get(i)+":";
    		finalString += playlistsSounds.get(i);
    	}
    	
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    	editor.putString("stored_playlists", finalString);
    	editor.commit();
    	
    }

    /**
     * The position indexes the same order as getPlaylists; the chosen playlist becomes current and
     * is saved at once.
     */
    public void changeToPlaylist(int position) {
    	this.currentPlaylist = this.getPlaylistFromStoredString(this.getPlaylistSoundsString(position));
    	this.saveCurrentPlaylist();
    }
    
    
    /**
     * Returns the text after the first ':' of the entry at that position; the position must be
     * within the number of stored entries.
     */
    private String getPlaylistSoundsString(int position) {
    	String[] playlists = PreferenceManager.getDefaultSharedPreferences(this).getString("stored_playlists", "").split("=");
    	return playlists[position].substring(playlists[position].indexOf(":") + 1);   	
    }
    
    
}
