/*
 * Checks the cloud service by calling the time endpoint on each configured domain in order. The
 * first domain that answers HTTP 200 with a JSON code of 0 is treated as healthy. The open
 * connection is kept in a shared AtomicReference while each request runs. The result tells whether
 * any domain answered and whether the matched host is a name or an IP address.
 */
package app.settings

import android.util.Patterns
import app.network.DomainConfig
import app.wifi.connection.ServerProbeDetail
import com.sydavex.launcher.ui.settings.NetworkDetectPanel
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

internal class ServerDetailStep(private val panel: NetworkDetectPanel) {
    suspend operator fun invoke(): ServerProbeDetail {
        var matchedHost: String? = null
        var success = false
        // 使用接口 /api/v1/client/time 判断健康
        for (domain in DomainConfig.domains) {
            val baseUrl = domain.h.trimEnd('/')
            val testUrl = "$baseUrl/api/v1/client/time"
            val host = domain.d
            @Suppress("UNCHECKED_CAST")
            val activeConnection = panel.launcher.c as AtomicReference<Any?>
            var conn: HttpURLConnection? = null
            try {
                val url = URL(testUrl)
                conn = url.openConnection() as HttpURLConnection
                activeConnection.set(conn)
                
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                conn.useCaches = false
                // Asks the server not to keep the socket alive after this one request.
                conn.setRequestProperty("Connection", "close")
                conn.requestMethod = "GET"

                // Reading responseCode sends the request. A connect or read timeout of 3 s throws
                // and is caught below, so the loop moves on to the next domain.
                val code = conn.responseCode
                if (code == 200) {
                    // API 返回 code 为 0 表示正常
                    val responseBody = conn.inputStream.bufferedReader().use { it.readText() }
                    // A body that is not JSON throws here and is treated like any other failed
                    // attempt.
                    val json = JSONObject(responseBody)
                    if (json.optInt("code", -1) == 0) {
                        success = true
                        matchedHost = host
                        // Stops at the first healthy domain, so domains later in the list are
                        // never tried.
                        break
                    }
                }
            } catch (e: Exception) {
                // 忽略单次失败，尝试下一个域名
            } finally {
                // 原子释放引用
                activeConnection.compareAndSet(conn, null)
                // Clears the reference only if it still holds this connection, so a value stored
                // by someone else is kept. Errors from disconnect are swallowed.
                conn?.runCatching { disconnect() }
            }
        }

        return if (success) {
            val host = matchedHost!!
            val isDomain = !host.contains(':') && !android.util.Patterns.IP_ADDRESS.matcher(host).matches()
            ServerProbeDetail(true, isDomain, host, "接口可达 ($host)")
        } else {
            // On failure, reports the last configured domain's d, or an empty string if the list
            // is empty.
            ServerProbeDetail(false, false, DomainConfig.domains.lastOrNull()?.d ?: "", "云端连接失败")
        }
    }
}
