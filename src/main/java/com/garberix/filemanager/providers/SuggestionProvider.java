package com.garberix.filemanager.providers;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries. SearchActivity and SettingsActivity use this authority and mode, and
 * SearchSuggestionsAdapter reads its "suggestions" table.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "com.garberix.filemanager.providers.SuggestionProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
