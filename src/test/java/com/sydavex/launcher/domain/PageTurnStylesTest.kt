/*
 * Checks how PageTurnStyles folds style names and aliases onto its styles, and which styles
 * animate or keep the outgoing page.
 */
package com.sydavex.launcher.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PageTurnStylesTest {
    @Test
    fun aliasesFoldOntoTheFiveStylesAndBlankTakesTheDefaultOfTheCaller() {
        // Names are trimmed and case-folded before alias lookup, so Drawer gives cover and None
        // gives off.
        assertEquals(
            listOf("cover", "push", "smooth_push", "parallax", "off", "zoom"),
            listOf(" Drawer", "push_pull", "DANGBEI", "fade", "None", " Zoom ").map { PageTurnStyles.normalize(it) }
        )
        // null takes push, the default when animation is on.
        assertEquals("push", PageTurnStyles.normalize(null))
        // With animatedDefault false, a blank name takes off.
        assertEquals("off", PageTurnStyles.normalize(" ", animatedDefault = false))
    }

    @Test
    fun unknownStyleAnimatesWithoutKeepingTheOutgoingPage() {
        // null and unknown names such as slow_push keep the outgoing page; close and zoom do not.
        assertTrue(PageTurnStyles.keepsOutgoing(null))
        assertTrue(PageTurnStyles.keepsOutgoing("slow_push"))
        assertFalse(PageTurnStyles.keepsOutgoing("close"))
        assertFalse(PageTurnStyles.keepsOutgoing("zoom"))
        assertTrue(PageTurnStyles.isAnimated("zoom"))
        // disabled does not animate, and a blank name follows the animated flag passed in.
        assertFalse(PageTurnStyles.isAnimated("disabled"))
        assertFalse(PageTurnStyles.isAnimated(" ", animated = false))
    }
}
