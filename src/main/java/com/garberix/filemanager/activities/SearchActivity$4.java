package com.garberix.filemanager.activities;

import android.content.Intent;
import android.view.View;

import com.garberix.filemanager.MainActivity;

class SearchActivity$4 implements View.OnClickListener {
    final SearchActivity activity;
    final String path;

    SearchActivity$4(SearchActivity searchActivity, String str) {
        this.activity = searchActivity;
        this.path = str;
    }

    @Override
    public void onClick(View v) {
        // Opens the main screen at the result's path and closes the search screen.
        Intent done = new Intent(this.activity, MainActivity.class);
        done.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", this.path);
        done.addFlags(536870912);
        this.activity.startActivity(done);
        this.activity.finish();
    }
}
