/*
 * The self-upgrade check, run on AppUpgradeCoordinator's executor (kind 1). It asks the API for
 * the newest build of this package and channel, reads the answer into AppUpgradeInfo and posts an
 * UpgradeDispatchTask to the main thread. A failed check counts as "no upgrade".
 */
package app.analytics

import android.app.Activity
import android.content.Context
import app.network.ApiEnvelopeParser
import app.network.ClientBuilders
import app.network.DomainConfig
import app.upgrade.AppUpgradeCoordinator
import app.upgrade.AppUpgradeInfo
import app.upgrade.UpgradeDispatchTask
import com.sydavex.launcher.core.log.Logger
import okhttp3.Request
import java.net.URLEncoder

/**
 * Only fetches the upgrade answer; notifyIfLatest, activity and onFinished are passed unchanged to
 * UpgradeDispatchTask, which acts on the result.
 */
class BackgroundInitTask(
    private val coordinator: AppUpgradeCoordinator,
    private val notifyIfLatest: Boolean,
    private val activity: Activity?,
    private val onFinished: ((AppUpgradeInfo) -> Unit)?,
    private val kind: Int,
) : Runnable {

    override fun run() {
        // Any exception from the request or from parsing is logged and replaced by the no-argument
        // AppUpgradeInfo, so a failed check still reaches the main thread.
        val info = runCatching { fetchUpgrade(coordinator.context) }.getOrElse {
            Logger.w("AppUpgradeCoordinator") { "Upgrade check failed: ${it.message}" }
            AppUpgradeInfo()
        }
        // Posted exactly once per run, on success or failure, so the dispatch runs on the main
        // thread.
        coordinator.mainHandler.post(UpgradeDispatchTask(info, coordinator, activity, notifyIfLatest, onFinished))
    }

    private fun fetchUpgrade(context: Context): AppUpgradeInfo {
        // A missing or blank stored channel becomes "default"; for example, "  " trims to "",
        // which ifEmpty turns into null.
        val channel = context.getSharedPreferences("xile_install_attribution", Context.MODE_PRIVATE)
            .getString("install_channel", null)?.trim()?.ifEmpty { null } ?: "default"
        // trimEnd('/') keeps a single slash before the path when the base URL ends in "/". The
        // package and channel are URL-encoded, while the version fields are fixed.
        val url = DomainConfig.getApiBaseUrl().trimEnd('/') + "/api/v1/client/app/upgrade" +
            "?packageName=" + URLEncoder.encode(context.packageName, "UTF-8") +
            "&versionCode=104&versionName=1.0.4&channel=" + URLEncoder.encode(channel, "UTF-8")
        val client = ClientBuilders.createClientBuilder(context, null, null).build()
        // use closes the response even if parsing throws. An envelope without data returns the
        // no-argument info.
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            val data = ApiEnvelopeParser.parseEnvelope(response).data ?: return AppUpgradeInfo()
            // Fields missing from the JSON get the opt defaults: false, 0 or an empty string.
            // apkUrl is also trimmed.
            return AppUpgradeInfo(
                hasUpgrade = data.optBoolean("hasUpgrade", false),
                versionCode = data.optLong("versionCode", 0L),
                versionName = data.optString("versionName"),
                title = data.optString("title"),
                description = data.optString("description"),
                forceUpdate = data.optBoolean("forceUpdate", false),
                allowAutoUpgrade = data.optBoolean("allowAutoUpgrade", false),
                upgradeType = data.optString("upgradeType"),
                apkUrl = data.optString("apkUrl").trim(),
                apkSize = data.optLong("apkSize", 0L),
                apkMd5 = data.optString("apkMd5"),
                apkSha256 = data.optString("apkSha256"),
                minVersionCode = data.optLong("minVersionCode", 0L),
            )
        }
    }
}
