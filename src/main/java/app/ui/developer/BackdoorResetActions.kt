/*
 * Runs one developer-screen action as a function object. Code 0 applies the trimmed sub-channel
 * text, refreshes the channel info and shows the resulting channel in a long toast. Any other code
 * clears the key history.
 */
package app.ui.developer

import android.widget.Toast
import app.channel.ChannelManager
import com.sydavex.launcher.ui.developer.BackdoorActivity

class BackdoorResetActions(
    private val activity: BackdoorActivity,
    private val action: Int,
) : () -> Unit {
    override fun invoke() {
        when (action) {
            0 -> {
                val channel = ChannelManager.applySubChannel(
                    activity,
                    activity.subChannelEditText.text.toString().trim()
                )
                activity.refreshChannelInfo()
                Toast.makeText(
                    activity,
                    "\u6e20\u9053\u5df2\u6210\u529f\u53d8\u66f4\u4e3a\uff1a" + channel,
                    Toast.LENGTH_LONG
                ).show()
            }
            else -> {
                // The history data and its container views are cleared together, so the list shown
                // matches what is stored.
                activity.keyHistory.clear()
                activity.keyHistoryContainer.removeAllViews()
            }
        }
    }
}
