/*
 * Reports whether the device is online by mapping platform state to NetworkConnectivityState and
 * returning true only for ONLINE. On Marshmallow and later it reads the active network's
 * capabilities; earlier versions use the deprecated activeNetworkInfo connection flag. A missing
 * ConnectivityManager counts as offline.
 */
package app.wifi.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.sydavex.launcher.platform.network.NetworkConnectivityState

internal object ConnectivityChecker {
    fun isOnline(context: Context): Boolean {
        val manager = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val state = when {
            manager == null -> NetworkConnectivityState.OFFLINE
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                val network = manager.activeNetwork
                val capabilities = network?.let(manager::getNetworkCapabilities)
                when {
                    capabilities == null -> NetworkConnectivityState.OFFLINE
                    // The INTERNET capability alone is enough for ONLINE, so validated and
                    // unvalidated networks give the same answer; with no active network or no
                    // capabilities the result is offline.
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ->
                        NetworkConnectivityState.ONLINE
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ->
                        NetworkConnectivityState.ONLINE
                    else -> NetworkConnectivityState.OFFLINE
                }
            }
            else -> {
                @Suppress("DEPRECATION")
                val active = manager.activeNetworkInfo
                if (active != null && active.isConnected) {
                    NetworkConnectivityState.ONLINE
                } else {
                    NetworkConnectivityState.OFFLINE
                }
            }
        }

        return state == NetworkConnectivityState.ONLINE
    }
}
