/*
 * Reports the apps installed on this device to the server, so remote install and uninstall
 * commands work against the real state. scheduleReport replaces any report still waiting; an
 * unforced report is skipped when the app list is the same as the last one sent.
 */
package app.device

import android.content.Context
import android.content.Intent
import android.os.Build
import app.device.identity.DeviceIdentityManager
import app.network.ApiClient
import com.sydavex.launcher.core.log.Logger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class DeviceAppReporter(
    context: Context,
    private val identityManager: DeviceIdentityManager,
    private val apiClient: ApiClient,
) {
    private val appContext = context.applicationContext
    /**
     * One background thread runs every report, so two reports never overlap and lastReported is
     * read and written in order.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Guarded by the synchronized scheduleReport; cancel(false) lets a report that has already
     * started finish.
     */
    private var pending: ScheduledFuture<*>? = null
    /**
     * Fingerprint of the last list the server accepted; null until a report succeeds, so the first
     * unforced report always sends.
     */
    @Volatile
    private var lastReported: String? = null

    @Synchronized
    fun scheduleReport(initialDelayMs: Long, forceReport: Boolean) {
        pending?.cancel(false)
        // A negative delay is clamped to zero, so the report runs as soon as the thread is free.
        pending = executor.schedule({ report(forceReport) }, initialDelayMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
    }

    private fun report(force: Boolean) {
        val apps = installedApps()
        // The JSON text of the sorted list is the fingerprint, so an added, removed, renamed or
        // updated app changes it.
        val fingerprint = apps.toString()
        if (!force && fingerprint == lastReported) return
        val identity = identityManager.getIdentity()
        val body = JSONObject()
            .put("deviceId", identity.deviceId)
            .put("deviceSn", identity.deviceSn.orEmpty())
            .put("apps", apps)
        // Any failure is only logged and leaves lastReported unchanged, so the next unforced
        // report sends again.
        runCatching {
            val endpoint = apiClient.appCommandApi.value
            val request = Request.Builder()
                .url(endpoint.baseUrl + "/api/v1/client/device/apps")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // Only a successful HTTP status records the fingerprint; use closes the response
            // either way.
            endpoint.client.newCall(request).execute().use { response ->
                if (response.isSuccessful) lastReported = fingerprint
            }
        }.onFailure { Logger.i("DeviceAppReporter") { "App report failed: ${it.message}" } }
    }

    /** Launchable apps, sorted by package name. */
    private fun installedApps(): JSONArray {
        val pm = appContext.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A failing query gives an empty list; distinct drops repeats from apps with several
        // launcher activities, and sorting keeps the fingerprint stable.
        val packages = runCatching { pm.queryIntentActivities(launcher, 0) }.getOrDefault(emptyList())
            .mapNotNull { it.activityInfo?.packageName }
            .distinct()
            .sorted()
        val result = JSONArray()
        for (pkg in packages) {
            // A package that disappears between the query and this lookup is skipped.
            val info = runCatching { pm.getPackageInfo(pkg, 0) }.getOrNull() ?: continue
            // longVersionCode exists from API 28; older releases give the int versionCode.
            val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
            result.put(
                JSONObject()
                    .put("packageName", pkg)
                    .put("appName", info.applicationInfo?.loadLabel(pm)?.toString().orEmpty())
                    .put("versionName", info.versionName.orEmpty())
                    .put("versionCode", code),
            )
        }
        return result
    }
}
