package com.garberix.filemanager.fragments;

import android.view.View;
import android.widget.TextView;

import com.garberix.filemanager.R;

/**
 * Looks the four text views up once per inflated row so getView does not search again on reuse.
 * The row layout must contain all four ids.
 */
class DialogStoreFragment$StoreDialogAdapter$ViewHolder {
	final DialogStoreFragment$StoreDialogAdapter adapter;
	TextView titleView;
	TextView subtitleView;
	TextView priceView;
	TextView strikeView;

	DialogStoreFragment$StoreDialogAdapter$ViewHolder(DialogStoreFragment$StoreDialogAdapter adapter, View v) {
		this.adapter = adapter;
		titleView = (TextView) v.findViewById(android.R.id.text1);
		subtitleView = (TextView) v
				.findViewById(android.R.id.text2);
		priceView = (TextView) v.findViewById(R.id.text3);
		strikeView = (TextView) v.findViewById(R.id.text4);
	}
}
