/*
 * Decides whether remote push uses a server or the LAN, and builds the URLs for it from the JSON
 * config stored in DesktopConfigStore. isRemotePushEnabled gates every mode getter: when it is
 * false, resolveMode answers "lan"; when true, the config's per-feature mode wins and a missing or
 * blank one becomes "server". Once cachedEnabled is set, it short-circuits that check.
 * refreshConfig sets it false when offline and otherwise hands the refresh to the single-thread
 * executor, so refreshes run one after another.
 */
package com.sydavex.launcher.ui.tools.filemanager.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sydavex.launcher.app.LauncherApplication
import app.background.DispatchRunnable
import app.cloudpush.CallbackTask
import app.cloudpush.NamedThreadFactory
import app.launcher.DesktopConfigStore
import app.wifi.connection.ConnectivityChecker
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

object RemotePushManager {
    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(1))
    val mainHandler = Handler(Looper.getMainLooper())
    val sharedClient = AtomicReference<OkHttpClient?>(null)

    /**
     * Volatile so a value written on one thread is seen by readers on others; null means nothing
     * is cached and isRemotePushEnabled decides afresh on each call.
     */
    @Volatile
    var cachedEnabled: Boolean? = null

    fun syncEnabledState(preferences: DesktopConfigStore, onComplete: (Boolean) -> Unit, context: Context) {
        onComplete.invoke(isRemotePushEnabled(preferences, context))
    }

    fun refreshConfig(
        context: Context,
        preferences: DesktopConfigStore,
        client: OkHttpClient?,
        onComplete: (Boolean) -> Unit,
    ) {
        if (!ConnectivityChecker.isOnline(context)) {
            cachedEnabled = false
            // The callback is still run, posted to the main looper, so the offline path also
            // completes.
            @Suppress("UNCHECKED_CAST")
            mainHandler.post(CallbackTask(0, onComplete as (Any?) -> Unit))
            return
        }
        executor.execute(DispatchRunnable(preferences, client, context, onComplete, 4))
    }

    fun getWallpaperMode(preferences: DesktopConfigStore, context: Context): String {
        val enabled = isRemotePushEnabled(preferences, context)
        val config = parseConfig(preferences)
        return resolveMode(config?.optString("wallpaperMode"), enabled)
    }

    fun getScreensaverMode(preferences: DesktopConfigStore, context: Context): String {
        val enabled = isRemotePushEnabled(preferences, context)
        val config = parseConfig(preferences)
        return resolveMode(config?.optString("screensaverMode"), enabled)
    }

    fun getCard1Mode(launcherPrefs: DesktopConfigStore, context: Context): String {
        val enabled = isRemotePushEnabled(launcherPrefs, context)
        val config = parseConfig(launcherPrefs)
        return resolveMode(config?.optString("card1Mode"), enabled)
    }

    fun getCard2Mode(launcherPrefs: DesktopConfigStore, context: Context): String {
        val enabled = isRemotePushEnabled(launcherPrefs, context)
        val config = parseConfig(launcherPrefs)
        return resolveMode(config?.optString("card2Mode"), enabled)
    }

    fun isRemotePushEnabled(preferences: DesktopConfigStore, context: Context): Boolean {
        // Order matters: a cached value wins even when offline; otherwise being offline, or an
        // application container whose current state is ready, gives false, and only then does a
        // positive config version or a non-blank stored config give true.
        cachedEnabled?.let { return it }
        if (!ConnectivityChecker.isOnline(context)) {
            return false
        }
        val application = context.applicationContext
        val hasConfiguredLauncher = (application as? LauncherApplication)
            ?.container
            ?.dockRepository
            ?.isReady() == true
        if (hasConfiguredLauncher) {
            return false
        }
        return preferences.launcherPrefs.getLong("remote_push_config_version", 0L) > 0L ||
            preferences.getRemotePushConfig().isNotBlank()
    }

    fun parseConfig(launcherPrefs: DesktopConfigStore): JSONObject? {
        val json = launcherPrefs.getRemotePushConfig()
        if (json.isBlank()) {
            return null
        }
        // Blank text and text that is not a valid JSON object both give null, so callers treat a
        // broken config like no config.
        return runCatching { JSONObject(json) }.getOrNull()
    }

    fun getServerUrl(launcherPrefs: DesktopConfigStore, key: String): String {
        val config = parseConfig(launcherPrefs)
        // optString returns an empty string for a missing key, so the lookup falls back to
        // card2ServerUrl and then to the built-in default index URL.
        var serverUrl = config?.optString(key, "")?.trim().orEmpty()
        if (serverUrl.isEmpty() && config != null) {
            serverUrl = config.optString("card2ServerUrl", "").trim()
        }
        if (serverUrl.isEmpty()) {
            serverUrl = "https://tvpush.example/push/index"
        }
        return serverUrl
    }

    fun resolveMode(mode: String?, enabled: Boolean): String {
        if (!enabled) {
            return "lan"
        }
        // For example, enabled with "lan" gives "lan", enabled with "" or null gives "server", and
        // disabled gives "lan" whatever the mode.
        return mode?.takeIf { it.isNotBlank() } ?: "server"
    }

    fun buildUploadUrl(
        mode: String,
        type: String?,
        deviceId: String,
        deviceSn: String,
        code: String,
        lanBaseUrl: String,
        serverUrl: String,
        validIp: String,
        signature: String,
    ): String {
        val encodedSignatureFallback = signature.trim()
        // A blank signature is sent as "default"; either way it is URL-encoded before it becomes
        // the channel parameter.
        val encodedSignature = URLEncoder.encode(
            encodedSignatureFallback.ifEmpty { "default" },
            "UTF-8"
        )
        return if (mode != "server") {
            // Any mode other than "server" builds a LAN upload URL with the fixed port 9999,
            // adding the type parameter only when type is non-blank.
            val typeSuffix = if (!type.isNullOrBlank()) "&type=$type" else ""
            "$lanBaseUrl/upload?code=$code&ip=$validIp&port=9999$typeSuffix&channel=$encodedSignature"
        } else {
            val requestedUrl = serverUrl.trim().ifEmpty { "https://tvpush.example/push/index" }
            // Legacy wallpaper/screensaver push pages are redirected to the common index page.
            val resolvedUrl = runCatching {
                val parsedUri = URI(requestedUrl)
                val normalizedPath = parsedUri.path.trimEnd('/')
                val apiHosts = listOf("tvpush.example", "www.tvpush.example", "test.web.tvpush.example", "test.tvpush.example")
                val legacyPaths = listOf("/push/wallpaper", "/push/screensaver")
                if (apiHosts.contains(parsedUri.host) && normalizedPath in legacyPaths) {
                    URI(parsedUri.scheme, parsedUri.authority, "/push/index", parsedUri.query, null).toString()
                } else {
                    requestedUrl
                }
            }.getOrDefault(requestedUrl).trim()
            // Appends with & when the URL already has a query: ".../push/index?x=1" with type
            // "video" gives "...?x=1&type=video&code=...", followed by the encoded deviceId,
            // deviceSn and channel.
            val separator = if (resolvedUrl.contains("?")) "&" else "?"
            val escapedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            val escapedDeviceSn = URLEncoder.encode(deviceSn, "UTF-8")
            val typeParam = if (!type.isNullOrBlank()) "type=$type&" else ""
            "$resolvedUrl${separator}${typeParam}code=$code&deviceId=$escapedDeviceId&deviceSn=$escapedDeviceSn&channel=$encodedSignature"
        }
    }
}
