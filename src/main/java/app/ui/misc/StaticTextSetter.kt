/*
 * Undoes marquee mode on any TextView: removes its pending runnable, stops selection and
 * horizontal scrolling, ellipsizes at the end, centers it and clears scroll and translation
 * offsets.
 */
package app.ui.misc

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import java.util.WeakHashMap

/** Shows centered, end-ellipsized static text, cancelling any pending marquee runnable. */
object StaticTextSetter {
    /**
     * Weak keys release entries when the view is collected; MarqueeHelper reads the same map.
     */
    val marqueeRunnables = WeakHashMap<TextView, Runnable>()

    fun showStaticText(view: TextView, text: CharSequence) {
        marqueeRunnables.remove(view)?.let { view.removeCallbacks(it) }
        view.isSelected = false
        view.setHorizontallyScrolling(false)
        view.ellipsize = TextUtils.TruncateAt.END
        view.gravity = Gravity.CENTER
        view.textAlignment = View.TEXT_ALIGNMENT_CENTER
        if (view.scrollX != 0) view.scrollTo(0, 0)
        if (view.translationX != 0f) view.translationX = 0f
        if (view.text?.toString() != text.toString()) view.text = text
    }
}
