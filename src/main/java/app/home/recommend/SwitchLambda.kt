/*
 * Routes one callback value to one of several actions picked by kind, casting target and payload
 * to the types that action needs. Kinds 0, 4 and 5 place a loaded bitmap into a view, kind 1
 * checks an entered PIN against a salted hash in launcher preferences, kind 2 posts a boost result
 * to a handler, kind 3 removes an app from a group, and kind 6 and every other kind pass a typed
 * password on. Kind, target and payload must match, since every cast is unchecked and a mismatch
 * throws ClassCastException.
 */
package app.home.recommend

import android.graphics.Bitmap
import app.boost.BoostResult
import app.boost.BoostSession
import app.boost.overlay.BoostToast
import app.iconloader.DispatchRunnable
import app.iconloader.PinManager
import app.settings.WifiResultCallback
import app.ui.misc.BadgeBinder
import app.wifi.connection.WifiAccessPoint
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.AppGroup
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.home.ShortcutPickerTile
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.WifiSettingsPanel

internal class SwitchLambda(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
    @JvmField val payload: Any?,
) : Function1<Any?, Unit> {

    /**
     * Builds the PIN-check variant (kind 1), with the activity as target and the action to run
     * after a correct PIN as payload.
     */
    constructor(activity: LauncherActivity, callback: () -> Unit) : this(activity, 1, callback)

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                // A null or recycled bitmap is skipped, but the badge binder is still marked ready
                // either way.
                val bitmap = value as Bitmap?
                if (bitmap != null && !bitmap.isRecycled) {
                    (target as RoundedImageView).setImageBitmap(bitmap)
                }
                (payload as BadgeBinder).markContentReady()
                Unit
            }
            1 -> {
                val input = value as String
                val activity = target as LauncherActivity

                val hash = activity.container.packageLoader.preferences
                // Without a salt the else branch runs the payload directly with no check.
                val salt = hash.launcherPrefs.getString("pin_salt", null)

                if (salt != null) {
                    // A salt with no stored hash, or a hash of a different length, gets the same
                    // toast and dialog close as a wrong PIN.
                    val stored = hash.launcherPrefs.getString("pin_hash", null)
                    if (stored != null) {
                        val hash = PinManager.hashPin(salt, input)
                        if (stored.length == hash.length) {
                            // Compare every character so the time taken does not depend on the match
                            val len = stored.length
                            var i = 0
                            var diff = 0
                            while (i < len) {
                                // OR-ing each character pair's XOR leaves diff at zero only if all
                                // characters match; 'ab' against 'ac' adds 'b' xor 'c' = 1, so
                                // diff ends nonzero.
                                diff = diff or (stored[i].code xor hash[i].code)
                                i++
                            }
                            if (diff == 0) {
                                (payload as () -> Unit).invoke()
                            } else {
                                activity.showToast("\u5bc6\u7801\u9519\u8bef")
                                activity.restoreFocusAfterDialog(null)
                            }
                        } else {
                            activity.showToast("\u5bc6\u7801\u9519\u8bef")
                            activity.restoreFocusAfterDialog(null)
                        }
                    } else {
                        activity.showToast("\u5bc6\u7801\u9519\u8bef")
                        activity.restoreFocusAfterDialog(null)
                    }
                } else {
                    (payload as () -> Unit).invoke()
                }
                Unit
            }
            2 -> {
                val data = value as BoostResult
                val host = target as BoostSession
                val res = payload as BoostToast
                // The result is wrapped with the toast in a DispatchRunnable and posted, so it is
                // applied later on the session handler's thread.
                host.handler.post(DispatchRunnable(res, 1, data))
                Unit
            }
            3 -> {
                val app = value as AppItem
                val store = target as AllAppsScreen
                val prefs = store.desktopConfig
                val groupId = (payload as AppGroup).id
                val packageName = app.packageName
                val updated = ArrayList<AppGroup>()
                // The group whose id matches loses the package and is dropped if empty: removing
                // 'a' from ['a','b'] keeps ['b'], from ['a'] deletes the group.
                for (group in prefs.appGroups) {
                    val kept = if (group.id == groupId) {
                        val remaining = group.packageNames - packageName
                        if (remaining.isEmpty()) null else group.copy(packageNames = remaining)
                    } else {
                        group
                    }
                    if (kept != null) {
                        updated.add(kept)
                    }
                }
                // The list is saved before the reload so the apps screen reads the new grouping.
                prefs.saveAppGroups(updated)
                store.refreshEntries(true)
                Unit
            }
            4 -> {
                val icon = value as Bitmap?
                ShortcutPickerTile.applyLoadedIcon(
                    target as ShortcutPickerTile,
                    payload as String,
                    icon,
                )
                Unit
            }
            5 -> {
                val bitmap = value as Bitmap?
                val view = target as ScreensaverView
                val url = payload as String
                // Both the tag and currentUrl must still equal this url, so a bitmap arriving
                // after the screensaver moved on is ignored.
                if (view.imageView.tag == url && view.currentUrl == url && bitmap != null) {
                    view.replaceBitmap(null)
                    view.imageView.setImageBitmap(bitmap)
                    val video = view.videoLayer
                    // setVisibility(0) is View.VISIBLE; the image is shown only when no video
                    // layer can play.
                    if (video == null || !video.ready) {
                        view.imageView.setVisibility(0)
                    }
                }
                Unit
            }
            6 -> {
                val password = value as String
                val clear = target as LauncherSettingsScreen
                clear.clearContent()
                (payload as (String) -> Unit).invoke(password)
            }
            else -> {
                val password = value as String
                val settings = target as WifiSettingsPanel
                // Returns the panel to the top, then connects to the access point with the typed
                // password, reporting through a WifiResultCallback built with the panel and 0.
                settings.scrollView.scrollTo(0, 0)
                settings.connectionController.connectNetwork(
                    payload as WifiAccessPoint,
                    password,
                    WifiResultCallback(settings, 0),
                )
            }
        }
    }
}
