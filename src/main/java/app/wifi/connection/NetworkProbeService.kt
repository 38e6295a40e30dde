/*
 * Holds the API client and desktop config store together with a single worker thread, a started
 * flag and a set of listener callbacks.
 */
package app.wifi.connection

import app.cloudpush.NamedThreadFactory
import app.launcher.DesktopConfigStore
import app.network.ApiClient
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class NetworkProbeService(
    val api: ApiClient,
    val preferences: DesktopConfigStore,
) {
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(8))
    val started = AtomicBoolean(false)
    /**
     * The copy-on-write set lets listeners be added or removed while it is being iterated, and it
     * ignores duplicates.
     */
    val listeners = CopyOnWriteArraySet<() -> Unit>()
}
