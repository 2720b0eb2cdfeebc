/*
 * Binds Bookmark entries to rows of the bookmark layout. Each row shows either a section header or
 * an icon-and-title location with an optional detail line. Rows are recycled through a
 * ViewHolderImpl kept in the view tag, and an icon of zero or less both selects the header layout
 * and disables the row.
 */
package com.garberix.filemanager.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garberix.filemanager.R;

import java.util.List;

public class BookmarksAdapter extends ArrayAdapter<Bookmark> {

	private final LayoutInflater inflater;
	
    /**
     * Passes 0 as the resource because getView inflates its own layout.
     */
    public BookmarksAdapter(Context context, List<Bookmark> objects) {
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Bookmark item = getItem(position);
		
		ViewHolder holder;
        // The first inflation attaches a holder, so recycled views reuse cached child lookups.
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.bookmark, parent, false);
        	
        	holder = new ViewHolderImpl(convertView);
        	convertView.setTag(holder);
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }

    	ImageView iv = (ImageView) holder.findViewById(R.id.dr_book_img);
    	TextView tvTitle = (TextView) holder.findViewById(R.id.dr_book_title);
    	TextView tvName = (TextView) holder.findViewById(R.id.dr_book_label);
    	TextView tvDetail = (TextView) holder.findViewById(R.id.dr_book_detail);
    	View headerLayout = holder.findViewById(R.id.bk_layout);
    	View bookmarkLayout = holder.findViewById(R.id.bk_holder);
    	
    	// Headers show the name in the label view and hide icon and title. Both branches set every
    	// visibility because a recycled view may come from the other kind of row.
    	if (item.getIcon() <= 0) {
    		tvName.setText(item.getName());
    		tvName.setVisibility(View.VISIBLE);
    		headerLayout.setVisibility(View.VISIBLE);
    		tvTitle.setVisibility(View.GONE);
    		iv.setVisibility(View.GONE);
    		bookmarkLayout.setVisibility(View.GONE);
    	} else {
			iv.setImageResource(item.getIcon());
			tvTitle.setText(item.getName());
			tvName.setVisibility(View.GONE);
			headerLayout.setVisibility(View.GONE);
			tvTitle.setVisibility(View.VISIBLE);
			iv.setVisibility(View.VISIBLE);
			bookmarkLayout.setVisibility(View.VISIBLE);
    	}
    	
    	// getDetail is called twice here, so a remote root's space is fetched twice per bind;
    	// selection is set only while the detail is visible.
    	if (TextUtils.isEmpty(item.getDetail(this.getContext()))) {
    		tvDetail.setVisibility(View.GONE);
    		tvDetail.setSelected(false);
    	} else {
    		tvDetail.setVisibility(View.VISIBLE);
    		tvDetail.setText(item.getDetail(this.getContext()));
    		tvDetail.setSelected(true);
    	}
	
        return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		Bookmark b = getItem(position);
		if ((b != null) && (b.getIcon() <= 0)) {
			return false;
		}
		else
			return super.isEnabled(position);
	}
}
