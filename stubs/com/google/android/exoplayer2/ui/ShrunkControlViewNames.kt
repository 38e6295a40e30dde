/*
 * Stand-ins for the shrunk StyledPlayerControlView names that ActionClickListener kinds 12 and 13
 * use, over the served ExoPlayer 2.19.1 class, which keeps these members private: a_2 = the
 * track-selection adapter behind the "Auto" row (this$0$ = its control view, d = its renderer
 * indices), g_2 = a settings row holder (this$0 = its control view, b = its adapter position),
 * t0 = the view's player as a TrackSelector, k0 = the settings adapter (e = its sub-texts),
 * m0 = the settings popup, a(view, position) = onSettingViewClicked.
 */
package com.google.android.exoplayer2.ui

import android.widget.PopupWindow
import app.player.TrackSelector
import com.google.android.exoplayer2.Player

class a_2(@JvmField val `this$0$`: StyledPlayerControlView, @JvmField val d: List<Int>)

class g_2(@JvmField val `this$0`: StyledPlayerControlView, private val position: Int) {
    fun b(): Int = position
}

class SettingsTexts(@JvmField val e: Array<String?>)

private fun Any.privateField(name: String): Any? {
    var type: Class<*>? = javaClass
    while (type != null) {
        runCatching { return type!!.getDeclaredField(name).apply { isAccessible = true }.get(this) }
        type = type.superclass
    }
    return null
}

val StyledPlayerControlView.t0: TrackSelector?
    get() = (privateField("player") as Player?)?.let(::TrackSelector)

@Suppress("UNCHECKED_CAST")
val StyledPlayerControlView.k0: SettingsTexts
    get() = SettingsTexts(privateField("settingsAdapter")!!.privateField("subTexts") as Array<String?>)

val StyledPlayerControlView.m0: PopupWindow
    get() = privateField("settingsWindow") as PopupWindow

fun a(view: StyledPlayerControlView, position: Int) {
    StyledPlayerControlView::class.java.getDeclaredMethod("onSettingViewClicked", Int::class.javaPrimitiveType)
        .apply { isAccessible = true }.invoke(view, position)
}
