/*
 * Stand-ins for ExoPlayer's shrunk codec-selection names that app.platform.AppHelpers uses:
 * a_2 = MediaCodecInfo (a = the codec name), b_2 = MediaCodecUtil's ScoreProvider (b = score).
 */
package com.google.android.exoplayer2.mediacodec

class a_2(@JvmField val a: String)

interface b_2 {
    fun b(o: Any?): Int
}
