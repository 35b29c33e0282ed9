/*
 * Runs a search from an incoming search intent over the full sound list, stores the matches in the
 * shared Sounds singleton, and shows them through a one-page ViewPager whose only page is a
 * results fragment. onCreate runs the search before it builds the pager, so the stored matches are
 * already in place when the fragment is created. The number of matches is sent to the tracker with
 * the query. The ad hooks do nothing and onSearchRequested returns false.
 */
package cat.ereza.apm.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.fragments.WhatsAppSelectResultsFragment;
import cat.ereza.apm.helpers.Sound;
import cat.ereza.apm.util.Normalizer;
import cat.ereza.apm.util.Tracker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class SelectSearchActivity extends SoundsActivity {

	StupidPagerAdapter stupidPagerAdapter;
	ViewPager viewPager;

	/**
	 * Static, so every instance of this activity shares it; it is overwritten each time the
	 * adapter creates a page.
	 */
	static WhatsAppSelectResultsFragment fragResults;

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            The saved state from the previous execution (if any).
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The flag is true only while the parent's onCreate runs and is cleared right after, so
		// later code sees it false.
		defaultOnCreate = true;
		super.onCreate(savedInstanceState);
		defaultOnCreate = false;

		setContentView(R.layout.main);
		findViewById(R.id.volume_layout).setVisibility(View.GONE);

		Intent intent = getIntent();
		// Stays empty when the intent is not a search, so the subtitle shows only the label and a
		// trailing space.
		String query = "";
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			searchSound(query);
			// The count is the size of the list that searchSound has just stored.
			Tracker.trackEvent("Search sound", "WhatsApp sharer search", query, Long.valueOf(Sounds.getInstance().getSelectFoundSounds().size()));
		}

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.app_name_short);
		actionBar.setSubtitle(this.getString(R.string.search_results_for) + " " + query);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		stupidPagerAdapter = new StupidPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.tabs);
		viewPager.setAdapter(stupidPagerAdapter);
		viewPager.setCurrentItem(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tracker.trackView("WhatsApp sharer screen - Search screen");
	}

	private void searchSound(String query) {
		// The query is lowercased in the Sounds locale, stripped of marks and split on single
		// spaces. For example, "Hola Món" gives ["hola", "mon"], and a sound matches only if both
		// words occur in its name plus search text. An empty query splits to one empty word, which
		// every text contains, so all sounds match.
		String queryWords[] = this.removeDiacriticalMarks(query.toLowerCase(Sounds.getInstance().getLocale())).split(" ");
		String namesString;
		List<Sound> foundSounds = new ArrayList<Sound>();
		boolean checkPassed;

		for (int i = 0; i < Sounds.getInstance().getSoundsEnum().size(); i++) {
			checkPassed = true;
			namesString = this.getString(Sounds.getInstance().getSoundsEnum().get(i).getNameString()) + " "
					+ this.getString(Sounds.getInstance().getSoundsEnum().get(i).getSearchText());
			for (int j = 0; j < queryWords.length; j++) {
				// The candidate text gets the same lowercasing and stripping as the query, so both
				// sides are compared in the same form.
				if (!this.removeDiacriticalMarks(namesString.toLowerCase(Sounds.getInstance().getLocale())).contains(queryWords[j])) {
					checkPassed = false;
				}
			}
			if (checkPassed) {
				foundSounds.add(Sounds.getInstance().getSoundsEnum().get(i));
			}
		}
		// Replaces the stored list even when nothing matched.
		Sounds.getInstance().setSelectFoundSounds(foundSounds);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	protected void destroyAdView() {
	}

	@Override
	protected void createAdView() {
	}

	public class StupidPagerAdapter extends FragmentPagerAdapter {

		public StupidPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// getCount is 1, so this is only asked for position 0.
			fragResults = new WhatsAppSelectResultsFragment();
			return fragResults;
		}

		@Override
		public int getCount() {
			return 1;
		}
	}

	public String removeDiacriticalMarks(String string) {
		// After normalizing to the NFD form, characters in the combining diacritical marks block
		// are removed, then inverted exclamation and question marks and apostrophes are dropped.
		return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").replace("¡", "").replace("¿", "").replace("'", "");
	}

}
