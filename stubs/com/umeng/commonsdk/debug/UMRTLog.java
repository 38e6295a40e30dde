/*
 * Stand-in for the Umeng common SDK's runtime log (com.umeng.commonsdk.debug.UMRTLog, not served by
 * Maven Central): e() writes the message to the Android log under the given tag.
 */
package com.umeng.commonsdk.debug;

import android.util.Log;

public final class UMRTLog {
    private UMRTLog() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
