/*
 * Stand-in for ExoPlayer's shrunk TrackGroupArray: the track groups a player reports.
 */
package e1

class o_2(@JvmField val groups: List<Any> = emptyList())
