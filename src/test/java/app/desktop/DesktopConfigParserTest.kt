/*
 * Tests DesktopConfigParser's tolerant reading of backend JSON. parseBrandConfig chooses between
 * brandConfig, brand and top-level keys and supplies defaults. getBooleanOrDefault accepts words,
 * numbers and a fallback.
 */
package app.desktop

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DesktopConfigParserTest {
    @Test
    fun brandConfigReadsNestedStringAndFallsBackToTopLevelFlags() {
        // Here brand is a JSON string holding an object, not an object itself. The string "0"
        // turns showTitle off, and with no gradient given, grad_gold is the default.
        val obj = JSONObject("""{"brand":"{\"brandName\":\"大厅\"}","showTitle":"0"}""")
        val brand = DesktopConfigParser.parseBrandConfig(obj)
        assertEquals("大厅", brand.desktopName)
        assertFalse(brand.showTitle)
        assertEquals("grad_gold", brand.activeGradientId)
    }

    @Test
    fun explicitBlankNameStaysBlankAndBrandConfigWinsOverBrand() {
        // brandConfig is preferred over both brand and the top-level brandName. Its explicit null
        // name gives an empty name, not a fallback. A showLogo of 0.5 reads as false, and the logo
        // URL is trimmed.
        val brand = DesktopConfigParser.parseBrandConfig(JSONObject(
            """{"brandConfig":{"name":null,"showLogo":0.5},"brand":{"brandName":"B"},"brandName":"Top","logo":" /l.png "}"""
        ))
        assertEquals("", brand.desktopName)
        assertFalse(brand.showLogo)
        assertEquals("/l.png", brand.logoUrl)
        // The brand string cannot be parsed, so the top-level desktopName is used, and its literal
        // text "null" also yields an empty name.
        val fallback = DesktopConfigParser.parseBrandConfig(JSONObject("""{"brand":"{broken","desktopName":"null"}"""))
        assertEquals("", fallback.desktopName)
        assertEquals("喜乐桌面", DesktopConfigParser.parseBrandConfig(JSONObject("{}")).desktopName)
    }

    @Test
    fun booleansAcceptWordsAndNumbersAndKeepTheFallbackForAnythingElse() {
        // Words are matched after trimming and ignoring case, and any non-zero number counts as
        // true. The two reads of "d" show that an unknown word returns whichever fallback is
        // passed, and JSON null does the same for "e".
        val obj = JSONObject("""{"a":" YES ","b":"no","c":2,"d":"maybe","e":null}""")
        assertTrue(DesktopConfigParser.getBooleanOrDefault(obj, "a", false))
        assertFalse(DesktopConfigParser.getBooleanOrDefault(obj, "b", true))
        assertTrue(DesktopConfigParser.getBooleanOrDefault(obj, "c", false))
        assertTrue(DesktopConfigParser.getBooleanOrDefault(obj, "d", true))
        assertFalse(DesktopConfigParser.getBooleanOrDefault(obj, "d", false))
        assertTrue(DesktopConfigParser.getBooleanOrDefault(obj, "e", true))
    }
}
