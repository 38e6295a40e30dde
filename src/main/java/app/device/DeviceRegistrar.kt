/*
 * Starts device registration once on a background daemon thread and passes the outcome to three
 * listener sets. The thread calls register, which asks DeviceIdentityManager to register through
 * ApiClient and retries with fixed delays only when the device was not yet activated. On success
 * it notifies registeredCallbacks, then pendingActivationCallbacks if the device started out
 * unactivated. It then reads and clears the manager's activationChanged flag to decide whether
 * activationChangedCallbacks run. Failures are only logged; after the last failed attempt no
 * callback fires.
 */
package app.device

import android.os.SystemClock
import android.util.Log
import app.device.identity.DeviceIdentityManager
import app.network.ApiClient
import app.numeric.toDiagnosticSummary
import com.sydavex.launcher.core.log.Logger
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 设备自动注册管理器——在子线程中调用 [DeviceIdentityManager.register] 完成设备注册
 *
 * - 未激活设备最多尝试 3 次，失败后间隔 1s / 3s 重试
 * - 已激活设备只尝试一次（不重试）
 * - @Synchronized startRegistration 防重：多次调用只起子线程一次
 */
class DeviceRegistrar(
    private val identityManager: DeviceIdentityManager,
    private val apiClient: ApiClient,
) {

    companion object {
        /** 第 n 次尝试失败后的等待时长 */
        private val RETRY_DELAYS_MS = longArrayOf(1_000L, 3_000L, 10_000L)
    }

    @Volatile
    private var started = false

    /**
     * 在子线程中触发设备注册
     *
     * 多次调用只会起一次子线程——本方法内部用 [started] 标记吃掉重复调用。
     */
    @Synchronized
    fun startRegistration() {
        // started is never reset, so registration runs at most once per instance even when every
        // attempt fails.
        if (started) return
        started = true
        Thread({ register() }, "acme-device-register").apply {
            // As a daemon thread, it does not keep the process alive.
            isDaemon = true
        }.start()
    }

    /** 实际注册逻辑——带重试 */
    private fun register() {
        // Activation is read once before the loop, so the attempt count and the pending-activation
        // notification reflect the state at start.
        val wasActivated = identityManager.isActivated()
        // An unactivated device gets attempts 0, 1 and 2, with waits of 1 s and 3 s between them.
        val maxAttempts = if (wasActivated) 1 else 3
        for (attempt in 0 until maxAttempts) {
            val identity = runCatching { identityManager.register(apiClient) }
                .getOrElse { error ->
                    if (Logger.isLoggable(Log.DEBUG)) {
                        Logger.d("Device registration attempt ${attempt + 1}/$maxAttempts failed ${error.toDiagnosticSummary()}", "DeviceRegistrar")
                    }
                    if (attempt + 1 < maxAttempts) {
                        // The sleep blocks only this worker thread.
                        SystemClock.sleep(RETRY_DELAYS_MS[attempt])
                    }
                    null
                }
            if (identity != null) {
                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.v("Device registration complete -> source: ${identity.source}, deviceIdSuffix: ${identity.deviceId.takeLast(6)}, deviceSn: ${identity.deviceSn}, activated: ${identityManager.preferences.getBoolean("server_device_activated", false)}", "DeviceRegistrar")
                }
                // Callbacks run on the registration thread, and iteration over a
                // CopyOnWriteArraySet works on a snapshot, so listeners can be added concurrently.
                registeredCallbacks.forEach { it.invoke() }
                if (!wasActivated) pendingActivationCallbacks.forEach { it.invoke() }
                // 读取并清除激活状态变化标记
                val activationChanged = synchronized(identityManager) {
                    val changed = identityManager.activationChanged
                    identityManager.activationChanged = false
                    changed
                }
                if (activationChanged) {
                    if (Logger.isLoggable(Log.VERBOSE)) {
                        Logger.v("Device activation changed → activated=${identityManager.preferences.getBoolean("server_device_activated", false)}, notify desktop refresh", "DeviceRegistrar")
                    }
                    activationChangedCallbacks.forEach { it.invoke() }
                }
                // The first success ends the retry loop.
                return
            }
        }
    }

    /** 每次注册成功后触发的回调 */
    val registeredCallbacks = CopyOnWriteArraySet<() -> Unit>()
    /** 注册前设备未激活、注册成功后触发的回调 */
    val pendingActivationCallbacks = CopyOnWriteArraySet<() -> Unit>()
    /** 注册后激活状态发生变化时触发的回调 */
    val activationChangedCallbacks = CopyOnWriteArraySet<() -> Unit>()
}
