/*
 * Stand-in for the player library's shrunk audio event dispatcher (ExoPlayer's
 * AudioRendererEventListener and its EventDispatcher) under the names TaskRunnable kinds 12 and 13
 * use: ShortcutBinding.player = the listener the dispatcher posts to, told of an input change and
 * of the renderer being disabled, with its decoder counters.
 */
package audio

import com.google.android.exoplayer2.decoder.DecoderCounters
import playback.Timeline

interface AudioEventListener {
    fun onFormatChanged(timeline: Timeline)

    fun onDisabled(counters: DecoderCounters)

    class ShortcutBinding(@JvmField val player: AudioEventListener)
}
