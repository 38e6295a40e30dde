/*
 * Stand-ins for more shrunk StyledPlayerControlView names, over the served ExoPlayer 2.19.1 class,
 * which keeps these members private or has no such type:
 * ClickRouter kind 8 (a settings row click): l0 = the playback-speed list (d = its texts, e = its
 * selected row), n0 = the speed texts, q0 = the row of the player's current speed, i0 = the
 * settings row whose list is open, d(list) = show a list in the settings popup, v0 = the audio
 * track list.
 * ActionClickListener2's track row: k_2 = a track list (this$0 = its control view, d = its
 * renderer indices, f = the mapped track groups, c = one TrackGroupArray per renderer, k = show
 * the chosen track's name as the row's sub-text), j_2 = one track of it (a = renderer index,
 * b = group index, c = track index, d = name).
 */
package com.google.android.exoplayer2.ui

import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.TrackGroupArray
import java.util.WeakHashMap

private fun Any.member(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }

private fun StyledPlayerControlView.member(name: String): Any? =
    StyledPlayerControlView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

class SpeedList(@JvmField val adapter: RecyclerView.Adapter<*>) {
    @Suppress("UNCHECKED_CAST")
    var d: Array<String>
        get() = adapter.member("playbackSpeedTexts").get(adapter) as Array<String>
        set(value) = adapter.member("playbackSpeedTexts").set(adapter, value)

    var e: Int
        get() = adapter.member("selectedIndex").getInt(adapter)
        set(value) = adapter.member("selectedIndex").setInt(adapter, value)
}

val StyledPlayerControlView.l0: SpeedList
    get() = SpeedList(member("playbackSpeedAdapter") as RecyclerView.Adapter<*>)

val StyledPlayerControlView.n0: Array<String>
    get() = l0.d

val StyledPlayerControlView.q0: Int
    get() {
        val list = l0.adapter
        val speed = (member("player") as Player?)?.playbackParameters?.speed ?: 1f
        list.javaClass.getDeclaredMethod("updateSelectedIndex", Float::class.javaPrimitiveType).apply { isAccessible = true }
            .invoke(list, speed)
        return list.member("selectedIndex").getInt(list)
    }

private val openRows = WeakHashMap<StyledPlayerControlView, Int>()

var StyledPlayerControlView.i0: Int
    get() = openRows[this] ?: -1
    set(value) {
        openRows[this] = value
    }

val StyledPlayerControlView.v0: RecyclerView.Adapter<*>
    get() = member("audioTrackSelectionAdapter") as RecyclerView.Adapter<*>

fun StyledPlayerControlView.d(list: Any) {
    StyledPlayerControlView::class.java
        .getDeclaredMethod("displaySettingsWindow", RecyclerView.Adapter::class.java, android.view.View::class.java)
        .apply { isAccessible = true }
        .invoke(this, (list as? SpeedList)?.adapter ?: list, member("settingsButton"))
}

class MappedTracks(@JvmField val c: Array<TrackGroupArray>)

class k_2(
    @JvmField val `this$0`: StyledPlayerControlView,
    @JvmField val d: List<Int>,
    @JvmField val f: MappedTracks?,
    private val onTrackChosen: (String) -> Unit,
) {
    fun k(trackName: String) = onTrackChosen(trackName)
}

class j_2(@JvmField val a: Int, @JvmField val b: Int, @JvmField val c: Int, @JvmField val d: String)
