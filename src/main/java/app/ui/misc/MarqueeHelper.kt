/*
 * Switches a TextView between static centered text and an endless marquee. MarqueeTextView handles
 * both modes itself; any other TextView is first reset to a static, end-ellipsized state and only
 * switched to marquee when attached to a window, after which the speed of its private
 * TextView$Marquee object is set by reflection. Reflection lookups run once and are cached,
 * including failure, which leaves every handle null so later calls skip the speed change.
 */
package app.ui.misc

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.sydavex.launcher.ui.common.FocusMarqueePolicy
import com.sydavex.launcher.ui.common.MarqueeTextView
import java.lang.reflect.Constructor
import java.lang.reflect.Field

object MarqueeHelper {
    private const val TEXTVIEW_MARQUEE_FIELD = "mMarquee"
    private const val MARQUEE_PIXELS_PER_MS_FIELD = "mPixelsPerMs"

    /**
     * -1 is TextView's value for repeating forever.
     */
    private const val UI_MARQUEE_REPEAT_LIMIT = -1

    private var marqueeField: Field? = null
    private var marqueeConstructor: Constructor<*>? = null
    private var pixelsPerMsField: Field? = null
    /**
     * Set after the first lookup attempt, successful or not, so the lookup is never retried.
     */
    private var reflectionReady = false
    private val lock = Any()

    fun setMarqueeText(textView: TextView, shouldMarquee: Boolean, text: CharSequence) {
        if (!shouldMarquee) {
            if (textView is MarqueeTextView) textView.showStaticText(text)
            else StaticTextSetter.showStaticText(textView, text)
            return
        }
        if (textView is MarqueeTextView) {
            textView.startMarquee(text, FocusMarqueePolicy.Surface.GRID)
            return
        }
        val next = text.toString()
        val runnables = StaticTextSetter.marqueeRunnables
        // The same text is already scrolling (or about to): leave it running.
        if (textView.ellipsize == TextUtils.TruncateAt.MARQUEE &&
            textView.text?.toString() == next &&
            (textView.isSelected || runnables.containsKey(textView))
        ) return
        if (textView.text?.toString() != next) textView.text = next
        // Forcing a static state first makes the marquee restart from scroll 0 each time it is set
        // up.
        runnables.remove(textView)?.let { textView.removeCallbacks(it) }
        textView.setSingleLine(true)
        textView.setMarqueeRepeatLimit(UI_MARQUEE_REPEAT_LIMIT)
        textView.gravity = Gravity.CENTER
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.setHorizontallyScrolling(false)
        textView.isSelected = false
        if (textView.scrollX != 0) textView.scrollTo(0, 0)
        // A detached view keeps the static state until a later call finds it attached.
        if (textView.isAttachedToWindow) {
            textView.gravity = Gravity.CENTER
            textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
            textView.ellipsize = TextUtils.TruncateAt.MARQUEE
            textView.setHorizontallyScrolling(true)
            textView.isSelected = true
            // Any reflection error is swallowed; the marquee then keeps TextView's own speed.
            try {
                // Set the scroll speed on the hidden TextView$Marquee instance.
                getOrCreateMarquee(textView)?.let { pixelsPerMsField?.set(it, 0.033000004f) }
            } catch (_: Throwable) {
            }
        }
    }

    private fun getOrCreateMarquee(textView: TextView): Any? {
        if (!reflectionReady) {
            synchronized(lock) {
                if (!reflectionReady) {
                    try {
                        val marqueeClass = Class.forName("android.widget.TextView\$Marquee")
                        val mField = TextView::class.java.getDeclaredField(TEXTVIEW_MARQUEE_FIELD)
                        mField.isAccessible = true
                        val ctor = marqueeClass.getDeclaredConstructor(TextView::class.java)
                        ctor.isAccessible = true
                        val ppmField = marqueeClass.getDeclaredField(MARQUEE_PIXELS_PER_MS_FIELD)
                        ppmField.isAccessible = true
                        marqueeField = mField
                        marqueeConstructor = ctor
                        pixelsPerMsField = ppmField
                    } catch (_: Throwable) {
                        marqueeField = null
                        marqueeConstructor = null
                        pixelsPerMsField = null
                    }
                    reflectionReady = true
                }
            }
        }
        // Returns the view's existing marquee object, or constructs one and stores it in the
        // private field so the speed change applies to the instance TextView holds.
        val field = marqueeField ?: return null
        val existing = field.get(textView)
        if (existing != null) return existing
        val ctor = marqueeConstructor ?: return null
        val created = ctor.newInstance(textView)
        field.set(textView, created)
        return created
    }
}
