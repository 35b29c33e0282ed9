package cat.ereza.apm.activities;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.fragments.WhatsAppFavoritesSelectFragment;
import cat.ereza.apm.fragments.WhatsAppSelectFragment;
import cat.ereza.apm.util.Tracker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

/**
 * The activity in which the user selects a sound to share on WhatsApp.
 * 
 */
public class SelectActivity extends SoundsActivity implements ActionBar.TabListener {
	
	// This is needed by fragments (swipeables)
	SectionsPagerAdapter sectionsPagerAdapter;
	ViewPager viewPager;
	
	/**
	 * This stays true while onCreate restores the last tab, so the restore is not logged as a user
	 * choice; onResume logs the tab instead.
	 */
	private boolean disableTracking = false;
	
	// Manage fragments
	static WhatsAppSelectFragment fragAllSounds;
	static WhatsAppSelectFragment fragFavorites;
	static SelectActivity instance;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// defaultOnCreate is true only for the duration of the superclass onCreate call.
		defaultOnCreate = true;
		super.onCreate(savedInstanceState);
		defaultOnCreate = false;
		
		// Set the corresponding layout file
		setContentView(R.layout.main);
		
		// Hide the volume controls
		findViewById(R.id.volume_layout).setVisibility(View.GONE);
		
		// Get the last open tab
		String lastTab = Sounds.getInstance().getLastSelectTab();
		
		disableTracking = true;
		
		// Set the action bar with tabs
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setTitle(R.string.app_name_short);
		actionBar.setSubtitle(R.string.whatsapp_subtitle);
		
		// Manage fragments (swipeables)
		sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);
		viewPager = (ViewPager) findViewById(R.id.tabs);
		
		// Define swipeables
		viewPager.setAdapter(sectionsPagerAdapter);
		// The page count follows the tab count, which is still zero here. The notifyDataSetChanged
		// call after the tabs are added is what makes both pages appear.
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// When swiping between different sections, select the corresponding tab.
				actionBar.setSelectedNavigationItem(position);
			}
		});
		
		// Add tabs to both swipeables and actionbar
		ActionBar.Tab tab = actionBar.newTab().setText(getString(R.string.tab_all_sounds)).setIcon(R.drawable.tab_all_sounds).setTag("all_sounds").setTabListener(this);
		actionBar.addTab(tab);
		tab = actionBar.newTab().setText(getString(R.string.tab_favorites)).setIcon(R.drawable.tab_favorites).setTag("favorites").setTabListener(this);
		actionBar.addTab(tab);		
		sectionsPagerAdapter.notifyDataSetChanged();
		
		// Tags are compared with the stored tab. selectTab goes through onTabSelected, which moves
		// the pager. If lastTab is null or unknown, the first tab stays selected.
		for (int i = 0; i < getSupportActionBar().getTabCount(); i++) {
			if (getSupportActionBar().getTabAt(i).getTag().equals(lastTab))
				getSupportActionBar().selectTab(getSupportActionBar().getTabAt(i));
		}
		
		disableTracking = false;
		
		// Set the instance of this activity
		instance = this;
		
	}
	
	@Override
	protected void createAdView() {
		// No ads on this screen
	}
	
	@Override
	protected void destroyAdView() {
		// No ads on this screen
	}
	
	/**
	 * Kept so that onSearchRequested can expand the search item after the menu is built.
	 */
	private Menu menu;
	
	/**
	 * Load the action bar menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu myMenu) {
		// The menu is cleared first so repeated calls do not duplicate the inflated items.
		if (myMenu != null)
			myMenu.clear();
		
		getSupportMenuInflater().inflate(R.menu.select_menu, myMenu);
		
		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) myMenu.findItem(R.id.search_sound).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		
		menu = myMenu;

		return true;
	}
	
	/**
	 * Capture menu selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
			case R.id.search_sound:
				onSearchRequested();
				returnValue = true;
				break;
			default:
				// It was not our item
				returnValue = super.onOptionsItemSelected(item);
				break;
		}
		return returnValue;
	}
	
	/**
	 * Expand the search view of the action bar instead of the default search.
	 */
	@Override 
	public boolean onSearchRequested () {   
		// Before the options menu exists nothing expands. It still returns true, so the default
		// search never starts.
		if (menu != null)
			menu.findItem(R.id.search_sound).expandActionView();
		return true;
	}
	
	/**
	 * Manages fragment (swipeables)
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		SelectActivity activity = null;

		public SectionsPagerAdapter(FragmentManager fm, SelectActivity activity) {
			super(fm);
			this.activity = activity;
		}

		@Override
		public Fragment getItem(int i) {
			// The fragment is chosen by tab tag, not position. An unknown tag returns null.
			ActionBar.Tab tab = activity.getSupportActionBar().getTabAt(i);
			Fragment ret = null;
			if (tab.getTag().equals("all_sounds")) {
				fragAllSounds = new WhatsAppSelectFragment();
				ret = fragAllSounds;
			} else if (tab.getTag().equals("favorites")) {
				fragFavorites = new WhatsAppFavoritesSelectFragment();
				ret = fragFavorites;
			}
			return ret;
		}

		@Override
		public int getCount() {
			return activity.getSupportActionBar().getTabCount();
		}

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ftr) { }

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ftr) {
		// The tab is stored even during the onCreate restore; only the tracking is skipped.
		Sounds.getInstance().setLastSelectTab((String) tab.getTag());
		viewPager.setCurrentItem(tab.getPosition());
		if (!disableTracking)
			trackSelectedTab((String) tab.getTag());
	}

	private void trackSelectedTab(String tag) {
		// Track selected tab
		if (tag.equals("all_sounds")) {
			Tracker.trackView("WhatsApp sharer screen - All sounds tab");
		} else if (tag.equals("favorites")) {
			Tracker.trackView("WhatsApp sharer screen - Favorites tab");
		}
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ftr) { }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Track selected tab
		trackSelectedTab(Sounds.getInstance().getLastSelectTab());
	}
	
	/**
	 * Provides static access to the Activity instance
	 * @return instance
	 */
	public static SelectActivity accessInstance() {
		// Returns the most recently created instance, and null before any onCreate has run.
		return instance;
	}
	
}
