/*
 * Stand-ins for shrunk ExoPlayer source names that the task dispatchers use (DispatchTask 1/12,
 * MultiTaskRunnable 3), over the served 2.19.1 types: h_2.a_2 = MediaSource.MediaPeriodId (made from
 * a served id), i_2 = MediaSourceEventListener with its two calls that take (windowIndex, period id,
 * ...): w and u (DispatchRunnable kind 7) with the media data alone, C with the load event info
 * and media data; i_2.a_2 = the
 * listener's EventDispatcher (a = windowIndex, b = mediaPeriodId).
 */
package com.google.android.exoplayer2.source

class h_2 {
    class a_2(id: MediaPeriodId) : MediaPeriodId(id)
}

interface i_2 {
    fun w(windowIndex: Int, mediaPeriodId: h_2.a_2?, mediaLoadData: MediaLoadData)

    fun u(windowIndex: Int, mediaPeriodId: h_2.a_2?, mediaLoadData: MediaLoadData?)

    fun C(windowIndex: Int, mediaPeriodId: h_2.a_2?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData)

    class a_2(@JvmField val a: Int, @JvmField val b: h_2.a_2?)
}
