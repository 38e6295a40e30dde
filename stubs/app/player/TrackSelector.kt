/*
 * Stand-in for the player library's shrunk track selector as the control view's "Auto" track row
 * uses it (ActionClickListener kind 12), over the served ExoPlayer 2.19.1 player: the current
 * parameters are the player's track selection parameters, and ParametersEditor builds new ones
 * with the selection overrides of the given renderers cleared.
 */
package app.player

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters

class TrackSelector(private val player: Player) {
    fun currentParameters(): TrackSelectionParameters = player.trackSelectionParameters

    fun applyParameters(editor: ParametersEditor) {
        player.trackSelectionParameters = editor.build()
    }

    @Suppress("DEPRECATION")
    class ParametersEditor(parameters: TrackSelectionParameters) {
        private val rendererBuilder = (parameters as? DefaultTrackSelector.Parameters)?.buildUpon()
        private val builder = parameters.buildUpon()

        fun clearSelectionOverrides(rendererIndex: Int) {
            if (rendererBuilder != null) rendererBuilder.clearSelectionOverrides(rendererIndex) else builder.clearOverrides()
        }

        fun build(): TrackSelectionParameters = rendererBuilder?.build() ?: builder.build()
    }
}
