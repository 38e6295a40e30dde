/*
 * Shares one lazily built HTTP client, runs menu refresh tasks on a single background thread, and
 * writes the settings-menu configuration received as JSON into the launcher preferences. getClient
 * may be called from any thread, and refreshAsync queues work so refreshes never overlap.
 * applyMenuConfig updates each preference key only when its field is present and usable, leaving
 * the other keys as they were.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.sydavex.launcher.app.LauncherApplication
import com.sydavex.launcher.core.log.Logger
import app.launcher.DesktopConfigStore
import app.network.ClientBuilders
import app.device.identity.DeviceIdentityManager
import okhttp3.OkHttpClient
import org.json.JSONObject
import app.tasks.DispatchTask
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the shared HTTP client and stores the settings-menu configuration
 * received from the server in [DesktopConfigStore].
 */
object SettingsMenuSync {

    /**
     * A single worker thread, so queued refresh tasks run one at a time in submission order.
     */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @JvmField
    val clientRef = AtomicReference<OkHttpClient?>(null)

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write set: iteration sees a snapshot unaffected by concurrent adds or removes, and
     * the same lambda instance is held only once.
     */
    @JvmField
    val listeners = CopyOnWriteArraySet<() -> Unit>()

    @JvmStatic
    fun getClient(context: Context): OkHttpClient {
        clientRef.get()?.let { return it }
        val app = context.applicationContext
        // Falls back to a new DeviceIdentityManager when the application is not a
        // LauncherApplication or its container has no identity.
        val identity = (app as? LauncherApplication)
            ?.container?.itemRepository
            ?: DeviceIdentityManager(app)
        val newClient = ClientBuilders.createClientBuilder(app, identity, DesktopConfigStore(app)).apply {
            connectTimeout(5, TimeUnit.SECONDS)
            readTimeout(8, TimeUnit.SECONDS)
        }.build()
        // Whichever client was stored first is shared by all callers.
        while (true) {
            // If another thread stored its client first, the one built here is dropped; the loop
            // repeats only if the slot was emptied between the two reads.
            if (clientRef.compareAndSet(null, newClient)) return newClient
            val existing = clientRef.get()
            if (existing != null) return existing
        }
    }

    @JvmStatic
    fun refreshAsync(preferences: DesktopConfigStore, context: Context) {
        executor.execute(DispatchTask(context, null, preferences, 18))
    }

    @JvmStatic
    fun applyMenuConfig(
        obj: JSONObject,
        preferences: DesktopConfigStore
    ) {
        val prefs = preferences.launcherPrefs
        val version = obj.optLong("version", 0L)
        // A missing or zero version leaves the stored version untouched.
        if (version > 0L) {
            prefs.edit().putLong("settings_menu_version", version).apply()
        }
        if (obj.has("menuTitle")) {
            val title = obj.optString(
                "menuTitle",
                "桌面设置"
            ).trim()
            // Titles that are blank after trimming are skipped; others are stored in shortened
            // form.
            if (title.isNotBlank()) {
                prefs.edit().putString(
                    "settings_menu_title",
                    SettingsSidebar.MenuItems.shortenTitle(title)
                ).apply()
            }
        }
        if (obj.has("menuTheme")) {
            val theme = obj.optString("menuTheme", "classic_light")
            val userTheme = prefs.getBoolean("user_configured_settings_theme", false)
            // Server themes apply only when the user has not chosen one and the mode is not auto;
            // midnight_dark and classic_light also switch the mode, while other names change only
            // the theme.
            if (!userTheme && preferences.getSettingsThemeMode() != "auto") {
                preferences.setMenuTheme(theme)
                when (theme) {
                    "midnight_dark" -> preferences.setSettingsThemeMode("dark", false)
                    "classic_light" -> preferences.setSettingsThemeMode("light", false)
                    else -> {}
                }
            } else {
                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.v {
                        "settings menuTheme ($theme) from CMS ignored: user configured locally (${prefs.getString("settings_menu_theme", "classic_light") ?: "classic_light"})"
                    }
                }
            }
        }
        if (obj.has("items")) {
            val itemsArr = obj.optJSONArray("items")
            // optJSONArray gives null when items is not an array, so such a value is ignored
            // rather than stored.
            if (itemsArr != null) {
                prefs.edit().putString("settings_menu_items_json", itemsArr.toString()).apply()
            }
        }
        if (obj.has("enabled")) {
            // A value that cannot be read as a boolean counts as enabled.
            val enabled = obj.optBoolean("enabled", true)
            prefs.edit().putBoolean("settings_menu_enabled", enabled).apply()
        }
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v {
                "settings-menu synced title=${
                    prefs.getString(
                        "settings_menu_title",
                        "桌面设置"
                    ) ?: "桌面设置"
                } " +
                        "theme=${prefs.getString("settings_menu_theme", "classic_light") ?: "classic_light"} version=$version"
            }
        }
    }
}
