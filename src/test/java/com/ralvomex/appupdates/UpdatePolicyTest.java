/*
 * Tests UpdatePolicy's two static checks on the plain JVM, without Robolectric: validUrl must
 * accept one exact URL shape, and newer compares version codes.
 */
package com.ralvomex.appupdates;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UpdatePolicyTest {
    /**
     * The package name that the URL's folder after /apks/ must equal.
     */
    static final String PKG = "org.evnedex.memory";

    @Test public void validUrlAcceptsOnlyHttpsApksUnderThePackageOnTheFixedHost() {
        assertTrue(UpdatePolicy.validUrl("https://updates.example/apks/org.evnedex.memory/memory-1.9.apk", PKG));
        // Each rejected URL differs from the accepted one in one respect: scheme, host suffix,
        // port, user info, query, fragment, other package, a .. segment leaving the package
        // folder, extension, or a space.
        for (String url : new String[]{
                "http://updates.example/apks/org.evnedex.memory/a.apk",
                "https://updates.example.evil/apks/org.evnedex.memory/a.apk",
                "https://updates.example:8443/apks/org.evnedex.memory/a.apk",
                "https://user@updates.example/apks/org.evnedex.memory/a.apk",
                "https://updates.example/apks/org.evnedex.memory/a.apk?x=1",
                "https://updates.example/apks/org.evnedex.memory/a.apk#x",
                "https://updates.example/apks/org.other/a.apk",
                "https://updates.example/apks/org.evnedex.memory/../org.other/a.apk",
                "https://updates.example/apks/org.evnedex.memory/a.zip",
                "https://updates.example/apks/org.evnedex.memory/a b.apk"})
            assertFalse(url, UpdatePolicy.validUrl(url, PKG));
    }

    @Test public void newerNeedsAnInstalledVersionAndAHigherCandidateBelowTheIntLimit() {
        assertTrue(UpdatePolicy.newer(18, 19));
        assertFalse(UpdatePolicy.newer(18, 18));
        // Installed version 0 counts as nothing installed, so even 19 is not offered.
        assertFalse(UpdatePolicy.newer(0, 19));
        assertFalse(UpdatePolicy.newer(18, Integer.MAX_VALUE));
    }
}
