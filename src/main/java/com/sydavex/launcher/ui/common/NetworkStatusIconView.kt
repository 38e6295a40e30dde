/*
 * An icon view that shows network status and refreshes it from system broadcasts while attached.
 * Attaching registers a receiver for connectivity and Wi-Fi actions and draws the icon at once;
 * every broadcast calls updateIcon, and detaching unregisters the receiver. updateIcon chooses a
 * no-connection, wired or Wi-Fi icon. It uses network capabilities on API 23 and later and legacy
 * network info otherwise, and wifiIcon maps signal strength onto four levels.
 */
package com.sydavex.launcher.ui.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.util.AttributeSet
import com.sydavex.launcher.R

class NetworkStatusIconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LucideIconView(context, attrs, defStyleAttr) {
    private val receiver = object : BroadcastReceiver() {
        // The intent is ignored; any registered action recomputes the whole icon.
        override fun onReceive(context: Context, intent: Intent) = updateIcon()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach registers again, paired with the unregister in onDetachedFromWindow.
        context.registerReceiver(receiver, IntentFilter().apply {
            addAction("android.net.conn.CONNECTIVITY_CHANGE")
            addAction("android.net.wifi.RSSI_CHANGED")
            addAction("android.net.wifi.STATE_CHANGE")
            addAction("android.net.wifi.WIFI_STATE_CHANGED")
        })
        updateIcon()
    }

    override fun onDetachedFromWindow() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and runCatching swallows that.
        runCatching { context.unregisterReceiver(receiver) }
        super.onDetachedFromWindow()
    }

    @Suppress("DEPRECATION")
    fun updateIcon() {
        val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val icon = when {
            manager == null -> R.drawable.ic_lucide_wifi_off
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                val active = manager.getNetworkCapabilities(manager.activeNetwork)
                when {
                    active == null || !active.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ->
                        R.drawable.ic_lucide_wifi_off
                    hasEthernet(manager) -> R.drawable.ic_lucide_network
                    hasWifi(manager) -> wifiIcon()
                    else -> R.drawable.ic_lucide_network
                }
            }
            // Before API 23, connectedness comes from the legacy activeNetworkInfo.
            manager.activeNetworkInfo?.isConnected != true -> R.drawable.ic_lucide_wifi_off
            hasEthernet(manager) -> R.drawable.ic_lucide_network
            hasWifi(manager) -> wifiIcon()
            else -> R.drawable.ic_lucide_network
        }
        setImageResource(icon)
    }

    @Suppress("DEPRECATION")
    private fun hasEthernet(manager: ConnectivityManager): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val network = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                manager.activeNetwork
            } else {
                manager.allNetworks.firstOrNull()
            }
            val capabilities = network?.let(manager::getNetworkCapabilities)
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) {
                return true
            }
        }
        // Falls back to the legacy network info when capabilities give no answer
        return manager.activeNetworkInfo?.let {
            it.type == ConnectivityManager.TYPE_ETHERNET || it.typeName.contains("eth", ignoreCase = true)
        } == true
    }

    @Suppress("DEPRECATION")
    private fun hasWifi(manager: ConnectivityManager): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val network = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                manager.activeNetwork
            } else {
                manager.allNetworks.firstOrNull()
            }
            val capabilities = network?.let(manager::getNetworkCapabilities)
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                return true
            }
        }
        return manager.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
    }

    @Suppress("DEPRECATION")
    private fun wifiIcon(): Int {
        val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return R.drawable.ic_lucide_wifi
        return when (manager.connectionInfo?.let { WifiManager.calculateSignalLevel(it.rssi, 4) }) {
            0 -> R.drawable.ic_lucide_wifi_zero
            1 -> R.drawable.ic_lucide_wifi_low
            2 -> R.drawable.ic_lucide_wifi_medium
            else -> R.drawable.ic_lucide_wifi
        }
    }
}
