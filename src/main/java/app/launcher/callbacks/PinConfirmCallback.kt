/*
 * Handles one value in one of four ways, chosen by kind: applying a top tool after a granted
 * check, confirming a new PIN, reporting an undelivered coroutine element, or posting a boost
 * result to its dialog's handler. owner, first and extra are cast per kind. The secondary
 * constructor builds the PIN-confirmation kind from the first PIN, the activity and the return
 * key.
 */
package app.launcher.callbacks

import app.boost.BoostResult
import app.boost.overlay.BoostProgressDialog
import app.coroutines.callUndeliveredElementCatching
import app.coroutines.handleCoroutineException
import app.iconloader.Decision
import app.iconloader.MultiLambda
import app.iconloader.PinManager
import app.tasks.MultiTaskRunnable
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.ui.home.HomeTopBar
import java.security.SecureRandom
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

internal class PinConfirmCallback(
    private val owner: Any?,
    private val first: Any?,
    private val extra: Any?,
    private val kind: Int
) : (Any?) -> Any? {
    constructor(
        first: String,
        owner: LauncherActivity,
        extra: String
    ) : this(owner, first, extra, 1)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any = when (kind) {
        0 -> {
            if (value as Boolean) {
                val binding = owner as LauncherActivity
                val tool = first as TopTool
                binding.topTool = tool
                // The previous fallback key is kept when the desktop has no key for this tool.
                binding.fallbackKey = HomeTopBar.findToolKey(binding.controller.state.desktopState, tool) ?: binding.fallbackKey
                binding.container.iconProvider.launchPackage((extra as Decision).packageName)
            }
            Unit
        }
        1 -> {
            val confirmedPin = value as String
            val roughPin = first as String?
            val confirmed = roughPin == confirmedPin
            val target = owner as LauncherActivity
            val pinManager = if (confirmed) target.container.packageLoader else null
            // Only a four-digit PIN is stored, as a salted hash.
            if (pinManager != null && Regex("\\d{4}").matches(confirmedPin)) {
                // Each PIN gets a fresh random 16-byte salt, stored as hex beside the hash. The
                // same PIN therefore hashes differently on each setup.
                val salt = ByteArray(16)
                SecureRandom().nextBytes(salt)
                val hexSalt = salt.joinToString("") { MultiLambda.HEX_BYTE(it) as String }
                val pinHash = PinManager.hashPin(hexSalt, confirmedPin)
                pinManager.preferences.launcherPrefs.edit()
                    .putString("pin_salt", hexSalt)
                    .putString("pin_hash", pinHash)
                    .apply()
                target.showToast("密码锁已启用")
                target.controller.returnToHome(extra as String)
            } else {
                target.showToast("两次密码不一致，请重试")
                target.controller.showScreen(LauncherScreen.PIN_LOCK)
            }
            Unit
        }
        2 -> {
            val undelivered = callUndeliveredElementCatching(owner as (Any?) -> Any?, first, null)
            if (undelivered != null) {
                handleCoroutineException(undelivered, extra as CoroutineContext)
            }
            Unit
        }
        else -> {
            val result = value as BoostResult
            val target = owner as BoostProgressDialog
            // The result is posted to the dialog's handler rather than handled here, so the dialog
            // update runs on that handler's thread.
            target.handler.post(
                MultiTaskRunnable(
                    first as Ref.ObjectRef<Any?>,
                    result,
                    extra as Ref.BooleanRef,
                    target,
                    6
                )
            )
            Unit
        }
    }
}
