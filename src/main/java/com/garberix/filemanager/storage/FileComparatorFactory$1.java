package com.garberix.filemanager.storage;

import java.util.Comparator;

final class FileComparatorFactory$1 implements Comparator<IFile> {
    final FileComparatorFactory$IFileComparator[] comparators;

    FileComparatorFactory$1(FileComparatorFactory$IFileComparator[] comparators) {
        this.comparators = comparators;
    }

    @Override
    public int compare(IFile o1, IFile o2) {
        return compareFiles(o1, o2);
    }

    /**
     * The first non-zero result wins. The result is 0 only when every comparator ties.
     */
    public int compareFiles(IFile o1, IFile o2) {
        int result;

        for (FileComparatorFactory$IFileComparator comparator : comparators) {
            result = comparator.compare(o1, o2);
            if (result != 0) {
                return result;
            }
        }

        return 0;
    }
}
