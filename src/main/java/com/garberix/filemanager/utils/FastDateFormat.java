/*
 * Hands out two lazily created SimpleDateFormat instances with fixed US-locale patterns; after the
 * first call each getter returns the same shared object, so a change one caller makes to it, such
 * as its time zone, is seen by every other caller.
 */
package com.garberix.filemanager.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FastDateFormat {
    private static SimpleDateFormat rfc822Format;
    private static SimpleDateFormat iso8601Format;

    public static SimpleDateFormat getRfc822Format() {
        if (rfc822Format == null) {
            rfc822Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z",
                    Locale.US);
        }
        return rfc822Format;
    }

    public static SimpleDateFormat getIso8601Format() {
        if (iso8601Format == null) {
            iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ",
                    Locale.US);
        }
        return iso8601Format;
    }

}
