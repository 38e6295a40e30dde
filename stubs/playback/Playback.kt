/*
 * Stand-ins for the player library's shrunk playback core (ExoPlayer's ExoPlayerImpl,
 * ExoPlayerImplInternal.PlaybackInfoUpdate, PlaybackInfo, Timeline, PlaylistTimeline and the
 * playlist's media source holders) with the members TaskRunnable kind 10 uses to apply a batch of
 * playback-info updates: PlayerEngine = the player, PlaybackLoop.PlayerMessage = one update,
 * CompositeTimeline = the playlist's timeline made of one child timeline per source holder.
 */
package playback

abstract class Timeline {
    abstract val windowCount: Int

    fun isEmpty(): Boolean = windowCount == 0
}

class CompositeTimeline(@JvmField val timelines: Array<Timeline>) : Timeline() {
    override val windowCount: Int get() = timelines.sumOf { it.windowCount }
}

class PlaybackInfo(@JvmField val timeline: Timeline)

class SourceHolder(@JvmField var timeline: Timeline)

object PlaybackLoop {
    class PlayerMessage(
        @JvmField val playbackInfo: PlaybackInfo,
        @JvmField val operationAcks: Int,
        @JvmField val positionDiscontinuity: Boolean,
        @JvmField val discontinuityReason: Int,
        @JvmField val hasPlayWhenReadyChangeReason: Boolean,
        @JvmField val playWhenReadyChangeReason: Int,
    )
}

abstract class PlayerEngine(@JvmField var playbackInfo: PlaybackInfo) {
    @JvmField var pendingAcks = 0
    @JvmField var hasPendingDiscontinuity = false
    @JvmField var pendingDiscontinuityReason = 0
    @JvmField var pendingPlayWhenReadyReason = 0
    @JvmField var maskingWindowIndex = -1
    @JvmField var maskingPositionMs = 0L
    @JvmField val sourceHolders: MutableList<SourceHolder> = ArrayList()

    /** Publishes [info] to the listeners, with the reasons of the change. */
    abstract fun updatePlaybackInfo(
        info: PlaybackInfo,
        positionDiscontinuity: Boolean,
        discontinuityReason: Int,
        timelineChangeReason: Int,
        playWhenReadyChangeReason: Int,
        seekProcessed: Boolean,
    )
}
