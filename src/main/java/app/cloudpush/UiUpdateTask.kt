/*
 * Runnable that applies a pushed value to one of three UI targets. The primary constructor is
 * private, so each public constructor fixes the actionType together with matching target and value
 * types, which keeps the casts in run consistent. Type 0 starts a transfer on the worker's banner,
 * 1 starts or hides a marquee, and the rest feed a JSON message to the about screen.
 */
package app.cloudpush

import app.boost.overlay.MarqueeLayout
import app.desktop.TextMarqueeConfig
import com.sydavex.launcher.ui.home.MarqueeBannerView
import com.sydavex.launcher.ui.settings.AboutUsScreen
import org.json.JSONObject

class UiUpdateTask private constructor(
    private val actionType: Int,
    private val enabled: Boolean,
    private val target: Any,
    private val value: Any
) : Runnable {

    constructor(target: CloudPushTaskWorker, enabled: Boolean, text: String) :
        this(CUSTOM_ACTION, enabled, target, text)

    constructor(enabled: Boolean, target: MarqueeBannerView, config: TextMarqueeConfig) :
        this(1, enabled, target, config)

    constructor(target: AboutUsScreen, message: JSONObject, enabled: Boolean) :
        this(2, enabled, target, message)

    override fun run() {
        when (actionType) {
            CUSTOM_ACTION -> {
                val ownerWorker = target as CloudPushTaskWorker
                val fileName = value as String
                val progressBanner = ownerWorker.progressBanner
                if (progressBanner != null) {
                    // With enabled set, "game" is shown as "game.apk", while "game.APK" is left as
                    // is because the suffix test ignores case.
                    val shownName = if (enabled && !fileName.endsWith(".apk", true)) "$fileName.apk" else fileName
                    progressBanner.startTransfer(shownName)
                }
            }

            1 -> {
                val bannerView = target as MarqueeBannerView
                val config = value as TextMarqueeConfig
                // When enabled, scrolling starts at once; otherwise skipPause gives -1, finished
                // gives 0, and any other state uses the shared pauseMillis delay.
                val deferAS = if (enabled) 0 else {
                    when {
                        MarqueeLayout.skipPause -> -1
                        MarqueeLayout.finished -> 0
                        else -> MarqueeLayout.pauseMillis
                    }
                }
                // So skipPause hides the banner, and a negative pauseMillis would hide it too.
                if (deferAS < 0) {
                    bannerView.hide()
                } else {
                    bannerView.startScrolling(config.direction, config.speed, deferAS)
                }
            }

            else -> {
                val aboutUsScreen = target as AboutUsScreen
                val message = value as JSONObject
                aboutUsScreen.applyData(message, enabled)
                // Refresh runs only after applyData, and only when enabled.
                if (enabled) {
                    aboutUsScreen.refreshContent()
                }
            }
        }
    }
}

private const val CUSTOM_ACTION = 0
