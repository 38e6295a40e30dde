/*
 * Callback that reads stored JSON from the config store and applies it to the card, falling back
 * to refreshing the push code when nothing is stored.
 */
package app.cloudpush

import app.launcher.DesktopConfigStore
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushCardView
import org.json.JSONObject
import org.json.JSONTokener

class PushResponseAction(
    private val responseSource: DesktopConfigStore,
    private val card: RemotePushCardView,
    private val tag: String,
    private val title: String,
) : (Boolean) -> Unit {
    override fun invoke(isAuthorized: Boolean) {
        val json = responseSource.getRemotePushConfig()
        if (!json.isNullOrBlank()) {
            // A malformed response is ignored.
            runCatching {
                val info = JSONObject(JSONTokener(json))
                card.applyPushInfo(info, tag, title)
            }
        } else {
            // Null, empty or whitespace-only JSON all take this branch.
            card.refreshPushCode(tag, title)
        }
    }
}
