/*
 * Robolectric shadow for the framework class IncrementalManager, which is not in the public SDK;
 * UpdateTest installs it through @Config.
 */
package com.ralvomex.appupdates;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: on a desktop JVM the framework's memory-mapped APK reader cannot reach
 * java.nio.DirectByteBuffer, so getPackageArchiveInfo reads the archive with Os.pread instead.
 */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowIncrementalManager {
    /**
     * Answers true for every descriptor and ignores fd.
     */
    @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
}
