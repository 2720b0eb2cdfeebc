package com.garberix.filemanager.storage;

import android.content.Context;

import com.garberix.filemanager.utils.Prefs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FileComparatorFactory {
    /**
     * Sort mode 1 is size, 2 is last modified and 3 is type; any other value sorts by name. When
     * enabled, directories go first, and the mode comparator only orders entries within each
     * group.
     */
    public static Comparator<IFile> createComparator(Context context, String path) {
        boolean isDirectoryFirst = Prefs.isDirectoryFirst(context);
        boolean isAscending = Prefs.isSortAscending(context, path);
        int sorting = Prefs.getSortMode(context, path);
        List<FileComparatorFactory$IFileComparator> comparators = new ArrayList<>();

        if (isDirectoryFirst) {
            comparators.add(FileComparatorFactory$IFileComparator.DIRECTORY);
        }

        switch (sorting) {
            case 1:
                if (isAscending) {
                    comparators.add(FileComparatorFactory$IFileComparator.SIZE);
                } else {
                    comparators.add(FileComparatorFactory$IFileComparator.SIZE_REVERSE);
                }
                break;
            case 3:
                if (isAscending) {
                    comparators.add(FileComparatorFactory$IFileComparator.TYPE);
                } else {
                    comparators.add(FileComparatorFactory$IFileComparator.TYPE_REVERSE);
                }
                break;
            case 2:
                if (isAscending) {
                    comparators.add(FileComparatorFactory$IFileComparator.LAST_MODIFIED);
                } else {
                    comparators.add(FileComparatorFactory$IFileComparator.LAST_MODIFIED_REVERSE);
                }
                break;
            default:
                if (isAscending) {
                    comparators.add(FileComparatorFactory$IFileComparator.ALPHA_NUM);
                } else {
                    comparators.add(FileComparatorFactory$IFileComparator.ALPHA_NUM_REVERSE);
                }
            break;
        }

        // List order is priority order: earlier comparators decide first.
        return combine(comparators.toArray(new FileComparatorFactory$IFileComparator[comparators.size()]));
    }

    private static Comparator<IFile> combine(final FileComparatorFactory$IFileComparator... comparators) {
        return new FileComparatorFactory$1(comparators);
    }
}
