package com.garberix.filemanager.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.adapters.SearchSuggestionsAdapter;
import com.garberix.filemanager.fragments.BookmarksFragment;
import com.garberix.filemanager.fragments.SearchFragment;
import com.garberix.filemanager.providers.SuggestionProvider;
import com.garberix.filemanager.services.DeleteService;
import com.garberix.filemanager.services.ExtractService;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Prefs;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

public class SearchActivity extends AbstractFragmentActivity {

	/**
	 * Results fragment from the layout, looked up once in onCreate; all search calls and selection
	 * state go through it.
	 */
	SearchFragment fragment;
	/**
	 * Current query: set from each search intent, saved across recreation and reused when the
	 * results are refreshed.
	 */
	String query;
	/**
	 * Folder being searched: read from EXTRA_PATH on every intent and passed on when a new search
	 * is started from the toolbar.
	 */
	String path = null;
	Toolbar toolbar;
	/**
	 * Null until onPrepareOptionsMenu finds the search item, so onSearchRequested does nothing
	 * before the menu is built.
	 */
	MenuItem searchMenuItem = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Theme Selection
		if (Prefs.isDarkTheme(this)) {
			setTheme(R.style.AppThemeDark);
		}
		super.onCreate(savedInstanceState);
		// With priority 1000, EventBus delivers events to this subscriber ahead of lower-priority
		// subscribers of the same type; it is unregistered in onDestroy.
		EventBus.getDefault().register(this, 1000);
		setContentView(R.layout.activity_search);
		toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		fragment = (SearchFragment) getSupportFragmentManager()
				.findFragmentById(R.id.search_fragment);

		getSupportActionBar().setElevation(0);
		Intent queryIntent = getIntent();
		// After recreation the saved query is copied into the launch intent under "query", which
		// equals SearchManager.QUERY, so the onNewIntent call below repeats the last search rather
		// than the first.
		if (savedInstanceState != null) {
			query = savedInstanceState
					.getString("com.garberix.filemanager.activities.QUERY");
			queryIntent.putExtra("query", query);
		}

		// Sends the launch intent through the same handling as later intents, so a launch without
		// ACTION_SEARCH finishes the activity here.
		onNewIntent(queryIntent);
		loadInterstitial();
	}

	@Override
	public String getCurrentPath() {
		return path;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Read before the action check so getCurrentPath sees the latest path.
		path = intent.getStringExtra("com.garberix.filemanager.activities.EXTRA_PATH");

		// Verifies the Intent is a search.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			getSupportActionBar().setTitle(getString(R.string.searching2, query));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			try {
				if (TextUtils.isEmpty(path)) {
					path = Prefs.getStartFolder(this);
				} else {
					if (path.equals("apps://installed")) {
						path = Prefs.getStartFolder(this);
					}
				}
			} catch (Exception e) {
				path = Prefs.getStartFolder(this);
			}
			IFile currentFolder = IFile.fromPath(path);
			// Non-local folders show their storage name in the subtitle, while local or unresolved
			// ones show the raw path.
			if (currentFolder != null && !currentFolder.isLocal()) {
				getSupportActionBar().setSubtitle(
						getString(R.string.search_in_folder2,
								currentFolder.getStorageName(this)));
			} else {
				getSupportActionBar().setSubtitle(getString(R.string.search_in_folder2, path));
			}
			// Perform search here
			if (query != null && query.length() > 0) {
				// Reached only for a non-empty query: the query is stored as a recent suggestion
				// through SuggestionProvider, then the fragment starts searching; an empty query
				// sets the titles but runs no search.
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
						this, SuggestionProvider.AUTHORITY,
						SuggestionProvider.MODE);
				suggestions.saveRecentQuery(query, null);
				fragment.search(path, query);
				trackEvent("SearchActivity", "Search", "" + query, 1L);
			}
		} else {
			// Any intent without ACTION_SEARCH closes the activity.
			finish();
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, so the listeners and suggestions adapter are set
		// again on the current SearchView.
		searchMenuItem = menu.findItem(R.id.action_search);
		if (searchMenuItem != null) {

			final SearchView searchView = (SearchView) MenuItemCompat
					.getActionView(searchMenuItem);
			if (searchView != null) {

				MenuItemCompat.setOnActionExpandListener(searchMenuItem,
						new SearchExpandListener(this, searchView));

				// Set adapter
				searchView.setSuggestionsAdapter(new SearchSuggestionsAdapter(
						SearchActivity.this));
				searchView
						.setOnSuggestionListener(new SuggestionClickListener(this, searchView));

				searchView
						.setQueryHint(getString(R.string.search_directory));
				searchView
						.setOnQueryTextListener(new QueryTextListener(this));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onSearchRequested() {
		if (searchMenuItem != null) {
			// The collapsible item puts its box in the toolbar when expanded, with the query.
			MenuItemCompat.expandActionView(searchMenuItem);
			SearchView searchView = (SearchView) MenuItemCompat
					.getActionView(searchMenuItem);
			// Opens the box for typing; returning true marks the request as handled whether or not
			// the item exists.
			searchView.setIconified(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			// Up shows a loaded interstitial when enabled instead of finishing; otherwise the
			// activity finishes. super is called in both cases.
			if (Prefs.isInterstitialEnabled(this) && this.interstitialAd != null
					&& this.interstitialAd.isLoaded() && !isFinishing()) {
				this.interstitialAd.show();
			} else {
				this.finish();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_search_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Same key that onCreate reads back.
		outState.putString("com.garberix.filemanager.activities.QUERY", query);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void showMessage(String message, final String path) {
		Snackbar snackbar = Snackbar.make(
				findViewById(R.id.search_fragment_container), message,
				Snackbar.LENGTH_LONG);
		// The Open action is added only when a path is given; error messages pass null and get no
		// action.
		if (path != null) {
			snackbar.setAction(getString(R.string.open), new OpenResultClickListener(this, path));
		}

		if (Prefs.isDarkTheme(this)) {
			snackbar.getView()
					.setBackgroundResource(R.drawable.snackbar_dark_background);
		}
		snackbar.show();
	}
	
	public void onEventMainThread(DeleteService.EventFinished event) {
		Tools.logMessage("EventFinished in SearchActivity");
		// For a local folder the deleted entries are dropped from the results; for other storage
		// the search runs again in the event's destination folder with the current query.
		if (IFile.fromPath(event.destinationFolder).isLocal()) {
			fragment.removeUnavailableFiles();
		} else {
			fragment.search(event.destinationFolder, query);
		}
		// Menu and bookmarks are refreshed after each finished delete and after each extract
		// outcome, as in the two handlers below.
		supportInvalidateOptionsMenu();
		BookmarksFragment.requestBookmarksUpdate(SearchActivity.this);
	}

	public void onEventMainThread(ExtractService.EventError event) {
		Tools.logMessage("EventError in SearchActivity");
		showMessage(getString(R.string.extraction_failed), null);
		supportInvalidateOptionsMenu();
		BookmarksFragment.requestBookmarksUpdate(SearchActivity.this);
	}

	public void onEventMainThread(ExtractService.EventFinished event) {
		Tools.logMessage("EventFinished in SearchActivity");
		// The Open action leads to the extraction's destination path.
		showMessage(
				getString(R.string.success),
				event.destinationPath);
		supportInvalidateOptionsMenu();
		BookmarksFragment.requestBookmarksUpdate(SearchActivity.this);
	}

	/**
	 * A rename from the results posts this event; the results are searched again.
	 */
	public void onEventMainThread(MainActivity.EventRefresh event) {
		refreshCurrentFragment(null);
	}

    public void refreshCurrentFragment(View view) {
        try {
            // Re-runs the stored path and query; the View parameter isn't read, and an exception
            // from the search is caught and ignored.
            fragment.search(path, query);
        } catch (Exception e) { }
    }

	@Override
	public void onBackPressed() {
		// Back first ends a selection in the results; only with nothing selected does it show the
		// interstitial or leave.
		if (fragment != null && fragment.getSelectedCount() > 0)
			fragment.finishSelection();
		else {
			if (Prefs.isInterstitialEnabled(this) && this.interstitialAd != null
					&& this.interstitialAd.isLoaded() && !isFinishing()) {
				this.interstitialAd.show();
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * On expand it puts the current query back into the box; on expand and collapse it switches
	 * the toolbar's left content inset between the two sizes below.
	 */
	static class SearchExpandListener implements MenuItemCompat.OnActionExpandListener {
		final SearchActivity activity;
		final SearchView searchView;

		SearchExpandListener(SearchActivity searchActivity, SearchView searchView) {
			this.activity = searchActivity;
			this.searchView = searchView;
		}

		@Override
		public boolean onMenuItemActionExpand(MenuItem menuItem) {
			this.searchView.onActionViewExpanded();
			this.searchView.setQuery(this.activity.query, false);
			// Left inset comes from Tools.dpToPx of 52 and the right inset is 0; collapse uses 68
			// instead.
			this.activity.toolbar.setContentInsetsAbsolute((int) Tools.dpToPx(52.0f, this.activity), 0);
			return true;
		}

		@Override
		public boolean onMenuItemActionCollapse(MenuItem menuItem) {
			this.activity.toolbar.setContentInsetsAbsolute((int) Tools.dpToPx(68.0f, this.activity), 0);
			return true;
		}
	}

	static class SuggestionClickListener implements SearchView.OnSuggestionListener {
		final SearchActivity activity;
		final SearchView searchView;

		SuggestionClickListener(SearchActivity searchActivity, SearchView searchView) {
			this.activity = searchActivity;
			this.searchView = searchView;
		}

		@Override
		public boolean onSuggestionSelect(int position) {
			return false;
		}

		@Override
		public boolean onSuggestionClick(int position) {
			// The adapter's item is a cursor row whose "query" column holds the suggestion text.
			Cursor c = (Cursor) this.searchView.getSuggestionsAdapter().getItem(position);
			String query = c.getString(c.getColumnIndex("query"));
			this.searchView.clearFocus();
			MenuItemCompat.collapseActionView(this.activity.searchMenuItem);
			// A new SEARCH intent with the current path. It reaches onNewIntent either through
			// onCreate of a new instance or directly, so the chosen suggestion is searched and
			// saved like a typed query.
			Intent intent = new Intent(this.activity, SearchActivity.class);
			intent.setAction("android.intent.action.SEARCH");
			intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", this.activity.path);
			intent.putExtra("query", query);
			this.activity.startActivity(intent);
			return true;
		}
	}

	static class QueryTextListener implements SearchView.OnQueryTextListener {
		final SearchActivity activity;

		QueryTextListener(SearchActivity searchActivity) {
			this.activity = searchActivity;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			MenuItemCompat.collapseActionView(this.activity.searchMenuItem);
			Intent i = new Intent(this.activity, SearchActivity.class);
			i.setAction("android.intent.action.SEARCH");
			i.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", this.activity.path);
			i.putExtra("query", query);
			this.activity.startActivity(i);
			// Returning false leaves SearchView free to run its own default submit handling after
			// the intent is started.
			return false;
		}
	}

	static class OpenResultClickListener implements View.OnClickListener {
		final SearchActivity activity;
		final String path;

		OpenResultClickListener(SearchActivity searchActivity, String path) {
			this.activity = searchActivity;
			this.path = path;
		}

		@Override
		public void onClick(View v) {
			// Opens the main screen at the given path with FLAG_ACTIVITY_SINGLE_TOP, then closes
			// the search.
			Intent intent = new Intent(this.activity, MainActivity.class);
			intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", this.path);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.activity.startActivity(intent);
			this.activity.finish();
		}
	}
}
