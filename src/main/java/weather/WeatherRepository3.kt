/*
 * Holds the API client, weather store, config store and clock, together with one worker thread and
 * lock-free atomic state.
 */
package weather

import app.cloudpush.NamedThreadFactory
import app.launcher.DesktopConfigStore
import app.network.ApiClient
import net.pelnemex.Clock
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class WeatherRepository(
    private val api: ApiClient,
    private val provider: WeatherStore,
    private val preferences: DesktopConfigStore,
    private val clock: Clock
) {
    /**
     * With a single thread, submitted tasks run one at a time, in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor(
        NamedThreadFactory(13)
    )
    private val refreshing = AtomicBoolean(false)
    private val requestCount = AtomicInteger(0)
}
