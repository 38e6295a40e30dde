/*
 * Stand-in for ExoPlayer's shrunk DefaultTrackSelector helpers as the control view's track rows use
 * them (ClickRouter kind 9, ActionClickListener2's track row): d_2 = Parameters.buildUpon, as the
 * app.player.TrackSelector editor, e_2 = a SelectionOverride of one group's tracks.
 */
package w1

import app.player.TrackSelector
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters

@Suppress("DEPRECATION")
object c_2 {
    @JvmStatic
    fun d_2(parameters: TrackSelectionParameters): TrackSelector.ParametersEditor = TrackSelector.ParametersEditor(parameters)

    @JvmStatic
    fun e_2(groupIndex: Int, tracks: IntArray): DefaultTrackSelector.SelectionOverride =
        DefaultTrackSelector.SelectionOverride(groupIndex, *tracks)
}
