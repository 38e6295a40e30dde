/*
 * Function object that returns one network value chosen by type: 0 gives the online-check result,
 * and any other value gives the IP address. Callers must cast the Any? result.
 */
package app.boot

import android.content.Context
import app.wifi.connection.ConnectivityChecker
import app.wifi.connection.NetworkAddresses

internal class ServiceProvider(
    private val context: Context,
    private val type: Int
) : () -> Any? {
    override fun invoke(): Any? {
        return when (type) {
            0 -> ConnectivityChecker.isOnline(context)
            else -> NetworkAddresses.getIpAddress(context)
        }
    }
}
