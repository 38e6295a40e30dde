/*
 * Stand-in for the player library's shrunk track selector as the control view's "Auto" track row
 * uses it (ActionClickListener kind 12), over the served ExoPlayer 2.19.1 player: the current
 * parameters are the player's track selection parameters, and ParametersEditor builds new ones
 * with the selection overrides of the given renderers cleared. Under the shrunk names of ClickRouter
 * kind 9 and ActionClickListener2's track row: b = the current parameters, g = apply an editor;
 * the editor's b clears a renderer's overrides, d disables or enables a renderer, and D holds the
 * overrides of each renderer.
 */
package app.player

import android.util.SparseArray
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters

class TrackSelector(private val player: Player) {
    fun currentParameters(): TrackSelectionParameters = player.trackSelectionParameters

    fun applyParameters(editor: ParametersEditor) {
        player.trackSelectionParameters = editor.build()
    }

    fun b(): TrackSelectionParameters = currentParameters()

    fun g(editor: ParametersEditor) = applyParameters(editor)

    @Suppress("DEPRECATION")
    class ParametersEditor(parameters: TrackSelectionParameters) {
        private val rendererBuilder = (parameters as? DefaultTrackSelector.Parameters)?.buildUpon()
        private val builder = parameters.buildUpon()

        fun clearSelectionOverrides(rendererIndex: Int) {
            if (rendererBuilder != null) rendererBuilder.clearSelectionOverrides(rendererIndex) else builder.clearOverrides()
        }

        fun build(): TrackSelectionParameters = rendererBuilder?.build() ?: builder.build()

        fun b(rendererIndex: Int) = clearSelectionOverrides(rendererIndex)

        fun d(rendererIndex: Int, disabled: Boolean) {
            rendererBuilder?.setRendererDisabled(rendererIndex, disabled)
        }

        @Suppress("UNCHECKED_CAST")
        val D: SparseArray<MutableMap<TrackGroupArray, DefaultTrackSelector.SelectionOverride>>
            get() = rendererBuilder?.let { editor ->
                DefaultTrackSelector.Parameters.Builder::class.java.getDeclaredField("selectionOverrides")
                    .apply { isAccessible = true }.get(editor)
            } as? SparseArray<MutableMap<TrackGroupArray, DefaultTrackSelector.SelectionOverride>> ?: SparseArray()
    }
}
