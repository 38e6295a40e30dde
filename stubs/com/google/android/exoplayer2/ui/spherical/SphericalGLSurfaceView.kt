/*
 * Stand-in for the SphericalGLSurfaceView of the older ExoPlayer UI package (2.19.1 moved it to
 * video.spherical and made its fields private), with the shrunk fields that UiActionRunner 19 tears
 * down when the view is detached: g = the SurfaceTexture the scene renders into, h = the Surface
 * made from it, i = the player's video component that draws onto h.
 */
package com.google.android.exoplayer2.ui.spherical

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import android.view.Surface

class SphericalGLSurfaceView(context: Context) : GLSurfaceView(context) {
    @JvmField
    var g: SurfaceTexture? = null

    @JvmField
    var h: Surface? = null

    @JvmField
    var i: Any? = null
}
