package com.garberix.filemanager.adapters;

import android.view.View;

/**
 * Base for per-row view caches; keeps the row's root view for subclasses to search.
 */
public abstract class ViewHolder {
	final View itemView;

	public ViewHolder(View view) {
		itemView = view;
	}

	abstract public View findViewById(int id);
}
