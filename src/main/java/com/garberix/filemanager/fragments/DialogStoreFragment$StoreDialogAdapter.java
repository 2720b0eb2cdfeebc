package com.garberix.filemanager.fragments;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter over the fragment's row list. It renders its own views, so the layout id given to super
 * is never used.
 */
class DialogStoreFragment$StoreDialogAdapter extends ArrayAdapter<DialogStoreFragment$StoreDialogRow> {
	final DialogStoreFragment fragment;
	private LayoutInflater inflater;

	public DialogStoreFragment$StoreDialogAdapter(DialogStoreFragment fragment, Context context,
							  List<DialogStoreFragment$StoreDialogRow> rows) {
		super(context, 0, rows);
		this.fragment = fragment;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views come only from createView, so the tag is always a ViewHolder.
		convertView = convertView != null ? convertView : createView(parent);
		DialogStoreFragment$StoreDialogAdapter$ViewHolder holder = (DialogStoreFragment$StoreDialogAdapter$ViewHolder) convertView.getTag();
		DialogStoreFragment$StoreDialogRow row = getItem(position);
		holder.titleView.setText(row.title);
		// The struck-through sum of the separate prices appears only on the bundle row. isEmpty
		// also covers a null summary.
		if ("android.clean.fm.everything".equals(row.productId)
				&& !TextUtils.isEmpty(this.fragment.priceSummary)) {
			holder.strikeView.setVisibility(View.VISIBLE);
			holder.strikeView.setText(this.fragment.priceSummary);
			holder.strikeView.setPaintFlags(holder.strikeView
					.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			// Hiding the view is enough. The strike flag stays on, and the text is replaced
			// whenever the view is shown again.
			holder.strikeView.setVisibility(View.GONE);
		}
		if (row.subtitle != null && row.subtitle.trim().length() > 0) {
			holder.subtitleView.setText(row.subtitle);
			holder.subtitleView.setVisibility(View.VISIBLE);
		} else {
			holder.subtitleView.setVisibility(View.GONE);
		}
		if (row.subtitle != null && row.subtitle.trim().length() > 0) {
			holder.priceView.setText(row.price);
			holder.priceView.setVisibility(View.VISIBLE);
		} else {
			holder.priceView.setVisibility(View.GONE);
		}
		return convertView;
	}

	private View createView(ViewGroup parent) {
		View v = inflater.inflate(2130903112,
				parent, false);
		v.setTag(new DialogStoreFragment$StoreDialogAdapter$ViewHolder(this, v));
		return v;
	}
}
