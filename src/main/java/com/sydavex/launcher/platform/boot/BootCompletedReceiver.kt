/*
 * Sorts system broadcasts into four groups (boot, network change, screen wake and removable media)
 * and handles each group separately. A boot broadcast refreshes BootWindow, starts Wi-Fi
 * auto-connect, marks a pending boot startup and clears leftover marquee progress. It then waits
 * for the network on a background thread, brings the desktop up, and opens or reuses a 25-second
 * boot session in PreemptController. Network broadcasts consult only BootWindow to decide whether
 * to bring the desktop forward, and wake broadcasts are either absorbed by a live boot session or
 * passed on as passive triggers. Media broadcasts show a USB insert notice only for real removable
 * storage, and a process-wide timestamp throttles repeated scheduled-reboot recovery.
 */
package com.sydavex.launcher.platform.boot

import app.boot.BootNetworkWaiter
import app.boot.BootWindow
import app.boot.ExternalDeviceCheck
import app.boot.PreemptController
import app.boot.PreemptExecutor
import app.boot.UsbInsertNotifier
import app.wifi.connection.WifiStartupHelper
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.SystemClock
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.ui.home.HomeTopBar
import java.util.concurrent.Executors

class BootCompletedReceiver(
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing context, intent or action ends handling silently, because there is nothing to
        // route.
        if (context == null || intent == null) return

        val action = intent.action ?: return
        logIfLoggable(2, "BootReceiver") { "BootCompletedReceiver onReceive: $action" }

        when (action) {
            in bootActions -> {
                BootWindow.instance.refreshStartTime()

                WifiStartupHelper.autoConnectOnStartup(context)

                val prefs = context.getSharedPreferences("xile_launcher", Context.MODE_PRIVATE)
                context.getSharedPreferences("xile_focus", Context.MODE_PRIVATE)
                // 标记开机启动待执行，并清除上次运行遗留的跑马灯进度
                prefs.edit().putBoolean("boot_startup_pending", true).commit()
                prefs.edit()
                    .remove("marquee_remaining_content")
                    .remove("marquee_remaining_count")
                    .remove("marquee_completed_version")
                    .remove("marquee_completed_content")
                    .commit()
                val appCtx = context.applicationContext
                // Each boot broadcast gets its own single-thread executor, so the network wait
                // runs off the main thread and onReceive returns without blocking on it.
                val networkWaitExecutor = Executors.newSingleThreadExecutor()
                networkWaitExecutor.execute {
                    BootNetworkWaiter.awaitNetworkAndRefresh(appCtx)
                }
                networkWaitExecutor.shutdown()
                run {
                    val isScheduledReboot = prefs.getBoolean("scheduled_reboot_recover_desktop", false)
                    if (isScheduledReboot) {
                        // The check and the update of lastRecoverMillis happen under one lock on
                        // the companion, so two boot broadcasts arriving together cannot both
                        // pass. For example, a recovery at 10 000 ms elapsed makes a broadcast at
                        // 30 000 ms throttled, while one at 36 000 ms proceeds; a value of 0 means
                        // no recovery has run yet.
                        val throttled = synchronized(Companion) {
                            val now = SystemClock.elapsedRealtime()
                            if (lastRecoverMillis > 0 && now - lastRecoverMillis < 25_000) {
                                true
                            } else {
                                lastRecoverMillis = now
                                false
                            }
                        }
                        if (!throttled) {
                            PreemptExecutor().lookup(context, "scheduled-reboot-recover")
                            // Leaving run here skips the foreground check below, so each broadcast
                            // launches the desktop at most once.
                            return@run
                        }
                    }
                    // 当前没有 LauncherActivity 在前台时唤起桌面（定时重启恢复被节流时也走这里）
                    if (!LauncherActivity.ActivityAccess.isActiveForeground()) {
                        PreemptExecutor().lookup(context, "boot-completed-startup")
                    }
                }
                val confirmedController = PreemptController.getInstance()
                val now = SystemClock.elapsedRealtime()
                val existing = confirmedController.currentSession
                // An existing boot-window session younger than 25 s is reused rather than
                // restarted; a session started 8 000 ms ago logs 17 000 ms remaining. In every
                // other case a new BOOT session starts with the retry checkpoints and a 25 s
                // boot window.
                if (existing?.isBootWindow == true && now - existing.startRealtime < 25_000L) {
                    logIfLoggable(2, "LauncherPreempt") { "Reusing boot session #${existing.id} (remaining ${25_000L - (now - existing.startRealtime)}ms), trigger=$action" }
                } else {
                    confirmedController.startSession(context, TriggerGroup.BOOT, "BOOT_$action", PreemptController.retryCheckpoints, 25_000L, isBootWindow = true)
                }
                // 只有 BOOT_COMPLETED 才将 initialized 置 true
                if (action == "android.intent.action.BOOT_COMPLETED") {
                    // Only the real BOOT_COMPLETED sets initialized, and from then on network
                    // broadcasts in this process skip their wake logic.
                    val bootWindow = BootWindow.instance
                    bootWindow.refreshStartTime()
                    bootWindow.initialized = true
                }
            }
            in networkActions -> {
                // 仅用 BootWindow 做窗口判断，不启新 session
                val bootWindow = BootWindow.instance
                bootWindow.refreshStartTime()
                // The checks run in order: already initialized, window expired, desktop already
                // open, boot-start app on top, own package on top. bringToFront is called only
                // when none of them applies.
                val decision = when {
                    bootWindow.initialized -> {
                        logIfLoggable(1, "BootWindowWake") { "Skip $action: BOOT_COMPLETED already handled in this process" }
                        BootWindowWakeDecision.BROUGHT_TO_FRONT
                    }
                    else -> {
                        val elapsed = bootWindow.clock() - bootWindow.startTime
                        when {
                            elapsed >= bootWindow.windowMs -> {
                                logIfLoggable(1, "BootWindowWake") { "Skip $action: window expired (${elapsed}ms >= ${bootWindow.windowMs}ms)" }
                                BootWindowWakeDecision.BROUGHT_TO_FRONT
                            }
                            bootWindow.isDesktopOpened() -> {
                                logIfLoggable(1, "BootWindowWake") { "Skip $action: desktop already opened" }
                                BootWindowWakeDecision.BROUGHT_TO_FRONT
                            }
                            else -> {
                                val topPkg = bootWindow.resolveTopPackage(context)
                                val bootInPkg = bootWindow.resolveBootInPackage(context)
                                when {
                                    // The blank check keeps a null top package from matching a
                                    // null boot-start package, which would otherwise wrongly skip
                                    // the wake.
                                    !bootInPkg.isNullOrBlank() && topPkg == bootInPkg -> {
                                        logIfLoggable(2, "BootWindowWake") { "Skip $action: boot-start app on top ($bootInPkg)" }
                                        BootWindowWakeDecision.BROUGHT_TO_FRONT
                                    }
                                    !topPkg.isNullOrBlank() && topPkg == context.packageName -> {
                                        logIfLoggable(1, "BootWindowWake") { "Skip $action: own package already on top" }
                                        BootWindowWakeDecision.BROUGHT_TO_FRONT
                                    }
                                    else -> {
                                        logIfLoggable(2, "BootWindowWake") { "Bring desktop to front trigger=$action elapsed=${elapsed}ms top=$topPkg" }
                                        bootWindow.bringToFront(context, "BOOT_WINDOW_$action")
                                        BootWindowWakeDecision.BROUGHT_TO_FRONT
                                    }
                                }
                            }
                        }
                    }
                }
            }
            in screenOnActions -> {
                val confirmedController = PreemptController.getInstance()
                val now = SystemClock.elapsedRealtime()
                val existing = confirmedController.currentSession
                // This uses the same 25-second test as the boot path, so wake broadcasts during a
                // fresh boot session are only logged and never start a competing trigger.
                if (existing?.isBootWindow == true && now - existing.startRealtime < 25_000L) {
                    logIfLoggable(1, "LauncherPreempt") { "Wakeup $action absorbed by active boot session #${existing.id}" }
                } else {
                    confirmedController.onTrigger(context, TriggerGroup.PASSIVE, "WAKEUP_$action")
                }
            }
            in mediaActions -> {
                // Unmount, removal, bad removal and eject all stop here, and only mount and device
                // attach go on to the storage checks.
                val shouldShowDialog = when (action) {
                    Intent.ACTION_MEDIA_MOUNTED,
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> true
                    else -> {
                        logIfLoggable(1, "BootReceiver") { "USB removal action=$action, skip desktop bring-up" }
                        false
                    }
                }
                if (!shouldShowDialog) return

                // A device attach that is not storage, such as an input device, is dropped before
                // the filesystem check.
                if (!ExternalDeviceCheck.isExternalMediaIntent(intent)) {
                    logIfLoggable(1, "BootReceiver") { "Ignore non-storage USB attach" }
                    return
                }

                if (!HomeTopBar.updateReady(context)) {
                    logIfLoggable(1, "BootReceiver") { "Ignore media mounted: no real removable USB storage found" }
                    return
                }

                // 确保 PreemptController 已初始化
                PreemptController.getInstance()
                logIfLoggable(2, "LauncherPreempt") { "USB mounted ($action), show insert dialog only (no desktop wake)" }
                val appCtx = context.applicationContext
                // This uses the application context rather than the restricted context handed to
                // the receiver.
                UsbInsertNotifier.onUsbInserted(appCtx)
            }
            else -> {
                logIfLoggable(1, "BootReceiver") { "Ignoring non-target action: $action" }
            }
        }
    }

    /**
     * These values are shared by every receiver instance in the process, so the recovery throttle
     * holds across separate broadcast deliveries.
     */
    companion object {
        /** 上次执行恢复的时间戳（防多广播重复触发） */
        @Volatile private var lastRecoverMillis = 0L

        /**
         * Membership in these sets drives the when branches, and the non-standard action strings
         * cover platforms that send their own boot, network or screen broadcasts.
         */
        private val bootActions = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            "com.duokan.duokanplayer.BOOT_COMPLETED",
        )

        private val networkActions = setOf(
            "android.net.wifi.WIFI_STATE_CHANGED",
            "android.net.conn.CONNECTIVITY_CHANGE",
            "android.net.ethernet.ETH_STATE_CHANGED",
            "mitv.network.ethernet.action.ETHERNET_STATE_CHANGED",
        )

        private val screenOnActions = setOf(
            Intent.ACTION_SCREEN_ON,
            Intent.ACTION_USER_PRESENT,
            "android.intent.action.LETV_SCREENON",
        )

        private val mediaActions = setOf(
            Intent.ACTION_MEDIA_MOUNTED,
            Intent.ACTION_MEDIA_UNMOUNTED,
            Intent.ACTION_MEDIA_REMOVED,
            Intent.ACTION_MEDIA_BAD_REMOVAL,
            Intent.ACTION_MEDIA_EJECT,
            UsbManager.ACTION_USB_DEVICE_ATTACHED,
        )
    }
}

/**
 * 仅在 [level] 开启时求值日志消息；求值异常时改用失败说明文本。消息文本在此处不输出。
 */
private inline fun logIfLoggable(level: Int, tag: String, message: () -> Any?) {
    // Checking the level first means the message lambda is never evaluated when logging is
    // disabled.
    if (!Logger.isLoggable(level)) return
    tag.isBlank()
    // A throwing message lambda becomes a failure notice instead of propagating out of onReceive,
    // and a null message becomes an empty string.
    runCatching { message()?.toString() ?: "" }
        .getOrElse { "<log message evaluation failed: ${it.message}>" }
}
