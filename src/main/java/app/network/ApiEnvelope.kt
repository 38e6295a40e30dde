/*
 * Wraps a parsed response with its data object and request id; requireData throws when data is
 * missing.
 */
package app.network

import com.sydavex.launcher.core.network.ApiException
import org.json.JSONObject

internal data class ApiEnvelope(
    val data: JSONObject?,
    val root: JSONObject,
    val requestId: String
) {
    fun requireData(code: Int): JSONObject {
        return data ?: throw ApiException(code, -1001, message = "", requestId = requestId)
    }
}
