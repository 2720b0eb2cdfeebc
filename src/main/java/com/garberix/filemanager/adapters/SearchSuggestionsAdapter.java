package com.garberix.filemanager.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;

import com.garberix.filemanager.R;

/**
 * Shows past search queries as suggestions. The adapter starts with no cursor; each filter request
 * runs runQueryOnBackgroundThread, and the query column of the result is bound to text1.
 */
public class SearchSuggestionsAdapter extends SimpleCursorAdapter {
	
    private static final String[] FROM_COLUMNS = {"query"};
    private static final int[] TO_IDS = {android.R.id.text1};

    public SearchSuggestionsAdapter(Context context) {
        super(context, R.layout.suggestion_item, null, FROM_COLUMNS, TO_IDS, 0);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
    	Uri uri = Uri.parse("content://com.garberix.filemanager.providers.SuggestionProvider/suggestions");
        ContentResolver cr = mContext.getContentResolver();
        // Prefix match with LIKE, newest first; for example, typing ab matches ab%, so abc is
        // included. A percent sign or underscore typed by the user also acts as a wildcard.
        return cr.query(uri, null, "query like ?", new String[]{constraint + "%"}, "date DESC");
    }
}
