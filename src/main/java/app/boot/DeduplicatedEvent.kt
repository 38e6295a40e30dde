/*
 * Records one boot trigger group with its primary trigger, all raw triggers and its start time.
 */
package app.boot

import com.sydavex.launcher.platform.boot.TriggerGroup

data class DeduplicatedEvent(
    val group: TriggerGroup,
    val primaryTrigger: String,
    val rawTriggers: MutableList<String>,
    val startRealtimeMs: Long
) {
    /**
     * Starts the raw trigger list with just the primary trigger.
     */
    constructor(group: TriggerGroup, primaryTrigger: String, startRealtimeMs: Long) :
        this(group, primaryTrigger, mutableListOf(primaryTrigger), startRealtimeMs)
}
