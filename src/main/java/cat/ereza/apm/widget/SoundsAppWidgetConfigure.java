/*
 * Serves as the configuration screen for a home-screen widget. It reuses the app's sound activity
 * with the volume controls and ads turned off, and shows one SelectFragment for the widget id
 * taken from the launching intent. Its static helpers store and read each widget's chosen value in
 * shared preferences, under a key made from a fixed prefix and the widget id.
 * SoundsAppWidgetProvider reads that value back to label, color and play the widget.
 */
package cat.ereza.apm.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cat.ereza.apm.R;
import cat.ereza.apm.activities.SoundsActivity;
import cat.ereza.apm.fragments.SelectFragment;
import cat.ereza.apm.util.Tracker;

import com.actionbarsherlock.app.ActionBar;

public class SoundsAppWidgetConfigure extends SoundsActivity {
    StupidPagerAdapter stupidPagerAdapter;
    ViewPager viewPager;

    private static final String PREFS_NAME = "cat.ereza.apm.SoundsAppWidgetProvider";
    private static final String PREF_PREFIX_KEY = "cat.ereza.apm_";
    
    static SelectFragment fragSelect;

    public void onCreate(Bundle savedInstanceState) {
        // defaultOnCreate is raised only around the base onCreate and cleared right after, so it
        // is set during that call alone.
        defaultOnCreate = true;
        super.onCreate(savedInstanceState);
        defaultOnCreate = false;
        
        // Setting a canceled result first means that leaving before a choice is saved makes the
        // system discard the new widget.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.main);
		
        //Hide the volume layout
        findViewById(R.id.volume_layout).setVisibility(View.GONE);
		
		// Set up the action bar
		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setTitle(R.string.app_name_short);
		actionBar.setSubtitle(R.string.widget_subtitle);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid widget id there is nothing to configure, so the activity is closed.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
		
        stupidPagerAdapter = new StupidPagerAdapter(getSupportFragmentManager(), mAppWidgetId);

        viewPager = (ViewPager) findViewById(R.id.tabs);
        viewPager.setAdapter(stupidPagerAdapter);

        viewPager.setCurrentItem(0);		
    }

	@Override
	protected void createAdView() {
		//Don't display ads on the widget config
	}
	
	@Override
    protected void destroyAdView() {
		//Do nothing
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Tracker.trackView("Add widget screen");
	}

    // Write the prefix to the SharedPreferences object for this widget
    public static void saveTitlePref(Context context, int appWidgetId, String text) {
        // commit writes synchronously; the key for widget 12 is "cat.ereza.apm_12".
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        prefs.commit();
    }

    // Read the prefix from the SharedPreferences object for this widget.
    // If there is no preference saved, return an empty string
    public static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // A widget with nothing stored yields an empty string, never null, so callers can call
        // equals on the result directly.
        String prefix = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (prefix != null) {
            return prefix;
        } else {
            return "";
        }
    }

	public class StupidPagerAdapter extends FragmentPagerAdapter {
    	int mAppWidgetId;
    	
		public StupidPagerAdapter(FragmentManager fm, int mAppWidgetId) {
			super(fm);
			this.mAppWidgetId = mAppWidgetId;
		}

		@Override
		public Fragment getItem(int i) {
			// Each call stores the new fragment in the static fragSelect and replaces any earlier
			// one.
			fragSelect = new SelectFragment();
			fragSelect.setAppWidgetId(mAppWidgetId);
			return fragSelect;
		}

		@Override
		public int getCount() {
			return 1;
		}
	}

	static void deleteTitlePref(Context context, int appWidgetId) {
		//Do nothing: the stored preference is kept
	}

}
