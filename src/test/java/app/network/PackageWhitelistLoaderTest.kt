/*
 * Checks WhitelistParser.parseWhitelist, which merges package names from a data object and a root
 * object into one list without repeats.
 */
package app.network

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PackageWhitelistLoaderTest {
    /**
     * root defaults to an empty object, so a case can feed in the data object alone.
     */
    private fun parse(data: String, root: String = "{}") =
        PackageWhitelistLoader.WhitelistParser.parseWhitelist(JSONObject(data), JSONObject(root))

    @Test
    fun dataAndRootMergeInFirstSeenOrderAcrossKeysAndDelimiters() {
        // whitelist, white_list and the root's packages are all read and split on commas, newlines
        // and semicolons; c.d keeps the place where it first appears.
        assertEquals(listOf("a.b", "c.d", "e.f", "g.h"),
            parse("""{"whitelist":["a.b, c.d"],"white_list":"e.f\nc.d"}""", """{"packages":"c.d;g.h"}"""))
    }

    @Test
    fun objectEntriesTakeTheFirstNonBlankNameField() {
        // An object gives its first non-blank name field, so the blank packageName yields to
        // package; the empty title and the number 42 add nothing.
        assertEquals(listOf("p.one", "p.two", "p.three"), parse("""{"whiteList":[
            {"packageName":" ","package":"p.one","name":"ignored"},
            {"pkg":"p.two"},
            {"title":""},
            42,
            {"appName":"p.three"}
        ]}"""))
    }
}
