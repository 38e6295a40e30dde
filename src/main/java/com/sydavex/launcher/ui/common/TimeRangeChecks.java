/*
 * Reports whether a value goes past a maximum, but only when both are positive.
 */
package com.sydavex.launcher.ui.common;

public final class TimeRangeChecks {
    /**
     * A zero or negative value or maximum turns the check off: isExceeded(5, 0, n) is false and
     * isExceeded(5, 3, n) is true.
     */
    public static boolean isExceeded(long value, long maximum, String name) {
        return value > 0 && maximum > 0 && value > maximum;
    }
}
