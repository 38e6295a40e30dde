/*
 * Every kind does the same thing: it ignores the string and asks the host to hide when idle.
 */
package app.cloudpush

import com.sydavex.launcher.ui.tools.filemanager.push.IncomingFilePushHost

internal class HostRefreshCallback(
    private val host: IncomingFilePushHost,
    private val kind: Int,
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        when (kind) {
            0 -> {
                host.hideWhenIdle()
            }
            else -> {
                host.hideWhenIdle()
            }
        }
    }

}
