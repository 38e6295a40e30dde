package com.sydavex.launcher.app

import com.sydavex.launcher.ui.home.NetSpeedHud
import app.iconloader.NetworkSpeedMonitor

/**
 * Writes each network-speed snapshot into the HUD, with ↓ before the download value and ↑ before
 * the upload value.
 */
internal class NetSpeedUpdater(private val hud: NetSpeedHud) : (NetworkSpeedMonitor.Snapshot) -> Unit {
    override fun invoke(snap: NetworkSpeedMonitor.Snapshot) {
        hud.downloadView.text = "↓ ${snap.download}"
        hud.uploadView.text = "↑ ${snap.upload}"
    }
}
