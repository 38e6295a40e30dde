/*
 * Checks that weather app slot ids and indexes map both ways for indexes 0 to 3 only.
 */
package com.sydavex.launcher.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LauncherSlotIdsTest {
    @Test
    fun weatherSlotsMapToIndexesZeroToThreeOnly() {
        assertEquals(listOf(0, 1, 2, 3), LauncherSlotIds.weatherAppSlots.map { LauncherSlotIds.weatherAppIndex(it) })
        // An unrelated id such as 99 has no index.
        assertNull(LauncherSlotIds.weatherAppIndex(99))
        // Index 4 lies past the four slots, so its slot id maps back to null.
        assertNull(LauncherSlotIds.weatherAppIndex(LauncherSlotIds.weatherAppSlot(4)))
        // Index 2 gives slot id 102.
        assertEquals(102, LauncherSlotIds.weatherAppSlot(2))
    }

}
