package com.sydavex.launcher.app

import com.sydavex.launcher.ui.home.NetSpeedHud
import network.NetSpeedMonitor

/**
 * Writes each network-speed snapshot into the HUD, with ↓ before the download value and ↑ before
 * the upload value.
 */
internal class NetSpeedUpdater(private val hud: NetSpeedHud) : (NetSpeedMonitor.Snapshot) -> Unit {
    override fun invoke(snap: NetSpeedMonitor.Snapshot) {
        hud.downloadView.text = "↓ ${snap.download}"
        hud.uploadView.text = "↑ ${snap.upload}"
    }
}
