package com.garberix.filemanager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The device's getExternalFilesDirs: the primary storage's folder, then the app's folder on each
 * secondary volume, null for a volume not mounted (Robolectric gives the primary one alone).
 * Tests fill and clear the list.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowVolumes extends ShadowContextImpl {

    public static final List<File> volumes = new ArrayList<>();

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        List<File> dirs = new ArrayList<>(Arrays.asList(super.getExternalFilesDirs(type)));
        for (File volume : volumes) {
            dirs.add(volume == null ? null : new File(volume, "Android/data/com.garberix.filemanager/files"));
        }
        return dirs.toArray(new File[0]);
    }
}
