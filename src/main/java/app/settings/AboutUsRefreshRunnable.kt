/*
 * Refreshes the About screen. Kind 0 updates the install channel and metadata URL labels in place,
 * and any other kind calls refreshContent.
 */
package app.settings

import android.content.Context
import app.network.DomainConfig
import com.sydavex.launcher.ui.settings.AboutUsScreen

/** 刷新安装渠道与地址显示 */
class AboutUsRefreshRunnable(
    private val screen: AboutUsScreen,
    kind: Int,
) : Runnable {
    private val type: Int = kind

    override fun run() {
        when (type) {
            0 -> {
                // The channel comes from private preferences and is trimmed. A missing or
                // whitespace-only value is shown as "default".
                screen.channelText?.text = screen.context.getSharedPreferences("xile_install_attribution", Context.MODE_PRIVATE)
                    .getString("install_channel", null)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: "default"
                // The address shown is the API base the desktop talks to.
                val nextMetadataUrl = DomainConfig.getApiBaseUrl().takeIf { it.isNotBlank() }
                // Text is set only for a non-blank value that differs from what is shown, so a
                // blank value keeps the old text.
                if (nextMetadataUrl != null && screen.metadataUrlText?.text != nextMetadataUrl) {
                    screen.metadataUrlText?.text = nextMetadataUrl
                }
            }
            else -> screen.refreshContent()
        }
    }
}
