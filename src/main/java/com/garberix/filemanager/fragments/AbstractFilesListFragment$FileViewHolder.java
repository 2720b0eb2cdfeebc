package com.garberix.filemanager.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garberix.filemanager.R;

/**
 * Holds a row's child views so getView looks them up once per inflated row and reuses them through
 * the row's tag.
 */
class AbstractFilesListFragment$FileViewHolder {

    final TextView nameView;
    final TextView detailsView;
    final ImageView iconView;
    final ImageView typeIcon;
    final ImageView statusIcon;
    final View copyMarker;
    final View cutMarker;
    final View clickArea;

    public AbstractFilesListFragment$FileViewHolder(View view) {

        nameView = (TextView) view.findViewById(R.id.row_title);
        detailsView = (TextView) view.findViewById(R.id.row_details);
        iconView = (ImageView) view.findViewById(R.id.entry_icon);
        typeIcon = (ImageView) view.findViewById(R.id.entry_type_icon);
        statusIcon = (ImageView) view.findViewById(R.id.entry_status_icon_small);
        // The icon container acts as the tap target for selecting a row.
        clickArea = view.findViewById(R.id.entry_icon_container);
        copyMarker = view.findViewById(R.id.copy_mark);
        cutMarker = view.findViewById(R.id.cut_mark);
    }
}
