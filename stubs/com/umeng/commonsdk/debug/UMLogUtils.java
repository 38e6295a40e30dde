/*
 * Stand-in for the Umeng common SDK's log helper (com.umeng.commonsdk.debug.UMLogUtils, not served
 * by Maven Central): makeUrl() formats a URL for a log line.
 */
package com.umeng.commonsdk.debug;

public final class UMLogUtils {
    private UMLogUtils() {
    }

    public static String makeUrl(String url) {
        return "[" + url + "]";
    }
}
