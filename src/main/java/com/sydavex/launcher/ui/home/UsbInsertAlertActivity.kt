/*
 * Shows a USB-drive alert dialog and, on confirm, opens the launcher on its file-manager screen.
 * The activity finishes straight away unless HomeTopBar.updateReady returns true. The
 * dialog title is the description of the first removable storage volume. Confirm, dismiss and
 * cancel each finish the activity, so it never stays open without its dialog.
 */
package com.sydavex.launcher.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.storage.StorageManager
import android.util.Log
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.core.log.Logger
import app.boost.overlay.UsbPluggedDialog

/**
 * 作用：展示 U 盘插入提示，并引导后续处理。
 */
class UsbInsertAlertActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before any UI is built, so the activity returns here without showing anything.
        if (!HomeTopBar.updateReady(this)) {
            finish()
            return
        }
        // StorageManager.storageVolumes exists only from API 24. The title falls back to "U盘存储"
        // when that service is missing, no volume is removable, or the description is blank.
        val title = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            (getSystemService(Context.STORAGE_SERVICE) as? StorageManager)
                ?.storageVolumes
                ?.firstOrNull { it.isRemovable }
                ?.getDescription(this)
                ?.takeIf { it.isNotBlank() }
                ?: "U盘存储"
        } else {
            "U盘存储"
        }
        UsbPluggedDialog(
            this,
            title,
            {
                runCatching {
                    val activity = this@UsbInsertAlertActivity
                    val launcherIntent = Intent(activity, LauncherActivity::class.java).apply {
                        // REORDER_TO_FRONT brings an existing LauncherActivity forward instead of
                        // stacking a new one. NEW_TASK and RESET_TASK_IF_NEEDED route the launch
                        // through the launcher's task.
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                        )
                        // The "screen" extra tells LauncherActivity which screen to show.
                        putExtra("screen", "FILE_MANAGER")
                    }
                    activity.startActivity(launcherIntent)
                }.onFailure { throwable ->
                    if (Logger.isLoggable(Log.DEBUG)) {
                        // 调试级别下生成日志文本
                        runCatching { "Failed to open file manager from USB alert: ${throwable.message}" }
                            .getOrElse { "<log message evaluation failed: ${it.message}>" }
                    }
                }
                // Runs whether the launch succeeded or failed, so the alert closes either way.
                finish()
            },
        ).apply {
            setOnDismissListener {
                finish()
            }
            setOnCancelListener {
                finish()
            }
            show()
        }
    }
}
