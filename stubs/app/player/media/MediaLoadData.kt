/*
 * Stand-in for the player library's MediaLoadData under the name DispatchTask 12 imports: the served
 * ExoPlayer 2.19.1 class.
 */
package app.player.media

typealias MediaLoadData = com.google.android.exoplayer2.source.MediaLoadData
