/*
 * Stand-ins for shrunk ExoPlayer 2.19.1 source members that BackgroundTask kinds 18, 21 and 26
 * run as posted runnables, over the served classes, which keep them private: k_2 = a
 * ProgressiveMediaPeriod (z = maybeFinishPrepare; for its setSeekMap step, DispatchRunnable kind 2,
 * q = icyHeaders, x = seekMap, y = durationUs, z = isLive, A = dataType, E = length, g = listener,
 * u = prepared), DashMediaSource.w = processManifest(boolean),
 * SsMediaSource.v = startLoadingManifest.
 */
package com.google.android.exoplayer2.source

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.extractor.SeekMap
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import extractor.SeekInfo

private fun Any.callPrivate(owner: Class<*>, name: String, vararg args: Pair<Class<*>, Any?>) {
    owner.getDeclaredMethod(name, *args.map { it.first }.toTypedArray()).apply { isAccessible = true }
        .invoke(this, *args.map { it.second }.toTypedArray())
}

class k_2(private val period: MediaPeriod) {
    fun z() = period.callPrivate(period.javaClass, "maybeFinishPrepare")

    private fun field(name: String) = period.javaClass.getDeclaredField(name).apply { isAccessible = true }

    val q: Any? get() = field("icyHeaders").get(period)

    var x: SeekInfo?
        get() = (field("seekMap").get(period) as SeekMap?)?.let { SeekInfo(it) }
        set(value) = field("seekMap").set(period, value?.map)

    var y: Long
        get() = field("durationUs").getLong(period)
        set(value) = field("durationUs").setLong(period, value)

    var z: Boolean
        get() = field("isLive").getBoolean(period)
        set(value) = field("isLive").setBoolean(period, value)

    var A: Int
        get() = field("dataType").getInt(period)
        set(value) = field("dataType").setInt(period, value)

    /** The input length; 2.19.1 keeps only whether it is known, so a known one reads as 0. */
    val E: Long get() = if (field("isLengthKnown").getBoolean(period)) 0L else C.LENGTH_UNSET.toLong()

    val u: Boolean get() = field("prepared").getBoolean(period)

    val g: Listener get() = Listener(field("listener").get(period)!!)

    /** The period's listener: v = onSourceInfoRefreshed(durationUs, isSeekable, isLive). */
    class Listener(private val target: Any) {
        fun v(durationUs: Long, isSeekable: Boolean, isLive: Boolean) {
            val flag = Boolean::class.javaPrimitiveType!!
            target.callPrivate(
                Class.forName("com.google.android.exoplayer2.source.ProgressiveMediaPeriod\$Listener"), "onSourceInfoRefreshed",
                Long::class.javaPrimitiveType!! to durationUs, flag to isSeekable, flag to isLive,
            )
        }
    }
}

fun DashMediaSource.w(scheduleRefresh: Boolean) =
    callPrivate(DashMediaSource::class.java, "processManifest", Boolean::class.javaPrimitiveType!! to scheduleRefresh)

fun SsMediaSource.v() = callPrivate(SsMediaSource::class.java, "startLoadingManifest")
