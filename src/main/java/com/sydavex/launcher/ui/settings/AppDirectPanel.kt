/*
 * Builds one settings row per digit slot in KeyCodeMapper.keyCodes, showing the app bound to that
 * slot in DesktopConfigStore, and clears bindings whose package is no longer in apps.
 * rowsByKeyCode links each slot to its row, so dispatchKeyEvent can move focus straight to a row
 * when a mapped key is pressed. Icons come from the IconLoader cache when present; otherwise a
 * tinted placeholder is shown and the icon loads asynchronously. Each row's values are fixed when
 * it is built, so rebuildRows must run again to show binding changes.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import app.dialog.ItemKeyListener
import app.dialog.UiActionRunner
import app.home.recommend.AppSlotClickListener
import app.iconloader.IconLoader
import app.launcher.DesktopConfigStore
import app.settings.FocusIndexListener
import app.settings.KeyCodeMapper
import com.sydavex.launcher.R
import com.sydavex.launcher.domain.AppItem

/**
 * 快捷启动：为数字键绑定应用，遥控器按对应数字键直达。
 * 每行：数字键名 + 当前应用（标题 + 图标）。
 */
class AppDirectPanel(
    context: Context,
    val apps: List<AppItem>,
    val preferences: DesktopConfigStore,
    val iconLoader: IconLoader,
    val keyDispatcher: (Int) -> Any?,
    val panelNavigator: (Int, AppItem, View) -> Any
) : SettingsContentPanel(context, "快捷启动", "数字键遥控器直达") {
    /**
     * Insertion order follows KeyCodeMapper.keyCodes. rebuildRows refills this map, and
     * dispatchKeyEvent uses it to find the row for a slot.
     */
    val rowsByKeyCode = LinkedHashMap<Int, SettingsRow>()

    /** 当前聚焦的数字键 */
    var focusedKeyCode: Int = 1

    init {
        rebuildRows()
    }

    fun rebuildRows() {
        val hadFocus = hasFocus()
        // Views and map are both cleared first, so repeated rebuilds never leave duplicate rows or
        // stale entries.
        contentColumn.removeAllViews()
        rowsByKeyCode.clear()
        val boundApps = mutableListOf<AppItem>()
        KeyCodeMapper.keyCodes.forEach { keyCode ->
            val pkg = preferences.getAppDirectPackage(keyCode)
            // An empty or stale stored package matches nothing, so app is null and the row shows
            // as unbound.
            val app = apps.firstOrNull { it.packageName == pkg }
            // 已卸载：清绑定
            if (pkg.isNotEmpty() && app == null) {
                // This runs only when a package is stored but missing from apps, so the stale
                // binding is dropped from storage during the same pass.
                preferences.removeAppDirect(keyCode)
            }
            app?.let { boundApps.add(it) }
            val row = SettingsRow(context).apply {
                setTitle("数字键 $keyCode")
                setValue(app?.title ?: "未绑定")
                setChevron(true)
                if (app != null) {
                    val cachedIcon = iconLoader.peekIcon(app)
                    if (cachedIcon != null) {
                        setAppIcon(cachedIcon)
                    } else {
                        setAppIconResource(R.drawable.ic_settings_apps, Color.rgb(175, 190, 210))
                        // The callback sets the icon only for a non-null bitmap on a row that is
                        // still attached, so rows dropped by a later rebuild are left alone.
                        iconLoader.loadIconAsync(app, false) { bmp ->
                            if (bmp != null && parent != null) setAppIcon(bmp)
                        }
                    }
                } else {
                    setAppIconResource(R.drawable.ic_settings_apps, Color.rgb(175, 190, 210))
                }
            }
            row.setOnClickListener(AppSlotClickListener(this, keyCode, app, row, 1))
            row.setOnKeyListener(ItemKeyListener(app, this, keyCode, row))
            row.setOnFocusChangeListener(FocusIndexListener(this, keyCode))
            rowsByKeyCode[keyCode] = row
            addRow(row)
            // 行间距
            (row.layoutParams as? LinearLayout.LayoutParams)?.bottomMargin = 5
        }
        if (boundApps.isNotEmpty()) {
            // Bound apps are prefetched only when at least one slot has an app.
            iconLoader.prefetchIcons(boundApps)
        }
        // removeAllViews dropped any focused row, so focus is restored only if the panel held it.
        if (hadFocus) focusFirstRow()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Keys that toSlot does not map return null and go to normal dispatch.
            val keyCode = KeyCodeMapper.toSlot(event.keyCode)
            if (keyCode != null) {
                // A mapped slot without a row returns false without calling super, so the key is
                // not passed to the children.
                val row = rowsByKeyCode[keyCode] ?: return false
                focusedKeyCode = keyCode
                row.requestFocus()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    fun focusFirstRow() {
        post(UiActionRunner(20, this))
    }
}
