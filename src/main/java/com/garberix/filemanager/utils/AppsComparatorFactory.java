package com.garberix.filemanager.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

public class AppsComparatorFactory {

    /**
     * Set by getComparator and shared by every install-time comparison; while it is null those
     * comparisons return 0.
     */
    static PackageManager packageManager;

    /**
     * Static singletons, since the comparators hold no state of their own and one instance can
     * serve every sort.
     */
    static final Comparator<ApplicationInfo> nameAscending = new Comparator<ApplicationInfo>() {
        @Override
        public int compare(ApplicationInfo lhs,
                           ApplicationInfo rhs) {
            return compareNames(lhs, rhs);
        }
    };

    static final Comparator<ApplicationInfo> nameDescending = new Comparator<ApplicationInfo>() {
        @Override
        public int compare(final ApplicationInfo lhs,
                           final ApplicationInfo rhs) {
            return compareNamesDescending(lhs, rhs);
        }
    };

    static final Comparator<ApplicationInfo> sizeAscending = new Comparator<ApplicationInfo>() {
        @Override
        public int compare(final ApplicationInfo lhs,
                           final ApplicationInfo rhs) {
            return compareSizes(lhs, rhs);
        }
    };

    static final Comparator<ApplicationInfo> sizeDescending = new Comparator<ApplicationInfo>() {
        @Override
        public int compare(final ApplicationInfo lhs,
                           final ApplicationInfo rhs) {
            return compareSizesDescending(lhs, rhs);
        }
    };

    static final Comparator<ApplicationInfo> installDateAscending = new Comparator<ApplicationInfo>() {
        @Override
        public int compare(final ApplicationInfo lhs,
                           final ApplicationInfo rhs) {
            return compareInstallTimes(lhs, rhs);
        }
    };

    static final Comparator<ApplicationInfo> installDateDescending = new Comparator<ApplicationInfo>() {
        @Override
        public int compare(final ApplicationInfo lhs,
                           final ApplicationInfo rhs) {
            return compareInstallTimesDescending(lhs, rhs);
        }
    };


    /**
     * Compares nonLocalizedLabel upper-cased in the default locale, so "apple" and "Apple" tie. A
     * null label throws inside the try and yields 0. When both entries are null, lhs is reported
     * as smaller.
     */
    private static int compareNames(ApplicationInfo lhs, ApplicationInfo rhs) {
        try {
            if (lhs == null) {
                return -1;
            }
            if (rhs == null) {
                return 1;
            }

            return lhs.nonLocalizedLabel
                    .toString()
                    .toUpperCase(Locale.getDefault())
                    .compareTo(
                            rhs.nonLocalizedLabel.toString().toUpperCase(
                                    Locale.getDefault()));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same as compareNames with the operands swapped, so Z sorts before A and nulls go last.
     */
    private static int compareNamesDescending(final ApplicationInfo lhs, final ApplicationInfo rhs) {
        try {
            if (lhs == null) {
                return 1;
            }
            if (rhs == null) {
                return -1;
            }

            return rhs.nonLocalizedLabel
                    .toString()
                    .toUpperCase(Locale.getDefault())
                    .compareTo(
                            lhs.nonLocalizedLabel.toString().toUpperCase(
                                    Locale.getDefault()));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Orders by the byte length of the file at sourceDir; a missing file has length 0 and so sorts
     * as smallest, while a null sourceDir throws and yields 0.
     */
    private static int compareSizes(final ApplicationInfo lhs, final ApplicationInfo rhs) {
        try {
            if (lhs == null) {
                return -1;
            }
            if (rhs == null) {
                return 1;
            }

            File file1 = new File(lhs.sourceDir);
            File file2 = new File(rhs.sourceDir);

            if (file1.length() < file2.length()) {
                return -1;
            }
            if (file1.length() > file2.length()) {
                return 1;
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Mirror of compareSizes, with larger files first and nulls last.
     */
    private static int compareSizesDescending(final ApplicationInfo lhs, final ApplicationInfo rhs) {
        try {
            if (lhs == null) {
                return 1;
            }
            if (rhs == null) {
                return -1;
            }

            File file1 = new File(lhs.sourceDir);
            File file2 = new File(rhs.sourceDir);

            if (file1.length() < file2.length()) {
                return 1;
            }
            if (file1.length() > file2.length()) {
                return -1;
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Orders by firstInstallTime from PackageManager, oldest first; a package no longer installed
     * makes getPackageInfo throw NameNotFoundException, which yields 0.
     */
    @SuppressLint("NewApi")
    private static int compareInstallTimes(final ApplicationInfo lhs, final ApplicationInfo rhs) {
        try {
            if (lhs == null) {
                return -1;
            }
            if (rhs == null) {
                return 1;
            }

            if (packageManager != null) {
                PackageInfo pkg1 = packageManager.getPackageInfo(
                        lhs.packageName, 0);
                PackageInfo pkg2 = packageManager.getPackageInfo(
                        rhs.packageName, 0);

                long installTime1, installTime2;
                installTime1 = pkg1.firstInstallTime;
                installTime2 = pkg2.firstInstallTime;

                if (installTime1 < installTime2) {
                    return -1;
                }
                if (installTime1 > installTime2) {
                    return 1;
                }
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }

    }

    @SuppressLint("NewApi")
    private static int compareInstallTimesDescending(final ApplicationInfo lhs, final ApplicationInfo rhs) {
        try {

            if (lhs == null) {
                return 1;
            }
            if (rhs == null) {
                return -1;
            }

            if (packageManager != null) {
                PackageInfo pkg1 = packageManager.getPackageInfo(
                        lhs.packageName, 0);
                PackageInfo pkg2 = packageManager.getPackageInfo(
                        rhs.packageName, 0);

                long installTime1, installTime2;
                installTime1 = pkg1.firstInstallTime;
                installTime2 = pkg2.firstInstallTime;

                // The swapped test puts the most recently installed package first.
                if (installTime2 < installTime1) {
                    return -1;
                }
                if (installTime2 > installTime1) {
                    return 1;
                }
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * With a null context this returns nameAscending without reading Prefs or setting
     * packageManager.
     */
    public static Comparator<ApplicationInfo> getComparator(Context context) {

        Comparator<ApplicationInfo> comparator = nameAscending;

        if(context != null) {
            boolean asc = Prefs.isSortAscending(context, "apps://installed");
            int sortBy =  Prefs.getSortMode(context, "apps://installed");
            // Assigned before selectComparator so that an install-time comparator returned here
            // can look packages up.
            packageManager = context.getPackageManager();
            comparator = selectComparator(sortBy, asc);
        }

        return comparator;
    }

    /**
     * Mode 1 picks the size comparators, mode 2 install time, and any other value names; for
     * example (2, false) gives installDateDescending.
     */
    private static Comparator<ApplicationInfo> selectComparator(int sortBy, boolean asc) {
        Comparator<ApplicationInfo> comparator;
        switch (sortBy) {
            case 1:
                comparator = asc ? sizeAscending : sizeDescending;
                break;
            case 2:
                // Below Gingerbread, case 2 falls through to default and sorts by name, since
                // PackageInfo.firstInstallTime arrived in API 9.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    comparator = asc ? installDateAscending : installDateDescending;
                    break;
                }
            default:
                comparator = asc ? nameAscending : nameDescending;
        }
        return comparator;
    }
}
