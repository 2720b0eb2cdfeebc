package com.garberix.filemanager.activities;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;

class SearchActivity$3 implements SearchView.OnQueryTextListener {
    final SearchActivity activity;

    SearchActivity$3(SearchActivity searchActivity) {
        this.activity = searchActivity;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes, including suggestion updates, to the SearchView.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Collapses first so the search view closes before the new search intent starts.
        MenuItemCompat.collapseActionView(this.activity.searchMenuItem);
        Intent i = new Intent(this.activity, SearchActivity.class);
        i.setAction("android.intent.action.SEARCH");
        i.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", this.activity.path);
        i.putExtra("query", query);
        this.activity.startActivity(i);
        // Returning false also lets the SearchView run its default submit action.
        return false;
    }
}
