/*
 * Runs one of five deferred UI steps picked by kind. subject and payload hold whatever objects
 * that step casts them to, and flag carries its Boolean outcome. The secondary constructors fix
 * kind and field order for the about-screen step (4) and the upgrade-check step (2). A mismatched
 * argument fails with ClassCastException when run() casts it.
 */
package app.launcher.callbacks

import app.ui.misc.ToastHelper
import app.upgrade.AppUpgradeCoordinator
import app.upgrade2.UpgradeDialog
import android.view.View
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.ui.settings.AboutUsScreen
import kotlin.jvm.internal.Ref

internal class DeferredLauncherTask(
    private val kind: Int,
    private val subject: Any?,
    private val payload: Any?,
    private val flag: Boolean
) : Runnable {
    constructor(
        appliedRemote: Ref.BooleanRef,
        screen: AboutUsScreen,
        flag: Boolean
    ) : this(4, appliedRemote, screen, flag)

    /**
     * Arguments are reordered so the callback lands in subject and the coordinator in payload,
     * which is where kind 2 reads them.
     */
    constructor(
        flag: Boolean,
        checker: AppUpgradeCoordinator,
        callback: ((Any?) -> Any?)?
    ) : this(2, callback, checker, flag)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val callback = subject as (Any?) -> Any?
                val target = payload as LauncherActivity
                val ok = flag
                callback.invoke(ok)
                // The callback sees the result first, and the lock is lifted only on success.
                if (ok) {
                    target.applyLockState(false)
                }
            }
            1 -> {
                val job = subject as (Any?, Any?) -> Unit
                job(flag, payload as String?)
            }
            2 -> {
                val checker = payload as AppUpgradeCoordinator
                if (flag) ToastHelper.show(checker.context, "检查更新失败，请检查网络")
                val callback = subject as ((Any?) -> Any?)?
                callback?.invoke(null)
            }
            3 -> {
                val dialog = subject as UpgradeDialog
                val message = payload as String?
                val installing = message == "已发起系统安装界面" ||
                    message.orEmpty().contains("系统安装界面")
                // A success that launched the system installer keeps a resume button. A plain
                // success marks the dialog finished, and a failure offers a retry with the message
                // or a default text.
                if (flag && installing) {
                    dialog.restoreButton("继续安装")
                    ToastHelper.showHint(dialog.context, "未完成安装可点「继续安装」")
                } else if (flag) {
                    dialog.busy = false
                    dialog.updateButton.isEnabled = true
                    dialog.upgradeBtnLabel.text = "安装完成"
                    dialog.progressFillView.visibility = View.GONE
                } else {
                    dialog.restoreButton("重新安装")
                    ToastHelper.show(dialog.context, message ?: "安装失败")
                }
            }
            else -> {
                val appliedRemote = subject as Ref.BooleanRef
                val screen = payload as AboutUsScreen
                // Default text appears only when no remote value was applied and both fields are
                // still blank, so text already shown is kept.
                if (!appliedRemote.element && screen.versionText.text.isNullOrBlank() && screen.remoteText.text.isNullOrBlank()) {
                    screen.showDefaultText()
                }
                if (flag) screen.refreshContent()
            }
        }
    }
}
