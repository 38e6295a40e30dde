/*
 * Short toasts for the launcher: plain, centered, or tinted by kind (hint, success, warning,
 * error). Callable from any thread; the toast is shown on the main thread.
 */
package app.ui.misc

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

object ToastHelper {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun show(context: Context, text: CharSequence) = toast(context, text, null, false)

    fun showToastCentered(context: Context, text: CharSequence) = toast(context, text, null, true)

    fun showHint(context: Context, text: CharSequence) = toast(context, text, 0xE6455A64.toInt(), false)

    fun showSuccess(context: Context, text: CharSequence) = toast(context, text, 0xE62E7D32.toInt(), false)

    fun showWarning(context: Context, text: CharSequence) = toast(context, text, 0xE6EF6C00.toInt(), false)

    fun showError(context: Context, text: CharSequence) = toast(context, text, 0xE6C62828.toInt(), false)

    private fun toast(context: Context, text: CharSequence, tint: Int?, centered: Boolean) {
        // The toast keeps the application context rather than the caller's, so a posted toast
        // holds no activity; the caller's context is used only when applicationContext is null.
        val appContext = context.applicationContext ?: context
        val action = Runnable {
            val toast = Toast.makeText(appContext, text, Toast.LENGTH_SHORT)
            // A null tint keeps the platform's default toast look; any tint swaps in a rounded
            // TextView filled with that colour.
            if (tint != null) {
                @Suppress("DEPRECATION")
                toast.view = TextView(appContext).apply {
                    this.text = text
                    setTextColor(Color.WHITE)
                    // The textSize property is in scaled pixels (sp), unlike the pixel sizes given
                    // to the padding.
                    textSize = 18f
                    setPadding(36, 20, 36, 20)
                    background = GradientDrawable().apply { setColor(tint); cornerRadius = 24f }
                }
            }
            // Only showToastCentered passes true here, and it passes a null tint, so a centered
            // toast always has the default look.
            if (centered) toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
        // On the main thread the toast is shown before the call returns. From any other thread it
        // is posted and appears after the call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run() else mainHandler.post(action)
    }
}
