/*
 * Holds a 500 ms debounce window and a thread-safe map of the last event seen per trigger group.
 */
package app.boot

import com.sydavex.launcher.platform.boot.TriggerGroup
import java.util.concurrent.ConcurrentHashMap

class TriggerThrottle(timeProvider: () -> Long = ElapsedRealtimeProvider) {

    val debounceMillis = 500L

    val lastTriggerTimes = ConcurrentHashMap<TriggerGroup, DeduplicatedEvent>()

    var timeProvider: () -> Long = timeProvider
}
