/*
 * Fixed numeric slot ids for launcher areas. Each block is given as a start and a count, and is
 * also held as a range. The blocks stay apart: each start plus its count is below the next start,
 * for example 220 + 50 = 270 < 300. Weather app slots convert to and from a zero-based index.
 */
package com.sydavex.launcher.domain

object LauncherSlotIds {

    const val LINGDONG_MATRIX_SLOT_COUNT = 20
    const val LINGDONG_MATRIX_SLOT_START = 300
    const val MINIMAL_DOCK_SLOT_COUNT = 50
    const val MINIMAL_DOCK_SLOT_START = 220
    const val MINIMAL_MID_SLOT_COUNT = 7
    const val MINIMAL_MID_SLOT_START = 210
    const val MINIMAL_TOP_SLOT_COUNT = 4
    const val MINIMAL_TOP_SLOT_START = 200
    const val WEATHER_APP_SLOT_COUNT = 4
    const val WEATHER_APP_SLOT_START = 100

    /**
     * Each range repeats its START constant and START plus COUNT as literals, so changing a
     * constant means changing the matching call too.
     */
    val weatherAppSlots: IntRange = 100 until 104

    val MINIMAL_TOP_SLOTS: IntRange = 200 until 204

    val MINIMAL_MID_SLOTS: IntRange = 210 until 217

    val MINIMAL_DOCK_SLOTS: IntRange = 220 until 270

    val LINGDONG_MATRIX_SLOTS: IntRange = 300 until 320

    /**
     * Subtracts the weather base 100 and returns the index only when it falls in 0..3, otherwise
     * null. For example, 102 gives 2, while 99 (−1) and 104 (4) give null.
     */
    fun weatherAppIndex(slotId: Int): Int? {
        val index = slotId - 100
        if (index < 0 || index >= 4) {
            return null
        }
        return index
    }

    /**
     * Inverse of weatherAppIndex for indexes 0..3. The index is not checked, so 5 yields 105,
     * which weatherAppIndex maps back to null.
     */
    fun weatherAppSlot(index: Int): Int {
        return index + 100
    }
}
