/*
 * Holds a context, an OkHttp client and a base URL; its companion object offers one shared UTF-8
 * JSON media type.
 */
package app.network

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

class RemoteApiClient(
    context: Context,
    private val client: OkHttpClient,
    private val baseUrl: String
) {
    companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
