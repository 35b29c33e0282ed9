/*
 * Shows the preference screen built from XML and listens for preference changes while the screen
 * exists. A change to "language" refreshes the locale held by Sounds, stops listening and closes
 * the screen. finish is overridden to log the current settings on every close, both this path and
 * a normal back. The listener is registered in onCreate and removed in onDestroy as well.
 */
package cat.ereza.apm.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.globals.SoundsGlobals;
import cat.ereza.apm.util.Tracker;

import java.util.Arrays;
import java.util.Locale;

/**
 * The activity in which preferences are shown to the user.
 * 
 */
public class OptionsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onResume() {
		super.onResume();
		// Track view
		Tracker.trackView("Options screen");
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        // Removed on the language path below, or when the screen is destroyed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
    }

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = findPreference(key);
        // findPreference returns null for keys that are not on this screen, and those changes are
        // ignored.
        if (pref != null && pref.getKey() != null) {
	        if (pref.getKey().equals("language")) {
	            // Update config
	            Sounds.getInstance().refreshLocale();
	            // The listener is removed before closing, so no further changes reach a screen
	            // that is finishing.
	            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	            finish();
	        }
        }
		
	}
	
	@Override
	public void finish() {
		// Log options when finishing options screen
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    String lang = settings.getString("language", "");
	    // An empty stored language is logged as the device language if SUPPORTED_LANGUAGES
	    // contains it, and as "en" otherwise.
	    if (lang.equals("")) {
	        if (Arrays.asList(SoundsGlobals.SUPPORTED_LANGUAGES).contains(Locale.getDefault().getLanguage())) {
	            lang = Locale.getDefault().getLanguage();
	        } else {
	            lang = "en";
	        }
	    }
		// Keys that were never set are logged with their default of false.
		Tracker.trackEvent("Save options", null,
				"Show as list: " + String.valueOf(settings.getBoolean("show_as_list", false)) + "; " +
				"Don't show color buttons: " + String.valueOf(settings.getBoolean("dont_show_color_buttons", false)) + "; " +
				"Max volume on start: " + String.valueOf(settings.getBoolean("set_sound_to_max", false)) + "; " +
				"Language: " + lang);
		super.finish();
	}
}
