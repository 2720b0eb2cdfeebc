package com.garberix.filemanager.activities;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.garberix.filemanager.utils.Tools;

class SearchActivity$1 implements MenuItemCompat.OnActionExpandListener {
    final SearchActivity activity;
    final SearchView searchView;

    SearchActivity$1(SearchActivity searchActivity, SearchView searchView) {
        this.activity = searchActivity;
        this.searchView = searchView;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        // Expanding shows the current query without submitting it.
        this.searchView.onActionViewExpanded();
        this.searchView.setQuery(this.activity.query, false);
        // The toolbar inset is narrower while expanded (52dp) and goes back to 68dp on collapse.
        this.activity.toolbar.setContentInsetsAbsolute((int) Tools.dpToPx(52.0f, this.activity), 0);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        this.activity.toolbar.setContentInsetsAbsolute((int) Tools.dpToPx(68.0f, this.activity), 0);
        return true;
    }
}
