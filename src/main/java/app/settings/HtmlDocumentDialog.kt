/*
 * Full-screen document viewer of the About screen (privacy guide and similar texts): a title, a
 * subtitle and a scrolling body. The body is filled once, either by showTextDialog with the
 * built-in text or by a loaded document (app.iconloader.DispatchRunnable kind 21); dismissed marks
 * that it was filled. A document is fetched with httpClient (app.dispatch.DispatchRunnable kind 14),
 * its HTML turned into text by parseBody. OK on the close button or Back closes it.
 */
package app.settings

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.text.HtmlCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.background.ActionClickListener
import app.launcher.callbacks.DialogShowListener
import com.sydavex.launcher.R
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient

class HtmlDocumentDialog(
    context: Context,
    private val title: String,
    private val subtitle: String,
    private val body: String
) : Dialog(context, R.style.Theme_Launcher_Dialog) {
    val dismissed = AtomicBoolean(false)
    val httpClient = OkHttpClient()
    val mainHandler = Handler(Looper.getMainLooper())
    lateinit var closeBtn: TextView
    val contentView = TextView(context).apply {
        setTextColor(Color.rgb(220, 230, 245))
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
        setLineSpacing(10f, 1f)
        isFocusable = true
    }
    val scrollView = ScrollView(context).apply {
        isVerticalScrollBarEnabled = true
        visibility = View.GONE
        addView(contentView)
    }
    val loadFailureView = TextView(context).apply {
        text = "文档加载中…"
        setTextColor(Color.rgb(148, 163, 184))
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
        gravity = Gravity.CENTER
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(72, 48, 72, 40)
            background = GradientDrawable().apply {
                setColor(Color.rgb(22, 27, 38))
                cornerRadius = 24f
            }
        }
        panel.addView(TextView(context).apply {
            text = title
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 38f)
        })
        panel.addView(TextView(context).apply {
            text = subtitle
            setTextColor(Color.rgb(148, 163, 184))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
            visibility = if (subtitle.isBlank()) View.GONE else View.VISIBLE
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = 8 })
        panel.addView(loadFailureView, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = 24 })
        panel.addView(scrollView, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = 24 })
        panel.addView(TextView(context).also { closeBtn = it }.apply {
            text = "关闭"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
            isFocusable = true
            background = GradientDrawable().apply {
                setColor(Color.rgb(31, 111, 235))
                cornerRadius = 12f
            }
            setOnClickListener(ActionClickListener(15, this@HtmlDocumentDialog))
        }, LinearLayout.LayoutParams(240, 72).apply {
            topMargin = 24
            gravity = Gravity.CENTER_HORIZONTAL
        })
        setContentView(panel)
        window?.setLayout(1400, 900)
        setOnShowListener(DialogShowListener(2, this))
    }

    /** Shows the built-in body text, unless a document was already shown. */
    fun showTextDialog() {
        if (!isShowing || dismissed.getAndSet(true)) return
        loadFailureView.visibility = View.GONE
        contentView.text = body
        scrollView.visibility = View.VISIBLE
        scrollView.requestFocus()
    }

    companion object {
        /** The readable text of an HTML document. */
        fun parseBody(body: String): String = HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
    }
}
