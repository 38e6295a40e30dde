/*
 * Surface callback of the empty placeholder SurfaceView that the launcher adds below API 21:
 * once its surface exists the view is hidden, so it never draws over the launcher's content.
 */
package app.boost.overlay

import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

class SurfaceHideCallback(private val view: SurfaceView) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        view.post { view.visibility = View.GONE }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
}
