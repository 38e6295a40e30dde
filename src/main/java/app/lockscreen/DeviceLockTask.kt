/*
 * Runnable whose kind picks the work: kind 0 works out the lock state and reports it through
 * updateLockState, and any other kind calls bringHome. With kind 0, a bypassed controller or a
 * missing network counts as unlocked. Otherwise the cached flag is used, or the status is fetched
 * from the API. A config change then forces a dispatch.
 */
package app.lockscreen

import app.wifi.connection.NetworkAddresses
import com.sydavex.launcher.core.log.Logger

class DeviceLockTask(
    val owner: DeviceLockController,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                if (owner.bypassed) {
                    owner.updateLockState(locked = false, forceDispatch = false)
                } else if (!NetworkAddresses.isNetworkConnected(owner.appContext)) {
                    owner.updateLockState(locked = false, forceDispatch = false)
                } else {
                    val cached = owner.cachedLocked
                    // After one successful fetch, the cached flag is reused and the API is not
                    // queried again, so the config also stops refreshing on this path.
                    if (cached != null) {
                        owner.updateLockState(cached, forceDispatch = false)
                    } else {
                        var changed = false
                        val result = runCatching { owner.api.fetchLockStatus() }
                        val failure = result.exceptionOrNull()
                        if (failure == null) {
                            val status = result.getOrThrow()
                            owner.cachedLocked = status.isLocked
                            val resolvedConfig = status.config
                            // changed is true only when a new config replaces an unequal one,
                            // which makes updateLockState dispatch even if visibility stays the
                            // same.
                            changed = if (resolvedConfig != null) {
                                val differs = resolvedConfig != owner.config
                                owner.config = resolvedConfig
                                differs
                            } else if (status.isLocked) {
                                // No config in the status: fetch the lock screen config separately.
                                val fetched = runCatching { owner.api.fetchLockScreen(owner.config.version) }.getOrNull()
                                // A failed fetch gives null, so the current config is kept and
                                // changed stays false.
                                if (fetched != null && fetched != owner.config) {
                                    owner.config = fetched
                                    true
                                } else false
                            } else false
                            owner.updateLockState(status.isLocked, changed)
                        } else {
                            Logger.d("DeviceLock") { "Lock status fetch failed: ${failure.message}" }
                            // A failure reports the lock as hidden and leaves cachedLocked null,
                            // so a later kind-0 run fetches again.
                            owner.updateLockState(locked = false, forceDispatch = false)
                        }
                    }
                }
            }
            else -> owner.bringHome()
        }
    }
}
