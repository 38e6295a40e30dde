/*
 * Reports whether the device has a network connection, using the Context held in panel.launcher.b.
 */
package app.settings

import android.content.Context
import app.wifi.connection.NetworkAddresses
import com.sydavex.launcher.ui.settings.NetworkDetectPanel

class LanOkCheckStep(private val panel: NetworkDetectPanel) {
    suspend operator fun invoke(): Boolean {
        return NetworkAddresses.isNetworkConnected(panel.launcher.b as Context)
    }
}
