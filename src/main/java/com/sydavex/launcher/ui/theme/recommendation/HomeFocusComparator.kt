/*
 * Orders keys by the integer after "home_focus_", so "home_focus_10" comes after "home_focus_2".
 * Suffixes that aren't numbers count as 0.
 */
package com.sydavex.launcher.ui.theme.recommendation

import app.numeric.compareNullable

internal class HomeFocusComparator : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        val n1 = o1.substringAfter("home_focus_").toIntOrNull() ?: 0
        val n2 = o2.substringAfter("home_focus_").toIntOrNull() ?: 0
        return compareNullable(n1, n2)
    }
}
