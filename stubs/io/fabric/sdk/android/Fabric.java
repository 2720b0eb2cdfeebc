package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stands in for Fabric (not served here): with() keeps the kits of its first call so that
 * Crashlytics.getInstance() finds them; nothing is started and nothing is reported.
 */
public class Fabric {
    private static volatile Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    /**
     * Only the first call sets the kits; later calls return the same instance.
     */
    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    singleton = new Fabric(kits);
                }
            }
        }
        return singleton;
    }

    /**
     * Returns the kit of the given type handed to with(), or null before with() ran.
     */
    public static <T extends Kit> T getKit(Class<T> type) {
        if (singleton != null) {
            for (Kit kit : singleton.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }
}
