/*
 * Runs one developer-screen action, chosen by the code given at construction, when the object is
 * invoked as a function. Code 0 restores the default channel, code 1 applies the trimmed
 * sub-channel text, and any other code finishes the activity.
 */
package app.ui.developer

import android.os.SystemClock
import android.widget.Toast
import app.channel.ChannelManager
import app.wallpaper.FileOpener2
import com.sydavex.launcher.ui.developer.BackdoorActivity

class BackdoorActions(
    private val activity: BackdoorActivity,
    private val action: Int,
) : () -> Unit {
    override fun invoke() {
        when (action) {
            0 -> {
                // Restore the default channel
                val channel = ChannelManager.getDefaultChannel(activity)
                // The channel is stored before the sub-channel field is cleared and the info is
                // refreshed.
                ChannelManager.setChannel(activity, channel)
                activity.subChannelEditText.setText("")
                activity.refreshChannelInfo()
                Toast.makeText(
                    activity,
                    "\u6e20\u9053\u5df2\u6062\u590d\u4e3a\u521d\u59cb\u9ed8\u8ba4\uff1a" + channel,
                    Toast.LENGTH_SHORT
                ).show()
            }
            1 -> {
                val editText = activity.subChannelEditText
                Toast.makeText(
                    activity,
                    "\u6e20\u9053\u5df2\u53d8\u66f4\u4e3a " +
                        ChannelManager.applySubChannel(activity, editText.text.toString().trim()) +
                        "\uff0c\u6b63\u5728\u91cd\u542f\u684c\u9762\u2026",
                    Toast.LENGTH_SHORT
                ).show()
                // After the toast, a FileOpener2 with code 7 is posted to the decor view's
                // queue to run 600 ms later.
                activity.window.decorView.postDelayed(FileOpener2(7, activity), 600L)
            }
            else -> {
                // Ignore finish requests within 800 ms of startTime
                val now = SystemClock.uptimeMillis()
                // startTime must be an uptimeMillis value. Example: startTime 1000 and now 1500
                // gives 500, so the request is ignored.
                if (now - activity.startTime >= 800) {
                    activity.finish()
                }
            }
        }
    }
}
