/*
 * Stand-in for ExoPlayer's shrunk SeekMap, over the served 2.19.1 SeekMap: duration = its
 * duration in microseconds (C.TIME_UNSET when unknown), isSeekable, and Unseekable = a seek map
 * that can only start at 0. DispatchRunnable kind 2 hands it to a progressive media period (k_2.x).
 */
package extractor

import com.google.android.exoplayer2.extractor.SeekMap

open class SeekInfo(@JvmField val map: SeekMap) {
    val duration: Long get() = map.durationUs

    val isSeekable: Boolean get() = map.isSeekable

    class Unseekable(durationUs: Long) : SeekInfo(SeekMap.Unseekable(durationUs))
}
