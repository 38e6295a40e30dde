/*
 * Checks that requireData on an envelope with null data throws ApiException. The error must carry
 * the HTTP status passed in, apiCode -1001 and the envelope's request id.
 */
package app.network

import com.sydavex.launcher.core.network.ApiException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiEnvelopeTest {
    @Test
    fun missingDataFailsWithTheNoDataCodeAndTheRequestId() {
        val error = assertThrows(ApiException::class.java) {
            // The body's code is 0, yet the missing data alone makes requireData fail.
            ApiEnvelope(null, JSONObject("""{"code":0}"""), "req-1").requireData(200)
        }
        assertEquals(200, error.httpStatus)
        assertEquals(-1001, error.apiCode)
        assertEquals("req-1", error.requestId)
    }
}
