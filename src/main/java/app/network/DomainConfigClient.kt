/*
 * Fetches the domain configuration from one base URL by replacing its path with a fixed endpoint
 * and sending client identity headers. The body is read only after a 2xx status, is capped at 64
 * KiB, and must have code 0 and the expected appId before DomainConfig.parseConfig turns it into a
 * snapshot.
 */
package app.network

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal class DomainConfigClient(
    private val httpClient: OkHttpClient,
    private val clientPackage: String,
    private val candidateUrls: () -> List<HttpUrl> = { DomainConfig.candidateUrls },
    private val candidateHostNames: () -> List<String> = { DomainConfig.candidateHostNames }
) {
    fun fetchDomainConfig(base: HttpUrl): DomainConfigSnapshot {
        val url = base.newBuilder()
            .encodedPath("/api/v1/client/domain-config")
            .build()

        val request = Request.Builder()
            .url(url)
            .header("Client-Id", "YOUR_CLIENT_ID")
            .header("Client-Package", clientPackage)
            .build()

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Domain endpoint returned ${response.code}")
            }

            // Peek one byte past the cap so an oversized body is detected.
            val raw = response.peekBody(65537L).bytes()
            // A size or content check that fails throws IllegalArgumentException, not IOException,
            // and a missing key throws JSONException.
            require(raw.size <= 65536)
            val root = JSONObject(String(raw, Charsets.UTF_8))
            // A nonzero code is rejected before the data object is read.
            require(root.getInt("code") == 0)

            val data = root.getJSONObject("data")
            require(data.getString("appId") == "YOUR_APP_ID")

            return DomainConfig.parseConfig(data)
        }
    }
}
