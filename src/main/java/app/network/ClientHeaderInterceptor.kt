/*
 * Stamps every outgoing OkHttp request with client headers before passing it down the chain. Each
 * call builds a fresh copy of the request carrying fixed app identity, the device identity from
 * the injected identity manager, hardware and network details read at call time, a composed
 * User-Agent and a new request id. Every value goes through sanitizeHeaderValue first, so building
 * headers does not fail on non-ASCII or empty input. Only Client-Theme defers to a value the
 * caller already set; the other headers written here replace any existing value of the same name.
 */
package app.network

import android.content.Context
import android.os.Build
import app.device.DeviceSerial
import app.device.identity.DeviceIdentityManager
import app.launcher.DesktopConfigStore
import app.wifi.connection.NetworkAddresses
import okhttp3.Interceptor
import okhttp3.Response
import java.util.UUID

// ── ClientHeaderInterceptor ────────────────────────────────────────────
// 写入 Client-* 协议头：固定身份 + 动态设备信息 + UA + X-Request-Id。
class ClientHeaderInterceptor(
    context: Context,
    private val identityProvider: DeviceIdentityManager,
    private val themeProvider: DesktopConfigStore
) : Interceptor {
    private val appContext = context.applicationContext

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A new random UUID is made on every call, so each pass through intercept carries its own
        // id.
        val requestId = UUID.randomUUID().toString()
        val identity = identityProvider.getIdentity()
        val appVersionName = sanitizeHeaderValue("1.0.4", "0")
        // A missing or whitespace-only stored channel becomes empty here and then turns into
        // "default" on the next line.
        val installChannel = appContext.getSharedPreferences("xile_install_attribution", Context.MODE_PRIVATE)
            .getString("install_channel", null)
            ?.trim()
            .orEmpty()
        val appChannel = sanitizeHeaderValue(installChannel.ifEmpty { "default" }, "default")
        val productLine = sanitizeHeaderValue("xile-launcher", "unknown")
        val platform = "Android"
        val systemApiLevel = Build.VERSION.SDK_INT.toString()
        val packageName = sanitizeHeaderValue(appContext.packageName, "unknown")
        val userAgent = "XileLauncher/$appVersionName (Android $systemApiLevel; $appChannel; build/104; product/$productLine)"

        // header() replaces any value already present under that name, so these override whatever
        // the caller set.
        val builder = request.newBuilder()
            .header("X-Request-Id", requestId)
            .header("Client-Id", sanitizeHeaderValue("xile.launcher.android.tv", "unknown"))
            .header("Client-Package", packageName)
            .header("Client-Version", appVersionName)
            .header("Client-Build", "104")
            .header("Client-Channel", appChannel)
            .header("Product-Line", productLine)
            .header("Device-Key", identity.deviceKey)
            .header("Installation-Id", identity.installationId)
            .header("Device-Identity-Source", identity.source.name)
            .header("Device-Brand", sanitizeHeaderValue(Build.BRAND, sanitizeHeaderValue(Build.MANUFACTURER, "unknown")))
            .header("Device-Model", sanitizeHeaderValue(Build.MODEL, "unknown"))
            .header("Platform", platform)
            .header("Platform-Version", systemApiLevel)
            .header("User-Agent", userAgent)

        // 可选扩展头：仅在有值时写入
        if (identity.deviceId.isNotBlank()) {
            builder.header("Device-Id", sanitizeHeaderValue(identity.deviceId, "unknown"))
        }

        // Device-Sn：从设备身份管理器获取
        if (!identity.deviceSn.isNullOrBlank()) {
            builder.header("Device-Sn", sanitizeHeaderValue(identity.deviceSn, "unknown"))
        }

        // The empty fallback means a MAC header is written only when some printable text survives
        // sanitizing.
        val ethMac = sanitizeHeaderValue(NetworkAddresses.getMacAddress(), "")
        val wifiMac = sanitizeHeaderValue(NetworkAddresses.getWifiMacAddress(appContext), "")
        if (ethMac.isNotBlank()) builder.header("Device-Eth-Mac", ethMac)
        if (wifiMac.isNotBlank()) builder.header("Device-Wifi-Mac", wifiMac)

        val boardSerial = sanitizeHeaderValue(DeviceSerial.readSerial(), "")
        if (boardSerial.isNotBlank()) builder.header("Device-Board-Serial", boardSerial)

        // Client-Theme header — auto-injected from user's current theme selection.
        // Skipped if the request already has a Client-Theme header.
        if (request.header("Client-Theme") == null) {
            // The template id is read on every request rather than kept in this class.
            val themeId = sanitizeHeaderValue(themeProvider.getActiveTemplateId(), "deep_blue")
            if (themeId.isNotBlank()) {
                builder.header("Client-Theme", themeId)
            }
        }

        return chain.proceed(builder.build())
    }

    /**
     * Drops every character outside printable ASCII 0x20–0x7E, then trims, and returns the
     * fallback if nothing is left. For example, "客厅 Box " becomes "Box" and "电视" becomes the
     * fallback. The fallback itself is returned without filtering.
     */
    private fun sanitizeHeaderValue(value: String?, fallback: String): String {
        val normalized = value
            .orEmpty()
            .filter { it.code in 0x20..0x7E }
            .trim()
        return normalized.ifBlank { fallback }
    }
}
