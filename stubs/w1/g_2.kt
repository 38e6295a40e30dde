/*
 * Stand-in for ExoPlayer's shrunk TrackSelectionArray: the selected track of each renderer.
 */
package w1

class g_2(@JvmField val selections: List<Any?> = emptyList())
