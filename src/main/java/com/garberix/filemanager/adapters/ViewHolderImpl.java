/*
 * Memoises child view lookups per id in a SparseArray, so the row's view hierarchy is searched
 * once per id across repeated getView calls.
 */
package com.garberix.filemanager.adapters;

import android.util.SparseArray;
import android.view.View;

public class ViewHolderImpl extends ViewHolder {

	private final SparseArray<View> views = new SparseArray<View>();
	public ViewHolderImpl(View view) {
		super(view);
	}
	@Override
	public View findViewById(int id) {
		View res = views.get(id);
		if (res == null) {
			res = itemView.findViewById(id);
			// Missing views are not cached, so a lookup for an absent id searches again on every
			// call.
			if (res != null) views.put(id, res);
		}
		return res;
	}

}
