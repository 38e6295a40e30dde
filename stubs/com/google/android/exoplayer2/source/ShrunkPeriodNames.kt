/*
 * Stand-ins for shrunk ExoPlayer 2.19.1 source members that BackgroundTask kinds 18, 21 and 26
 * run as posted runnables, over the served classes, which keep them private: k_2 = a
 * ProgressiveMediaPeriod (z = maybeFinishPrepare), DashMediaSource.w = processManifest(boolean),
 * SsMediaSource.v = startLoadingManifest.
 */
package com.google.android.exoplayer2.source

import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource

private fun Any.callPrivate(owner: Class<*>, name: String, vararg args: Pair<Class<*>, Any?>) {
    owner.getDeclaredMethod(name, *args.map { it.first }.toTypedArray()).apply { isAccessible = true }
        .invoke(this, *args.map { it.second }.toTypedArray())
}

class k_2(private val period: MediaPeriod) {
    fun z() = period.callPrivate(period.javaClass, "maybeFinishPrepare")
}

fun DashMediaSource.w(scheduleRefresh: Boolean) =
    callPrivate(DashMediaSource::class.java, "processManifest", Boolean::class.javaPrimitiveType!! to scheduleRefresh)

fun SsMediaSource.v() = callPrivate(SsMediaSource::class.java, "startLoadingManifest")
