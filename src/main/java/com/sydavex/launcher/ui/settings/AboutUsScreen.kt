/*
 * The 关于我们 page: the app name and version with a short introduction (server-provided text
 * replaces it through applyData), then the software version, install channel, device serial number,
 * LAN and public IP and the configuration address, and buttons for the privacy guide and back.
 * The serial number, version and public IP are read on a background thread and posted back;
 * channel and address are refreshed by AboutUsRefreshRunnable. Back calls onBack.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.background.ThemeScreenAction
import app.filebrowser.LauncherActionRunner
import app.home.recommend.DispatchKeyListener
import app.iconloader.DispatchRunnable
import app.settings.AboutUsRefreshRunnable
import app.settings.HtmlDocumentDialog
import app.tasks.MultiTaskRunnable
import app.wifi.connection.NetworkAddresses
import com.sydavex.launcher.app.LauncherActivity
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Builds a full-screen about page from a title, a headline, an introduction, a column of
 * label/value rows and two focusable buttons. Each row's value TextView is kept in a public field,
 * so background tasks can write to it later. Attaching the view calls refreshContent, which posts
 * AboutUsRefreshRunnable and queues three tasks on a single-thread executor that runs them one at
 * a time in the order queued. Detaching shuts that executor down, so a later attach only posts the
 * runnable. applyData overrides the default texts only when enabled is true and the server field
 * is non-blank.
 */
class AboutUsScreen(private val activity: LauncherActivity, private val onBackAction: () -> Unit) : FrameLayout(activity) {
    /**
     * runCatching absorbs a failed package lookup, and a null or blank versionName becomes "—", so
     * the version row and the subtitle are never empty.
     */
    private val appVersion = runCatching {
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
    }.getOrNull().orEmpty().ifBlank { "—" }
    private val appName = activity.applicationInfo.loadLabel(activity.packageManager).toString()
    val subtitle = "$appName V$appVersion"

    /** Headline and introduction; server data replaces the defaults. */
    val versionText: TextView
    val remoteText: TextView
    private val infoColumn = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    var serialView: TextView? = null
    var channelText: TextView? = null
    var serialNumberView: TextView? = null
    var ipText: TextView? = null
    var metadataUrlText: TextView? = null
    private val worker = Executors.newSingleThreadExecutor()

    init {
        setBackgroundColor(Color.rgb(14, 18, 28))
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(160, 96, 160, 80)
        }
        // The order of the addView calls is the on-screen order: title, headline, introduction,
        // info rows, then buttons.
        column.addView(label("关于我们", 48f, Color.WHITE))
        versionText = label("", 34f, Color.rgb(220, 230, 245))
        column.addView(versionText, params(36))
        remoteText = label("", 26f, Color.rgb(148, 163, 184)).apply { setLineSpacing(8f, 1f) }
        column.addView(remoteText, params(16))

        // The rows appear in infoColumn in call order. "获取中…" is a placeholder that stays until a
        // background task writes the real value into the returned view.
        serialView = addRow("软件版本", appVersion)
        channelText = addRow("渠道号", "default")
        serialNumberView = addRow("设备序列号", "获取中…")
        ipText = addRow("IP 地址", "获取中…")
        metadataUrlText = addRow("配置地址", "—")
        column.addView(infoColumn, params(40))

        val buttons = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // Only the privacy button is kept in a variable, because init requests focus on it below.
        val privacy = button("隐私保护指引") { ThemeScreenAction(12, this).invoke() }
        buttons.addView(privacy)
        buttons.addView(button("返回") { onBack() })
        column.addView(buttons, params(48))
        addView(column, LayoutParams(-1, -1))
        showDefaultText()
        // Posted rather than called directly, so the focus request waits until the view has been
        // attached, making the privacy button the first D-pad target.
        privacy.post { privacy.requestFocus() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refreshContent()
    }

    override fun onDetachedFromWindow() {
        // shutdownNow drops queued tasks and interrupts the running one, so no task starts work
        // for a detached screen.
        worker.shutdownNow()
        super.onDetachedFromWindow()
    }

    /** The app name, version and a short introduction. */
    fun showDefaultText() {
        versionText.text = subtitle
        remoteText.text = "为大屏电视打造的桌面：应用管理、壁纸与屏保、天气时钟、网络与设备工具，开机即用。"
    }

    /** Server data: title/version and content/description replace the texts they are given for. */
    fun applyData(data: JSONObject, enabled: Boolean) {
        if (!enabled) return
        // optString gives "" for a missing key. A blank title falls back to version, and if both
        // are blank the headline keeps its default; for example {"version":"V9"} shows "V9".
        data.optString("title").ifBlank { data.optString("version") }.takeIf { it.isNotBlank() }?.let { versionText.text = it }
        data.optString("content").ifBlank { data.optString("description") }.takeIf { it.isNotBlank() }?.let { remoteText.text = it }
    }

    /** Re-reads channel and address, then the serial number, version and IPs in the background. */
    fun refreshContent() {
        post(AboutUsRefreshRunnable(this, 0))
        // After detach the executor is shut down, and execute would throw
        // RejectedExecutionException, so the background work is skipped.
        if (worker.isShutdown) return
        val container = activity.container
        val store = container.preferences
        val localIp = NetworkAddresses.getIpAddress(activity)
        val cachedIp = store.getNetworkPublicIp()
        // The LAN address is shown at once. The cached public IP is appended only if isPublicIpv4
        // accepts it; otherwise the placeholder stays until the task queued below replaces it.
        ipText?.text = "$localIp  ${if (NetworkAddresses.isPublicIpv4(cachedIp)) cachedIp else "获取中…"}"
        worker.execute(DispatchRunnable(infoColumn, container, this))
        worker.execute { LauncherActionRunner(container, 4, this).invoke() }
        worker.execute(MultiTaskRunnable(cachedIp, store, this, localIp, 7))
    }

    fun onBack() = onBackAction()

    private fun addRow(title: String, value: String): TextView {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // The title column has a fixed width of 260 px. A width of 0 with weight 1 gives the value
        // all remaining width, so values line up across rows.
        row.addView(label(title, 28f, Color.rgb(148, 163, 184)), LinearLayout.LayoutParams(260, -2))
        val valueView = label(value, 28f, Color.WHITE)
        row.addView(valueView, LinearLayout.LayoutParams(0, -2, 1f))
        infoColumn.addView(row, params(18))
        return valueView
    }

    private fun label(text: String, sizePx: Float, color: Int) = TextView(context).apply {
        this.text = text
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
    }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Only the top margin differs between blocks.
     */
    private fun params(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = top }

    private fun button(text: String, action: () -> Unit): View = label(text, 30f, Color.WHITE).apply {
        gravity = Gravity.CENTER
        setPadding(40, 18, 40, 18)
        isFocusable = true
        isClickable = true
        // StateListDrawable uses the first state that matches. The empty state set matches every
        // state, so it must be added after the focused entry, or the blue focus colour would never
        // show.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), round(Color.rgb(31, 111, 235)))
            addState(intArrayOf(), round(Color.argb(40, 255, 255, 255)))
        }
        setOnClickListener { action() }
        setOnKeyListener(DispatchKeyListener(7, this@AboutUsScreen))
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply { rightMargin = 24 }
    }

    private fun round(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = 14f
    }

    companion object {
        /** Opens a document dialog; its body is the given text. */
        @JvmStatic
        fun showDocument(screen: AboutUsScreen, title: String, subtitle: String, body: String) {
            val dialog = HtmlDocumentDialog(screen.context, title, subtitle, body)
            dialog.show()
            // The runnable is posted to the screen's queue, so it runs after show() has returned
            // and the dialog is on screen.
            screen.post(app.wallpaper.FileOpener2(24, dialog))
        }
    }
}
