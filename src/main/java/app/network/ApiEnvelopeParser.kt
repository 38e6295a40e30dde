/*
 * Turns an HTTP response into an ApiEnvelope, throwing ApiException for unparsable bodies, HTTP
 * failures or a nonzero code field.
 */
package app.network

import app.io.errorCodeForHttpStatus
import com.sydavex.launcher.core.network.ApiException
import okhttp3.Response
import org.json.JSONObject

internal object ApiEnvelopeParser {

    fun parseEnvelope(response: Response): ApiEnvelope {
        val raw = response.body?.string().orEmpty()
        val root = runCatching { JSONObject(raw) }.getOrElse {
            throw ApiException(
                response.code,
                errorCodeForHttpStatus(response.code),
                message = "",
                requestId = response.header("X-Request-Id").orEmpty()
            )
        }
        // The body's requestId wins; the X-Request-Id header is used only when that field is blank
        // or absent.
        val requestId = root.optString("requestId").ifBlank {
            response.header("X-Request-Id").orEmpty()
        }
        val code = root.optInt("code", -1001)
        // Success needs both a 2xx status and code 0; a missing code defaults to -1001 and so
        // fails.
        if (!response.isSuccessful || code != 0) {
            throw ApiException(
                response.code,
                code,
                message = root.optString("message", root.optString("msg")),
                requestId = requestId
            )
        }
        return ApiEnvelope(
            data = root.optJSONObject("data"),
            root = root,
            requestId = requestId
        )
    }

}
