/*
 * Static rules for download addresses and version codes, used by both the client and the activity.
 */
package com.ralvomex.appupdates;

import java.net.URI;

/** Pure update rules. No Android dependencies. */
public final class UpdatePolicy {
    public static final String BASE = "https://updates.example";

    /**
     * Accepts only https on the update host with the default port, no user info, query or
     * fragment, and a path under /apks/<package>/ ending in .apk without "..". Parse errors give
     * false.
     */
    public static boolean validUrl(String raw, String packageName) {
        try {
            URI u = new URI(raw);
            return "https".equals(u.getScheme()) && "updates.example".equals(u.getHost())
                && u.getPort() == -1 && u.getUserInfo() == null && u.getQuery() == null && u.getFragment() == null
                && u.getPath().startsWith("/apks/" + packageName + "/") && !u.getPath().contains("..")
                && u.getPath().endsWith(".apk");
        } catch (Exception e) { return false; }
    }

    /**
     * E.g. installed 41 and candidate 42 give true; installed 0 always gives false.
     */
    public static boolean newer(long installed, long candidate) {
        return installed > 0 && candidate > installed && candidate < Integer.MAX_VALUE;
    }
}
