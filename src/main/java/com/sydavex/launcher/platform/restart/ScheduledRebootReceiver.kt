/*
 * Handles the scheduled-reboot alarm broadcast by forwarding it to RestartScheduler. Null intents
 * and other actions are ignored.
 */
package com.sydavex.launcher.platform.restart

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.cleanup.RestartScheduler

@Suppress("UnsafeProtectedBroadcastReceiver")
class ScheduledRebootReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent?,
    ) {
        // Only handle the scheduled reboot action
        if (intent?.action != "com.sydavex.launcher.action.SCHEDULED_REBOOT") return
        // If instance is null, the trigger is dropped silently.
        RestartScheduler.INSTANCE?.onTrigger(reason = "alarm")
    }
}
