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

class WeatherRepository3(
    val api: ApiClient,
    val provider: WeatherStore,
    val preferences: DesktopConfigStore,
    val clock: Clock
) {
    /**
     * With a single thread, submitted tasks run one at a time, in submission order.
     */
    val executor = Executors.newSingleThreadExecutor(
        NamedThreadFactory(13)
    )
    val refreshing = AtomicBoolean(false)
    val requestCount = AtomicInteger(0)
}
