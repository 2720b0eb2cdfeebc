package io.fabric.sdk.android;

/**
 * Stands in for Fabric's Kit (Fabric is not served here): the type Fabric.with takes; Crashlytics is one.
 */
public abstract class Kit {
}
