/*
 * A no-argument supplier that reads one value from the object it holds. The constructor used
 * decides the kind: BadgeBinder gives kind 0 and markReady, Clock gives kind 3 and nowMillis, and
 * DomainConfig takes its kind from the caller, where 1 and 2 both return apiCandidates.
 */
package app.home.recommend

import app.network.DomainConfig
import app.ui.misc.BadgeBinder
import net.pelnemex.Clock

class ReferenceAdapter : () -> Any? {
    private val kind: Int
    private val host: Any

    constructor(host: DomainConfig, kind: Int) {
        this.host = host
        this.kind = kind
    }

    constructor(host: Clock) {
        this.host = host
        this.kind = 3
    }

    constructor(host: BadgeBinder) {
        this.host = host
        this.kind = 0
    }

    /**
     * The cast in each branch depends on the constructor having stored the matching host type.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> (host as BadgeBinder).markContentReady()
        1 -> (host as DomainConfig).currentConfig?.candidates ?: emptyList<String>()
        2 -> (host as DomainConfig).currentConfig?.candidates ?: emptyList<String>()
        else -> (host as Clock).now()
    }
}
