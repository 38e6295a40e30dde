/*
 * Tests HomeKtvUtils. sortedHomeKtvKeys picks numbered home_ktv_ slot keys from the first source
 * list that has any. toShortcuts turns slot items into KtvModule entries, with a fallback for each
 * blank field.
 */
package app.desktop

import org.junit.Assert.assertEquals
import org.junit.Test

class HomeKtvUtilsTest {
    @Test
    fun keysAreNumberedKtvSlotsInNumericOrderFromTheFirstSourceThatHasAnyCappedAtTwenty() {
        // The first list has only "home_ktv_" with no number, so it yields nothing and the second
        // list is used. There "1a" is rejected, the repeated 10 collapses, and 2 sorts before 10
        // by number. The third list's home_ktv_1 is never consulted.
        assertEquals(
            listOf("home_ktv_2", "home_ktv_10"),
            HomeKtvUtils.sortedHomeKtvKeys(listOf("home_ktv_", "hero"), listOf("home_ktv_10", "home_ktv_1a", "home_ktv_2", "home_ktv_10"), listOf("home_ktv_1"))
        )
        // Thirty keys given in descending order come back as 1 through 20, ascending.
        val many = (30 downTo 1).map { "home_ktv_$it" }
        assertEquals((1..20).map { "home_ktv_$it" }, HomeKtvUtils.sortedHomeKtvKeys(many))
    }

    @Test
    fun shortcutsFallBackToTargetAppRemoteImageAndRemoteBackgroundWhenTheFirstChoiceIsBlank() {
        // Slot 2's blank title falls back to the trimmed targetApp, its blank local image to the
        // trimmed remote image, and its missing local background to backgroundImage. Slot 1 has
        // local paths and keeps them. The map lists slot 2 first, yet the result is ordered 1,
        // then 2.
        val slots = linkedMapOf(
            "home_ktv_2" to DesktopSlotItem(id = "2", type = "app", title = " ", targetApp = " 点歌 ", packageName = "com.ktv",
                image = " http://a/card.png", localImagePath = "  ", backgroundImage = "http://a/bg.png"),
            "home_ktv_1" to DesktopSlotItem(id = "1", type = "app", title = "K歌", localImagePath = "/sdcard/c.png",
                image = "http://a/c.png", localBgPath = "/sdcard/bg.png"),
        )
        assertEquals(
            listOf(
                KtvModule("home_ktv_1", "K歌", "", "/sdcard/c.png", "/sdcard/bg.png"),
                KtvModule("home_ktv_2", "点歌", "com.ktv", "http://a/card.png", "http://a/bg.png"),
            ),
            HomeKtvUtils.toShortcuts(slots)
        )
    }
}
