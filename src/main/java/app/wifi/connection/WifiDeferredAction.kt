/*
 * Defers a controller publication into a Runnable and chooses state or scan results by an integer
 * code.
 */
package app.wifi.connection

import com.sydavex.launcher.platform.network.WifiConnectionController

/**
 * Runs either the state publication or, for any other action code,
 * the scan results publication of [controller].
 */
class WifiDeferredAction(
    private val controller: WifiConnectionController,
    private val action: Int
) : Runnable {
    override fun run() {
        when (action) {
            ACTION_PUBLISH_STATE -> controller.publishState()
            else -> controller.publishScanResults()
        }
    }
}

/**
 * Only code 0 publishes state; every other value publishes scan results.
 */
private const val ACTION_PUBLISH_STATE = 0
