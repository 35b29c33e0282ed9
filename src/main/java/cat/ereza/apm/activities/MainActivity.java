package cat.ereza.apm.activities;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.fragments.AllSoundsFragment;
import cat.ereza.apm.fragments.FavoritesFragment;
import cat.ereza.apm.fragments.PlaylistFragment;
import cat.ereza.apm.fragments.PopularFragment;
import cat.ereza.apm.globals.SoundsEnum;
import cat.ereza.apm.helpers.Sound;
import cat.ereza.apm.util.Tracker;
import cat.ereza.apm.util.iab.IabHelper;
import cat.ereza.apm.util.iab.IabResult;
import cat.ereza.apm.util.iab.Purchase;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.Date;
import java.util.Random;

/**
 * The Main activity.
 */
public class MainActivity extends SoundsActivity implements ActionBar.TabListener {
	// Each of the tabs has a Fragment
	public static AllSoundsFragment fragAllSounds;
	/**
	 * Set by the pager adapter each time it creates or restores a page, so each field holds the
	 * page on screen. Null until that page exists, which is why the static helpers check for null.
	 */
	public static FavoritesFragment fragFavorites;
	public static PlaylistFragment fragPlaylist;
	public static PopularFragment fragPopular;
	
	/** This object must present as defined
	 * in order to correctly build the tab view pager 
	 */
	SectionsPagerAdapter sectionsPagerAdapter;
	
	/** This object must present as defined
	 * in order to correctly build the tab view pager 
	 */
	ViewPager viewPager;
	
	/** If activated, the selected tab will not be tracked in Analytics.
	 * 
	 * <p>This is done mainly on launch, as we must correctly build the tabs
	 * and we do not want to track every single one of them.</p>
	 */
	private boolean disableTracking = false;
	
    /** Creates or reuses the activity, and sets the different tabs
     * @param savedInstanceState a Bundle, possibly with saved previous instance
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Read before the tabs are added: adding the first tab selects it, and onTabSelected would
        // then overwrite the stored tab.
        final String lastTab = Sounds.getInstance().getLastTab();
        
        // Keeps the automatic selections below from being tracked; onResume tracks the restored
        // tab once instead.
        disableTracking = true;
        
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setTitle(R.string.app_name_short);
        
        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.tabs);
        viewPager.setAdapter(sectionsPagerAdapter);
        // Large enough that all four pages stay alive, so their fragments are not destroyed when
        // the user switches tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        	@Override
        	public void onPageSelected(int position) {
        		// The pager and the tabs mirror each other. Selecting the tab that is already
        		// current only reaches the empty onTabReselected, so this does not loop.
        		actionBar.setSelectedNavigationItem(position);
        	}
        });
        
        // These tags are also matched in getItem, onResume, trackSelectedTab and the stored last
        // tab, so they must stay identical in all of them.
        ActionBar.Tab tab = actionBar.newTab()
            .setText(getString(R.string.tab_all_sounds))
            .setIcon(R.drawable.tab_all_sounds)
            .setTag("all_sounds")
            .setTabListener(this);
        actionBar.addTab(tab);
        
        tab = actionBar.newTab()
            .setText(getString(R.string.tab_favorites))
            .setIcon(R.drawable.tab_favorites)
            .setTag("favorites")
            .setTabListener(this);
        actionBar.addTab(tab);
        
        tab = actionBar.newTab()
            .setText(getString(R.string.tab_playlist))
            .setIcon(R.drawable.tab_playlist)
            .setTag("playlist")
            .setTabListener(this);
        actionBar.addTab(tab);
        
        tab = actionBar.newTab()
            .setText(getString(R.string.tab_popular))
            .setIcon(R.drawable.tab_popular)
            .setTag("popular")
            .setTabListener(this);
        actionBar.addTab(tab);
        
        // getCount reads the tab count, which was zero when the adapter was set, so the pager must
        // be told about the new tabs.
        sectionsPagerAdapter.notifyDataSetChanged();
        
        // If the stored tag matches no tab, the first tab stays selected.
        for (int i = 0; i < getSupportActionBar().getTabCount(); i++) {
        	if (getSupportActionBar().getTabAt(i).getTag().equals(lastTab)) {
        		getSupportActionBar().selectTab(getSupportActionBar().getTabAt(i));
        	}
        }
        
        disableTracking = false;
        
        // Help opens only on the first launch; the flag is set right after the help screen starts.
        if (!Sounds.getInstance().hasRunOnce()) {
        	showHelp();
        	Sounds.getInstance().setHasRunOnce();
        }
    }
    
    /** Custom function to know if we are in tablet.
     * @return true if we are in a tablet, otherwise false.
     */
    @SuppressLint("InlinedApi")
	private boolean isTablet() {
    	// Only the extra-large size class counts as a tablet.
    	return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
    
    /** Launches the Help activity */
    private void showHelp() {
		startActivity(new Intent(this, HelpActivity.class));
	}
    
    /** Creates the options menu, and shows a couple of icons in view.
     * @param menu a Menu with the different options
     * @return always true
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Clearing first keeps items from being added twice when the menu is created again.
		if(menu!= null){
			menu.clear();
		}
		
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.search_sound).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		
		if (Sounds.getInstance().isPremium()) {
			menu.removeItem(R.id.buy_pro);
		}
		
		// Kept so onSearchRequested can reach the search item. It is null until the menu has been
		// created once.
		this.menu = menu;
		
		return true;
	}
	/** Launches the different activities depending on which menu element has been picked */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.search_sound:
	    	onSearchRequested();
	        break;
	    case R.id.help:
	    	showHelp();
	    	break;
	    case R.id.options:
	    	openOptions();
	        break;
	    case R.id.random_sound:
	    	playRandomSound();
	    	break;
	    case R.id.buy_pro:
	    	// A purchase starts only once billing setup is done and no other billing operation is
	    	// running; otherwise an error toast is shown.
	    	if (mHelper != null && mHelper.isSetupDone() && !mHelper.isAsyncInProgress()) {
				Tracker.trackEvent("Open remove ads IAB", null, null);
				// The SKU must match the one checked in the purchase listener. The request code
				// must differ from 42 so that onActivityResult passes the result to the helper.
				mHelper.launchPurchaseFlow(this, "remove_ads", 10001, mPurchaseFinishedListener);
	    	} else {
				Toast.makeText(getBaseContext(), R.string.error_market_unknown, Toast.LENGTH_SHORT).show();
			}
	    	break;
	    case R.id.about:
	    	showAbout();
	        break;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
	/** Opens the Search widget on the action bar */
	@Override
	public boolean onSearchRequested() {
		if (menu != null) menu.findItem(R.id.search_sound).expandActionView();
	    return true;
	}
	
	/** Listens for the result of the in-app purchase. */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    @Override
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    {
	        if (result.isFailure()) {
				Toast.makeText(MainActivity.this, R.string.error_market_failed, Toast.LENGTH_SHORT).show();
		        return;
	        } else if (purchase.getSku().equals("remove_ads")) {
				Sounds.getInstance().setIsPremium(true);
				// Track the purchase in Google Analytics
				Tracker.trackPurchase(purchase.getOrderId(), purchase.getSku(), "Remove ads", "Remove ads", "In-app purchase", 0.95F);
				destroyAdView();
	        }
	    }
	};
	
	private Menu menu;
	
	/** Launches all the needed to play a random sound and automatically continue after it has finished playing.
	 * <p>Also tracks an event in Analytics</p>
	 */
	private void playRandomSound() {
		Tracker.trackEvent("Play random sounds", null, null);
		
		playRandomCallback();
	}
	
	/** Executed when playing a random sound and continuing between them.
	 */
	private void playRandomCallback() {
		Random generator = new Random( new Date().getTime() );
		// The index is drawn from the size of SoundsEnum.sounds but used on getSoundsEnum(), so
		// the two must have the same length.
		Sound currentSound = Sounds.getInstance().getSoundsEnum().get(generator.nextInt(SoundsEnum.sounds.size()));
		AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// At zero music volume a muted toast replaces the sound name, but the sound still plays.
		if (currentVolume == 0) {
			Toast.makeText(getBaseContext(), R.string.sound_muted, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, currentSound.getNameString(), Toast.LENGTH_SHORT).show();
		}
		
        // Each completion picks and starts another random sound, so playback goes on with no count
        // limit.
        Sounds.getInstance().playWithOnCompletion(currentSound.getSoundResource(), new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playRandomCallback();
			}
		});
    }
	
	/** Shows the About Activity */
    private void showAbout() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);		
	}
	
    /** Shows the Options Activity */
	private void openOptions() {
		startActivityForResult(new Intent(this, OptionsActivity.class), 42);
	}
	
	/** If the results come from another activity, they are processed here. */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the options screen restarts this activity, whatever the result code, so
		// changed options take effect.
		if (requestCode == 42) {
			finish();
			startActivity(getIntent());
		}
	    // Pass on the activity result to the helper for handling
		else if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	    	// Not handled, so handle it ourselves
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	 }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Tracking on resume
     */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Tracks the current tab here because tracking was turned off while the tabs were built in
		// onCreate.
		trackSelectedTab(Sounds.getInstance().getLastTab());
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Upright rotations show the tab labels; sideways rotations clear them on both phones and
        // tablets, leaving only the icons.
        if ((display.getRotation() == Surface.ROTATION_0) || (display.getRotation() == Surface.ROTATION_180)) {
        	for (int i = 0; i < getSupportActionBar().getTabCount(); i++) {
        		if (getSupportActionBar().getTabAt(i).getTag().equals("all_sounds")) {
        			getSupportActionBar().getTabAt(i).setText(R.string.tab_all_sounds);
        		} else if (getSupportActionBar().getTabAt(i).getTag().equals("favorites")) {
        			getSupportActionBar().getTabAt(i).setText(R.string.tab_favorites);
        		} else if (getSupportActionBar().getTabAt(i).getTag().equals("playlist")) {
        			getSupportActionBar().getTabAt(i).setText(R.string.tab_playlist);
        		} else if (getSupportActionBar().getTabAt(i).getTag().equals("popular")) {
        			getSupportActionBar().getTabAt(i).setText(R.string.tab_popular);
        		}
        	}
        } else if ((!isTablet()) || (isTablet() && ((display.getRotation() == Surface.ROTATION_90) || (display.getRotation() == Surface.ROTATION_270)))) {
        	for (int i = 0; i < getSupportActionBar().getTabCount(); i++) {
        		getSupportActionBar().getTabAt(i).setText("");
        	}
        }
	}
	
	/** When a tag is selected, the main view is switched to it and it is tracked.
	 * @param tab the tab to pass focus to
	 * @param ftr a FragmentTransaction.
	 */
	@Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ftr) {
		// Stored on every selection, including the automatic ones in onCreate, which is why the
		// last tab is read before the tabs are added.
		Sounds.getInstance().setLastTab((String) tab.getTag());
        viewPager.setCurrentItem(tab.getPosition());
		
		if (!disableTracking) {
			trackSelectedTab((String) tab.getTag());
		}
    }
    
    /** The tab or screen that has been selected is tracked
     * @param tag the tab's tag
     */
    private void trackSelectedTab(String tag) {
		if (tag.equals("all_sounds")) {
			Tracker.trackView("Main screen - All sounds tab");
		} else if (tag.equals("favorites")) {
			Tracker.trackView("Main screen - Favorites tab");
		} else if (tag.equals("playlist")) {
			Tracker.trackView("Main screen - Playlist tab");
		} else if (tag.equals("popular")) {
			Tracker.trackView("Main screen - Most popular tab");
		}
    }

    /** This part has a deliberately empty implementation.
     * <p>When a tab is focused and another is unselected, actually we don't do anything.</p>
     * @param tab the Tab object that was selected
     * @param ftr a FragmentTransaction
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ftr) {}
    
    /** This part has a deliberately empty implementation. */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ftr) {}
    
    /**
     * Does nothing until the playlist page has been created.
     */
    public static void passPlayPlaylist() {
    	if (fragPlaylist != null) {
			fragPlaylist.playPlaylist(true);
		}
    }
    
    public static void passStopPlaylist() {
		if (fragPlaylist != null) {
			fragPlaylist.stopPlaying();
		}
    }
    
    /**
     * A FragmentPagerAdapter that returns a fragment corresponding to
     * one of the sections/tabs/pages of the APM
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
    	MainActivity activity = null;
    	
		public SectionsPagerAdapter(FragmentManager fm, MainActivity activity) {
			super(fm);
			this.activity = activity;
		}

		@Override
		public Fragment getItem(int i) {
			// The page type comes from the tag of the tab at this position, so the tab order sets
			// the page order. An unknown tag yields null.
			ActionBar.Tab tab = activity.getSupportActionBar().getTabAt(i);
			
			Fragment fragment = null;
			
			if (tab.getTag().equals("all_sounds")) {
				fragAllSounds = new AllSoundsFragment();
				fragment = fragAllSounds;
			} else if (tab.getTag().equals("favorites")) {
				fragFavorites = new FavoritesFragment();
				fragment = fragFavorites;
			} else if (tab.getTag().equals("playlist")) {
				fragPlaylist = new PlaylistFragment();
				fragment = fragPlaylist;
			} else if (tab.getTag().equals("popular")) {
				fragPopular = new PopularFragment();
				fragment = fragPopular;
			}
			
			return fragment;
		}

		/**
		 * A recreated activity gets its pages back from the fragment manager without getItem, so
		 * the fields are also set from the page returned here.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int i) {
			Object fragment = super.instantiateItem(container, i);
			if (fragment instanceof AllSoundsFragment) {
				fragAllSounds = (AllSoundsFragment) fragment;
			} else if (fragment instanceof FavoritesFragment) {
				fragFavorites = (FavoritesFragment) fragment;
			} else if (fragment instanceof PlaylistFragment) {
				fragPlaylist = (PlaylistFragment) fragment;
			} else if (fragment instanceof PopularFragment) {
				fragPopular = (PopularFragment) fragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Follows the tab count, so it is zero until the tabs are added in onCreate.
			return activity.getSupportActionBar().getTabCount();
		}
    }
}
