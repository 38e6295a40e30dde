package app.desktop

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DesktopConfigParserTest {
    @Test
    fun brandConfigReadsNestedStringAndFallsBackToTopLevelFlags() {
        val obj = JSONObject("""{"brand":"{\"brandName\":\"大厅\"}","showTitle":"0"}""")
        val brand = DesktopConfigParser.parseBrandConfig(obj)
        assertEquals("大厅", brand.desktopName)
        assertFalse(brand.showTitle)
        assertEquals("grad_gold", brand.activeGradientId)
    }
}
