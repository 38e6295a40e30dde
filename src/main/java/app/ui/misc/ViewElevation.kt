/*
 * Elevation, translation-Z and outline clipping setters for launcher views, callable both as
 * setElevationCompat(view, value) and as view.setElevationCompat(value).
 */
@file:JvmName("ViewElevation")

package app.ui.misc

import android.view.View

fun setElevationCompat(view: View, elevation: Float) {
    view.elevation = elevation
}

@JvmName("setElevationCompatOn")
fun View.setElevationCompat(elevation: Float) = setElevationCompat(this, elevation)

fun setTranslationZCompat(view: View, translationZ: Float) {
    view.translationZ = translationZ
}

@JvmName("setTranslationZCompatOn")
fun View.setTranslationZCompat(translationZ: Float) = setTranslationZCompat(this, translationZ)

fun setClipToOutlineCompat(view: View, clip: Boolean) {
    view.clipToOutline = clip
}

@JvmName("setClipToOutlineCompatOn")
fun View.setClipToOutlineCompat(clip: Boolean) = setClipToOutlineCompat(this, clip)
