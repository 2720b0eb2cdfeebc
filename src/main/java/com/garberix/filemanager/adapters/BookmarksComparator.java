package com.garberix.filemanager.adapters;

import java.util.Comparator;

/**
 * Orders bookmarks by name, ignoring case by lowercasing in the default locale; a non-Bookmark
 * argument throws ClassCastException and a null name throws.
 */
public class BookmarksComparator implements Comparator<Object> {

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareBookmarks((Bookmark) lhs, (Bookmark) rhs);
	}

	public int compareBookmarks(Bookmark o1, Bookmark o2) {
		return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
	}
	
}
