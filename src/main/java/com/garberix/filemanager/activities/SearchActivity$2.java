package com.garberix.filemanager.activities;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;

class SearchActivity$2 implements SearchView.OnSuggestionListener {
    final SearchActivity activity;
    final SearchView searchView;

    SearchActivity$2(SearchActivity searchActivity, SearchView searchView) {
        this.activity = searchActivity;
        this.searchView = searchView;
    }

    @Override
    public boolean onSuggestionSelect(int i) {
        // Returning false keeps the SearchView's default handling for selection.
        return false;
    }

    @Override
    public boolean onSuggestionClick(int i) {
        // Suggestion rows come from SearchSuggestionsAdapter, and the text is read from its
        // "query" column.
        Cursor c = (Cursor) this.searchView.getSuggestionsAdapter().getItem(i);
        String pre = c.getString(c.getColumnIndex("query"));
        this.searchView.clearFocus();
        MenuItemCompat.collapseActionView(this.activity.searchMenuItem);
        // The suggestion is run as a fresh search intent that keeps the current path, so onCreate
        // or onNewIntent handles it like a typed search.
        Intent i2 = new Intent(this.activity, SearchActivity.class);
        i2.setAction("android.intent.action.SEARCH");
        i2.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", this.activity.path);
        i2.putExtra("query", pre);
        this.activity.startActivity(i2);
        return true;
    }
}
