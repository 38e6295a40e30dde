/*
 * Stand-in for the player library's analytics collector as PanelFocusRunnable's media branch (a
 * bandwidth sample) reaches it, over the served ExoPlayer 2.19.1 period ids: eventHub = the
 * collector, periodTracker.periods = its media period queue, selectPeriod = the period the event is
 * reported for (the loading one, the last of the queue), listeners = the listeners told of it.
 */
package media.session

import com.google.android.exoplayer2.source.h_2

class MediaSessionHost {
    class MediaSessionBinding(@JvmField val eventHub: EventHub)

    class EventHub {
        @JvmField val periodTracker = PeriodTracker()
        @JvmField val listeners = mutableListOf<Listener>()
        @JvmField var selectedPeriod: h_2.a_2? = null

        fun selectPeriod(period: h_2.a_2?) {
            selectedPeriod = period
        }
    }

    class PeriodTracker {
        @JvmField var periods: List<h_2.a_2> = emptyList()
    }

    fun interface Listener {
        fun onEvent()
    }
}
