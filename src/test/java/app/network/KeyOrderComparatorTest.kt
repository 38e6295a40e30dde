/*
 * Checks that KeyOrderComparator sorts modules by the number ending their id, with unreadable ids
 * counting as zero.
 */
package app.network

import app.desktop.KtvModule
import org.junit.Assert.assertEquals
import org.junit.Test

class KeyOrderComparatorTest {
    @Test
    fun modulesSortByTheNumberAfterTheLastUnderscoreWithUnreadableIdsAsZero() {
        val ids = listOf("home_ktv_10", "home_ktv_9", "home", "7", "key_x_2")
        val sorted = ids.map { KtvModule(it, "", "", null, null) }.sortedWith(KeyOrderComparator()).map { it.id }
        // home reads as 0, and 7, which has no underscore, reads as 7; 10 follows 9 as a number,
        // not as text.
        assertEquals(listOf("home", "key_x_2", "7", "home_ktv_9", "home_ktv_10"), sorted)
    }
}
