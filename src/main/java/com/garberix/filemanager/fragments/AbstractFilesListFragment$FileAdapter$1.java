package com.garberix.filemanager.fragments;

import android.view.View;

/**
 * Tap listener for a row's icon area. It behaves like a long press on that row.
 */
class AbstractFilesListFragment$FileAdapter$1
        implements View.OnClickListener {
    final AbstractFilesListFragment$FileAdapter adapter;
    /**
     * Fixed at bind time. getView attaches a new listener on every bind, so a recycled row always
     * carries its current position.
     */
    final int position;

    @Override
    public void onClick(View v) {
        adapter.fragment.selectItem(position);
    }

    AbstractFilesListFragment$FileAdapter$1(AbstractFilesListFragment$FileAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
}
