/*
 * Handles a system time broadcast. When the device clock has reached a fixed threshold, it clears
 * the offset that SystemTimeSyncManager keeps and marks that manager as synced. It then always
 * passes the corrected time to the manager's listeners. The offset reset must come before
 * notifyListeners, so that listeners see the corrected time without the old offset.
 */
package com.sydavex.launcher.platform.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sydavex.launcher.core.log.Logger
import platform.time.SystemTimeSyncManager

class TimeChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent gives the text "null" in place of an action name.
        Logger.i("SystemTimeSyncManager") { "System time broadcast received: ${intent?.action}" }
        // A system clock past this point is taken as valid, so the stored offset is dropped.
        if (System.currentTimeMillis() >= 1790812800000L) {
            SystemTimeSyncManager.offsetMillis.set(0)
            SystemTimeSyncManager.synced = true
        }
        // Listeners are notified on every broadcast. When the clock is still below the threshold,
        // any earlier offset stays in the corrected time.
        SystemTimeSyncManager.notifyListeners(SystemTimeSyncManager.getCorrectedTimeMillis())
    }
}
