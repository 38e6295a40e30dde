/*
 * Answers whether the app may read shared storage and which runtime permissions to request,
 * choosing by API level. Below 23 everything counts as granted.
 */
package app.filebrowser

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment

object StoragePermissions {
    fun hasStoragePermission(context: Context): Boolean {
        // From API 30 either all-files access or every media permission suffices.
        return if (Build.VERSION.SDK_INT >= 30) {
            Environment.isExternalStorageManager() || hasPermissions(context, getStoragePermissions())
        } else if (Build.VERSION.SDK_INT >= 23) {
            hasPermissions(context, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
        } else {
            true
        }
    }

    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        if (Build.VERSION.SDK_INT < 23) return true
        // Every permission must be granted; an empty array yields true.
        return permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    fun canAccessStorage(context: Context): Boolean {
        // Stricter on API 30 and later: only all-files access counts, not media permissions.
        return if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager() else hasStoragePermission(context)
    }

    fun getStoragePermissions(): Array<String> {
        // API 33 splits reading into per-media permissions.
        return if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO,
            )
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }
}
