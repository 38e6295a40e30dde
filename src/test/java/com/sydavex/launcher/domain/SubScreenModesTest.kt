/*
 * Checks how SubScreenModes folds mode names onto three modes, and when a click opens a standalone
 * page or jumps to all apps.
 */
package com.sydavex.launcher.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SubScreenModesTest {
    @Test
    fun namesFoldOntoThreeModesWithSecondaryScreenForAnythingElse() {
        // PURE, once trimmed and lowercased, gives disabled and full_page gives standalone_page;
        // null and any other name give secondary_screen.
        assertEquals(
            listOf("disabled", "standalone_page", "secondary_screen", "secondary_screen", "secondary_screen"),
            listOf(" PURE ", "full_page", "swipe", null, "carousel").map(SubScreenModes::normalize)
        )
        // independent opens standalone when given a package and a label.
        assertTrue(SubScreenModes.shouldOpenStandalone("independent", "com.a", "A"))
        // hide does not open standalone.
        assertFalse(SubScreenModes.shouldOpenStandalone("hide"))
    }

    @Test
    fun allAppsJumpNeedsTheExactStyleOrSystemWithTheAllAppsPackage() {
        // The style must read all_apps after trimming and lowercasing; the dashed form fails.
        assertTrue(SubScreenModes.isAllAppsJump(" All_Apps ", null))
        assertFalse(SubScreenModes.isAllAppsJump("all-apps", null))
        // system passes only with a trimmed package that begins with the all-apps package in
        // lowercase; the uppercase package and the app style both fail.
        assertTrue(SubScreenModes.isAllAppsJump(" SYSTEM ", " com.sydavex.launcher.allapps.Main"))
        assertFalse(SubScreenModes.isAllAppsJump("system", "COM.SYDAVEX.LAUNCHER.ALLAPPS"))
        assertFalse(SubScreenModes.isAllAppsJump("app", "com.sydavex.launcher.allapps"))
    }
}
