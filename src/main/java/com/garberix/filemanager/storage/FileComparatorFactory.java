/*
 * Builds the comparator for file lists from user preferences: an optional directories-first rule,
 * then one sort key (name, size, type or date) in ascending or reversed order. CombinedComparator
 * applies the chosen keys in order and returns the first non-zero result. ALPHA_NUM compares names
 * in natural order, so runs of digits compare by numeric value rather than character by character.
 */
package com.garberix.filemanager.storage;

import android.content.Context;

import com.garberix.filemanager.utils.Prefs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileComparatorFactory {
    /**
     * Preferences are read on every call. Order and mode are looked up per path, while
     * directories-first is global. For example, mode 2 descending with directories first gives
     * [DIRECTORY, LAST_MODIFIED_REVERSE].
     */
    public static Comparator<IFile> createComparator(Context context, String path) {
        boolean isDirectoryFirst = Prefs.isDirectoryFirst(context);
        boolean isAscending = Prefs.isSortAscending(context, path);
        int sorting = Prefs.getSortMode(context, path);
        List<IFileComparator> comparators = new ArrayList<>();

        if (isDirectoryFirst) {
            comparators.add(IFileComparator.DIRECTORY);
        }

        // Mode 1 sorts by size, 3 by type and 2 by date. Any other value falls to the default and
        // sorts by name.
        switch (sorting) {
            case 1:
                if (isAscending) {
                    comparators.add(IFileComparator.SIZE);
                } else {
                    comparators.add(IFileComparator.SIZE_REVERSE);
                }
                break;
            case 3:
                if (isAscending) {
                    comparators.add(IFileComparator.TYPE);
                } else {
                    comparators.add(IFileComparator.TYPE_REVERSE);
                }
                break;
            case 2:
                if (isAscending) {
                    comparators.add(IFileComparator.LAST_MODIFIED);
                } else {
                    comparators.add(IFileComparator.LAST_MODIFIED_REVERSE);
                }
                break;
            default:
                if (isAscending) {
                    comparators.add(IFileComparator.ALPHA_NUM);
                } else {
                    comparators.add(IFileComparator.ALPHA_NUM_REVERSE);
                }
            break;
        }

        // List order is kept, so DIRECTORY, when present, decides first and the sort key only
        // breaks its ties.
        return combine(comparators.toArray(new IFileComparator[comparators.size()]));
    }

    private static Comparator<IFile> combine(final IFileComparator... comparators) {
        return new CombinedComparator(comparators);
    }

    public enum IFileComparator implements Comparator<IFile> {
        DIRECTORY {
            @Override
            public int compare(IFile o1, IFile o2) {
                int result = 0;
                // Directories come before files. Two directories or two files give 0, which passes
                // the decision to the next comparator.
                if (o1.isDirectory() && !o2.isDirectory()) {
                    result = -1;
                } else if (!o1.isDirectory() && o2.isDirectory()) {
                    result = 1;
                }
                return result;
            }
        },
        SIZE {
            @Override
            public int compare(IFile o1, IFile o2) {
                int result = 0;
                // Orders by getSize, which for FacebookFile holds the byte estimate.
                if (o1.getSize() < o2.getSize()) {
                    result = -1;
                } else if(o1.getSize() > o2.getSize()) {
                    result = 1;
                }
                return result;
            }
        },
        SIZE_REVERSE {
            @Override
            public int compare(IFile o1, IFile o2) {
                // SIZE returns only -1, 0 or 1, so negating it simply flips the order.
                return -1 * SIZE.compare(o1, o2);
            }
        },
        TYPE {
            @Override
            public int compare(IFile o1, IFile o2) {
                // Extensions are compared ignoring case. FacebookFile directories report "", so
                // they come first when ascending.
                int result = o1.getFileExtension().compareToIgnoreCase(o2.getFileExtension());
                if (result == 0) {
                    // Ties fall back to the name. Since TYPE_REVERSE negates this whole result,
                    // names are reversed there too.
                    result = ALPHA_NUM.compare(o1, o2);
                }
                return result;
            }
        },
        TYPE_REVERSE {
            @Override
            public int compare(IFile o1, IFile o2) {
                return -1 * TYPE.compare(o1, o2);
            }
        },
        LAST_MODIFIED {
            @Override
            public int compare(IFile o1, IFile o2) {
                int result = 0;
                // Orders by getLastModified, which for FacebookFile holds created_time in milliseconds.
                if (o1.getLastModified() < o2.getLastModified()) {
                    result = -1;
                } else if(o1.getLastModified() > o2.getLastModified()) {
                    result = 1;
                }
                return result;
            }
        },
        LAST_MODIFIED_REVERSE {
            @Override
            public int compare(IFile o1, IFile o2) {
                return -1 * LAST_MODIFIED.compare(o1, o2);
            }
        },
        ALPHA_NUM {
            private boolean isDigit(char ch) {
                // Only the ASCII digits '0' to '9' count.
                return ch >= 48 && ch <= 57;
            }

            // Returns the longest run of all-digit or all-non-digit characters starting at marker,
            // which must be below slength. For "file12b", marker 0 gives "file" and marker 4 gives
            // "12".
            private String extractChunk(String s, int slength, int marker) {
                StringBuilder chunk = new StringBuilder();
                char c = s.charAt(marker);
                chunk.append(c);
                marker++;

                if (isDigit(c)) {
                    while (marker < slength) {
                        c = s.charAt(marker);
                        if (!isDigit(c)) {
                            break;
                        }
                        chunk.append(c);
                        marker++;
                    }
                } else {
                    while (marker < slength) {
                        c = s.charAt(marker);
                        if (isDigit(c)) {
                            break;
                        }
                        chunk.append(c);
                        marker++;
                    }
                }

                return chunk.toString();
            }

            @Override
            public int compare(IFile o1, IFile o2) {
                // A null on either side counts as equal.
                if (o1 == null || o2 == null) {
                    return 0;
                }

                // Lowercasing with Locale.US makes the comparison ignore case, with the same
                // result on any device locale.
                String s1 = o1.getName().toLowerCase(Locale.US);
                String s2 = o2.getName().toLowerCase(Locale.US);

                int thisChunkLength;
                int result;
                int thisMarker = 0;
                int thatMarker = 0;
                int s1Length = s1.length();
                int s2Length = s2.length();

                // Each pass takes one chunk from each name and advances both markers by that
                // chunk's length.
                while (thisMarker < s1Length && thatMarker < s2Length) {
                    String thisChunk = extractChunk(s1, s1Length, thisMarker);
                    thisMarker += thisChunk.length();

                    String thatChunk = extractChunk(s2, s2Length, thatMarker);
                    thatMarker += thatChunk.length();

                    // Two digit runs compare by length first, so "file10" sorts after "file9" (2 -
                    // 1 = 1). Leading zeros are kept, so "007" counts as longer than "10".
                    if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                        thisChunkLength = thisChunk.length();
                        result = thisChunkLength - thatChunk.length();
                        if (result == 0) {
                            // Digit runs of equal length are compared digit by digit, which
                            // matches their numeric order.
                            for (int i = 0; i < thisChunkLength; i++) {
                                result = thisChunk.charAt(i) - thatChunk.charAt(i);
                                if (result != 0) {
                                    return result;
                                }
                            }
                        }
                    } else {
                        // A run containing a non-digit is compared lexicographically.
                        result = thisChunk.compareTo(thatChunk);
                    }

                    if (result != 0) {
                        return result;
                    }
                }

                // Reached when one name runs out with all chunks equal so far, so the shorter name
                // comes first. "file" against "file1" gives 4 - 5 = -1.
                return s1Length - s2Length;
            }
        },
        ALPHA_NUM_REVERSE {
            @Override
            public int compare(IFile o1, IFile o2) {
                return -1 * ALPHA_NUM.compare(o1, o2);
            }
        }
    }

    /**
     * Chains comparators: the first non-zero result wins, and 0 is returned only when all of them
     * tie.
     */
    static final class CombinedComparator implements Comparator<IFile> {
        final IFileComparator[] comparators;

        CombinedComparator(IFileComparator[] comparators) {
            this.comparators = comparators;
        }

        @Override
        public int compare(IFile o1, IFile o2) {
            return compareFiles(o1, o2);
        }

        public int compareFiles(IFile o1, IFile o2) {
            int result;

            for (IFileComparator comparator : comparators) {
                result = comparator.compare(o1, o2);
                if (result != 0) {
                    return result;
                }
            }

            return 0;
        }
    }
}
