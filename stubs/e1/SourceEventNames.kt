/*
 * Stand-ins for ExoPlayer's shrunk LoadEventInfo (e_2) and MediaLoadData (f_2): the served 2.19.1 classes.
 */
package e1

typealias e_2 = com.google.android.exoplayer2.source.LoadEventInfo

typealias f_2 = com.google.android.exoplayer2.source.MediaLoadData
