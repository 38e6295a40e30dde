/*
 * Stand-in for the player library's analytics collector (ExoPlayer's DefaultAnalyticsCollector) as
 * DispatchTask kind 1 updates it, over the served ExoPlayer 2.19.1 Player: player = the collector's
 * player (playbackInfo.timeline = its current timeline), queueState = its tracker of the media
 * period queue (the queue, the playing, reading and current periods, and the timeline of each).
 */
package app.player.events

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.h_2
import com.google.android.exoplayer2.util.Util

class PlaybackEventCollector(exo: Player) {
    @JvmField
    val player = PlayerRef(exo)

    @JvmField
    val queueState = MediaQueueState()

    class PlayerRef(@JvmField val exo: Player) {
        val playbackInfo: PlaybackInfo get() = PlaybackInfo(exo.currentTimeline)
    }

    class PlaybackInfo(@JvmField val timeline: Timeline)

    class MediaQueueState {
        @JvmField var periodQueue: List<h_2.a_2> = emptyList()
        @JvmField var playingPeriod: h_2.a_2? = null
        @JvmField var readingPeriod: h_2.a_2? = null
        @JvmField var currentPeriod: h_2.a_2? = null
        @JvmField val period = Timeline.Period()
        @JvmField var timelines: Map<h_2.a_2, Timeline> = emptyMap()

        /** Each known period keeps the given timeline when it holds the period, else its earlier one. */
        fun updateTimelines(timeline: Timeline) {
            val ids = if (periodQueue.isEmpty()) listOfNotNull(playingPeriod, readingPeriod, currentPeriod) else periodQueue + listOfNotNull(currentPeriod)
            val old = timelines
            timelines = ids.distinct().mapNotNull { id ->
                (if (timeline.getIndexOfPeriod(id.periodUid) != C.INDEX_UNSET) timeline else old[id])?.let { id to it }
            }.toMap()
        }

        companion object {
            /** The queued period that the player is playing now, or the playing period while the queue is empty. */
            @JvmStatic
            fun findCurrentPeriod(player: PlayerRef, queue: List<h_2.a_2>, playing: h_2.a_2?, period: Timeline.Period): h_2.a_2? {
                val exo = player.exo
                val timeline = exo.currentTimeline
                val index = exo.currentPeriodIndex
                val uid = if (timeline.isEmpty) null else timeline.getUidOfPeriod(index)
                val nextAdGroup = if (exo.isPlayingAd || timeline.isEmpty) C.INDEX_UNSET
                else timeline.getPeriod(index, period).getAdGroupIndexAfterPositionUs(Util.msToUs(exo.currentPosition) - period.positionInWindowUs)
                fun matches(id: h_2.a_2) = id.periodUid == uid && if (exo.isPlayingAd) {
                    id.adGroupIndex == exo.currentAdGroupIndex && id.adIndexInAdGroup == exo.currentAdIndexInAdGroup
                } else {
                    id.adGroupIndex == C.INDEX_UNSET && id.nextAdGroupIndex == nextAdGroup
                }
                return queue.firstOrNull(::matches) ?: playing?.takeIf { queue.isEmpty() && matches(it) }
            }
        }
    }
}
