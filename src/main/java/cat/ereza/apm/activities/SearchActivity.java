package cat.ereza.apm.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.fragments.ResultsFragment;
import cat.ereza.apm.helpers.Sound;
import cat.ereza.apm.util.Normalizer;
import cat.ereza.apm.util.Tracker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends SoundsActivity {

	/**
	 * Static and replaced each time the adapter creates or restores its single page.
	 */
	public static ResultsFragment fragResults;

	StupidPagerAdapter stupidPagerAdapter;
	ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Do the usual when an activity is created
		super.onCreate(savedInstanceState);

		// Get the intent to check for a search query
		Intent intent = getIntent();
		// Without a search action this stays empty, and the subtitle shows only the prefix.
		String mainDesc = "";
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// Search sound!			
			String query = intent.getStringExtra(SearchManager.QUERY);
			mainDesc = query;
			// The search runs before the adapter is set, so the found list is filled before the
			// page is created.
			searchSound(query);
			// Track action
			Tracker.trackEvent("Search sound", "Normal search", query, Long.valueOf(Sounds.getInstance().getFoundSounds().size()));

		}


		// Configure action bar
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.app_name_short);
		ab.setSubtitle(getString(R.string.search_results_for) + " " + mainDesc);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		// Configure fragments (swipeables)
		stupidPagerAdapter = new StupidPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.tabs);
		viewPager.setAdapter(stupidPagerAdapter);
		viewPager.setCurrentItem(0);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Track view
		Tracker.trackView("Search screen");
	}

	public class StupidPagerAdapter extends FragmentPagerAdapter {

		public StupidPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			fragResults = new ResultsFragment();
			return fragResults;
		}

		/** A recreated activity gets its page back from the fragment manager without getItem. */
		@Override
		public Object instantiateItem(ViewGroup container, int i) {
			fragResults = (ResultsFragment) super.instantiateItem(container, i);
			return fragResults;
		}

		@Override
		public int getCount() {
			return 1;
		}

	}

	/**
	 * Searches sounds, storing the results in Sounds.getInstance().getFoundSounds().
	 * @param query the words to look for
	 */
	private void searchSound(String query) {
		// The query and the sound text go through the same lowercasing and mark removal, so
		// accented and plain spellings compare equal.
		String query_lowercase = removeDiacriticalMarks(query.toLowerCase(Sounds.getInstance().getLocale()));
		// The query is split on single spaces. An empty query, or a double space, yields an empty
		// word, and contains("") is always true, so such words exclude nothing.
		String[] words_query = query_lowercase.split(" ");
		List<Sound> foundSounds = new ArrayList<Sound>();
		for (int i = 0; i < Sounds.getInstance().getSoundsEnum().size(); i++) {
			boolean valid = true;
			String cadena = getString(Sounds.getInstance().getSoundsEnum().get(i).getNameString()) + " " + getString(Sounds.getInstance().getSoundsEnum().get(i).getSearchText());
			// A sound matches only if every word appears as a substring, in any order, in its name
			// or search text.
			for (int j = 0; j < words_query.length; j++) {
				if (!removeDiacriticalMarks(cadena.toLowerCase(Sounds.getInstance().getLocale())).contains(words_query[j])) {
					valid = false;
				}
			}
			if (valid) {
				foundSounds.add(Sounds.getInstance().getSoundsEnum().get(i));
			}
		}
		Sounds.getInstance().setFoundSounds(foundSounds);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP returns to an existing MainActivity instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(intent);
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	/**
	 * We disable this method because we don't want to restart the Search Activity
	 * if it's called again from it.
	 */
	@Override
	public boolean onSearchRequested() {
		// Returning false stops a new search from starting over these results.
		return false;
	}

	public String removeDiacriticalMarks(String string) {
		// The regex drops the combining marks left by the NFD step. ¡, ¿ and apostrophes are
		// stripped too.
		return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").replace("¡", "").replace("¿", "").replace("'", "");
	}

}
