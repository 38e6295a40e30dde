/*
 * Shows a settings panel that runs a four-stage network diagnosis as soon as it is built, and
 * again whenever the retry row is tapped. startCheck resets the header and row texts, starts the
 * spinner and launches runCheck on a main-thread coroutine scope. runCheck runs each blocking
 * check on the IO dispatcher, writes the outcome into its row and ends by calling showResult,
 * which stops the spinner and fills in the header. A local-network or DNS failure ends the run
 * early, while a gateway failure does not. checkJob holds the run in flight, and detaching from
 * the window cancels it, the animator and the whole scope.
 */
package com.sydavex.launcher.ui.settings

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import app.settings.DnsCheckAction
import app.settings.GatewayCheckStep
import app.settings.LanOkCheckStep
import app.settings.ServerDetailStep
import app.settings.ThemeColors as SettingsThemeColors
import app.ui.misc.ThemeColors
import app.ui.misc.ToastHelper
import app.wifi.connection.NetworkAddresses
import com.sydavex.launcher.R
import com.sydavex.launcher.ui.common.LucideIconView
import app.platform.MediaCodecFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 网络检测面板：依次检测局域网、网关、DNS 与云端连接。
 */
class NetworkDetectPanel(
    context: Context,
) : SettingsContentPanel(context, "网络检测", "网络连接质量与链路诊断") {

    val launcher = androidx.activity.result.c_2(context)
    /**
     * Main.immediate keeps row and header updates on the main thread, and SupervisorJob keeps one
     * failed child from cancelling the scope for later runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the current diagnosis run; startCheck replaces it, and onDetachedFromWindow cancels
     * and clears it.
     */
    private var checkJob: Job? = null

    private val spinner = LucideIconView(context).apply {
        setImageResource(R.drawable.ic_lu_loader)
        setColorFilter(ThemeColors.colorInfo)
    }
    /**
     * Spins the loader icon one full turn every 1800 ms and repeats until showResult or detachment
     * cancels it.
     */
    private val spinAnimator =
        ObjectAnimator.ofFloat(spinner, "rotation", 0f, 360f).apply {
            duration = 1800L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
    private val titleView = TextView(context).apply {
        text = "正在检测网络链路…"
        setTextColor(if (SettingsThemeColors.isDark) Color.WHITE else Color.rgb(20, 32, 50))
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 32f)
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
    }
    private val subtitleView = TextView(context).apply {
        text = "正在逐项测试本地网络、DNS 及云端时延…"
        setTextColor(SettingsThemeColors.subtitleColor())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 21f)
        includeFontPadding = false
    }

    /**
     * Each result row starts at the waiting text, and startCheck resets it again on every run.
     */
    private val localNetRow =
        MediaCodecFilter.createSettingsRow(context, "局域网连接").apply { setValue("等待检测") }
    private val gatewayRow =
        MediaCodecFilter.createSettingsRow(context, "网关路由器响应").apply { setValue("等待检测") }
    private val dnsRow =
        MediaCodecFilter.createSettingsRow(context, "DNS 域名解析").apply { setValue("等待检测") }
    private val cloudRow =
        MediaCodecFilter.createSettingsRow(context, "喜乐云端连接").apply { setValue("等待检测") }
    val retryRow =
        MediaCodecFilter.createSettingsRow(context, "重新检测").apply {
            setValue("开始诊断")
            setChevron(true)
            // force = true makes a tap restart the diagnosis even while a run is still in
            // progress.
            setOnClickListener { startCheck(force = true) }
        }

    init {
        val header =
            MediaCodecFilter.createLinearLayout(context, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL).apply {
                setPadding(24, 20, 24, 20)
                val bg =
                    GradientDrawable().apply {
                        setColor(if (SettingsThemeColors.isDark) Color.rgb(20, 26, 38) else Color.rgb(236, 244, 252))
                        cornerRadius = 20f
                        setStroke(
                            1,
                            if (SettingsThemeColors.isDark) Color.argb(40, 255, 255, 255) else Color.argb(30, 31, 111, 235),
                        )
                    }
                background = bg
                addView(spinner, LinearLayout.LayoutParams(54, 54))
                val col = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(18, 0, 0, 0)
                    addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                    addView(
                        subtitleView,
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                            .apply { topMargin = 6 },
                    )
                }
                // Zero width with weight 1 lets the text column take all the width left after the
                // 54-pixel spinner.
                addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
        addRow(header)
        addRow(
            View(context).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 12)
            },
        )
        addRow(localNetRow)
        addRow(gatewayRow)
        addRow(dnsRow)
        addRow(cloudRow)
        addRow(retryRow)
        // force = false starts the first run when the panel is built; no job exists yet, so this
        // call always launches one.
        startCheck(force = false)
    }

    override fun onDetachedFromWindow() {
        launcher.a()
        // Cancelling makes runCheck's pending delay or withContext throw CancellationException, so
        // no further row updates follow.
        checkJob?.cancel()
        checkJob = null
        spinAnimator.cancel()
        // Cancelling the scope also stops any other coroutine launched on it, so none outlives the
        // view.
        scope.cancel()
        super.onDetachedFromWindow()
    }

    fun startCheck(force: Boolean) {
        // Without force, a run already in progress is left alone; with force, the old job is
        // cancelled below and a fresh one replaces it.
        if (!force && checkJob?.isActive == true) {
            return
        }
        launcher.a()
        checkJob?.cancel()
        val colorInfo = ThemeColors.colorInfo
        spinner.setColorFilter(colorInfo)
        titleView.text = "正在检测网络链路…"
        subtitleView.text = "正在逐项测试本地网络、DNS 及云端时延…"
        spinAnimator.start()
        localNetRow.setStatusIcon(null)
        localNetRow.setValue("检测中…")
        gatewayRow.setStatusIcon(null)
        gatewayRow.setValue("等待中")
        dnsRow.setStatusIcon(null)
        dnsRow.setValue("等待中")
        cloudRow.setStatusIcon(null)
        cloudRow.setValue("等待中")
        retryRow.isEnabled = true
        retryRow.setValue("点击可重测")
        checkJob = scope.launch {
            try {
                runCheck()
            } catch (c: kotlinx.coroutines.CancellationException) {
                // Cancellation from a retry or from detachment is rethrown, so it ends the
                // coroutine quietly instead of being reported as a failed check.
                throw c
            } catch (_: Exception) {
                // Any other exception from a check step ends the run with the failure header and
                // an error toast.
                showResult("检测过程异常，请稍后重试", false)
            }
        }
    }

    internal suspend fun runCheck() {
        val lanStart = System.currentTimeMillis()
        val lanOnline = withContext(Dispatchers.IO) { LanOkCheckStep(this@NetworkDetectPanel)() }
        // The timing covers only the IO check, and the floor of 1 makes an instant result show as
        // "(1ms)" rather than "(0ms)".
        val lanMs = (System.currentTimeMillis() - lanStart).coerceAtLeast(1L)
        // The short pauses between stages let each row's change be seen before the next one
        // starts, and they are not counted in any measured time.
        delay(150)

        // Without a local network the run stops here, so the gateway, DNS and cloud rows keep
        // "等待中".
        if (!lanOnline) {
            localNetRow.setValue("未连接局域网")
            localNetRow.setStatusIcon(false)
            showResult("局域网连接失败，请检查网线或 Wi-Fi 配置", false)
            return
        }
        val ip = NetworkAddresses.getIpAddress(context)
        localNetRow.setValue("$ip (${lanMs}ms)")
        localNetRow.setStatusIcon(true)

        gatewayRow.setValue("检测中…")
        val gw = withContext(Dispatchers.IO) { GatewayCheckStep(this@NetworkDetectPanel)() }
        delay(120)
        // A gateway failure shows only in its own row; the run goes on to DNS, and the final
        // header does not mention it.
        if (gw.success) {
            gatewayRow.setValue(gw.message)
            gatewayRow.setStatusIcon(true)
        } else {
            gatewayRow.setValue(gw.message)
            gatewayRow.setStatusIcon(false)
        }

        dnsRow.setValue("检测中…")
        delay(120)
        // Timing starts after the delay, so the 120 ms pause is not added to the DNS time.
        val dnsStart = System.currentTimeMillis()
        val dnsOk = withContext(Dispatchers.IO) { DnsCheckAction(this@NetworkDetectPanel)() }
        val dnsMs = (System.currentTimeMillis() - dnsStart).coerceAtLeast(1L)
        // A DNS failure stops the run and leaves the cloud row at its waiting text.
        if (!dnsOk) {
            dnsRow.setValue("域名解析异常")
            dnsRow.setStatusIcon(false)
            showResult("DNS 解析失败，建议切换为 114.114.114.114 或 8.8.8.8", false)
            return
        }
        dnsRow.setValue("解析正常 (${dnsMs}ms)")
        dnsRow.setStatusIcon(true)

        cloudRow.setValue("检测中…")
        delay(120)
        val cloudStart = System.currentTimeMillis()
        val server = withContext(Dispatchers.IO) { ServerDetailStep(this@NetworkDetectPanel)() }
        val cloudMs = (System.currentTimeMillis() - cloudStart).coerceAtLeast(1L)
        if (server.success) {
            // isDomain tells whether the server answered through its domain or through the
            // fallback IP; the row counts both as success.
            val domMode = if (server.isDomain) "域名畅通" else "备用IP直连"
            cloudRow.setValue("$domMode (${cloudMs}ms)")
            cloudRow.setStatusIcon(true)
        } else {
            cloudRow.setValue("云端连接超时")
            cloudRow.setStatusIcon(false)
        }

        when {
            // Failure is tested first, so a failed server never shows the fallback-IP message
            // whatever isDomain holds; a domain success taking 85 ms shows "(85ms)" in both the
            // row and the header.
            !server.success ->
                showResult("云端连接超时，可能存在外网访问受限", false)
            !server.isDomain ->
                showResult("主域名未就绪，已切换为备用IP直连，业务正常运行", true)
            else ->
                showResult("网络状态极佳 (${cloudMs}ms)，满足 4K 极清视频流畅播放", true)
        }
    }

    /**
     * Every run path ends here, but nothing is drawn or toasted once the view has been detached.
     */
    private fun showResult(message: String, ok: Boolean) {
        if (!isAttachedToWindow) return
        spinAnimator.cancel()
        // Cancelling leaves the icon at whatever angle it had reached, so the rotation is set back
        // to upright.
        spinner.rotation = 0f
        if (ok) {
            spinner.setColorFilter(ThemeColors.colorSuccess)
            titleView.text = "检测完成 · 网络极佳"
            subtitleView.text = message
            ToastHelper.showSuccess(context, "网络检测完成，链路畅通！")
        } else {
            spinner.setColorFilter(ThemeColors.colorDanger)
            titleView.text = "检测异常"
            subtitleView.text = message
            ToastHelper.showError(context, message)
        }
        retryRow.isEnabled = true
        retryRow.setValue("重新诊断")
        // Focus is requested in a posted message, so it runs after the current UI changes have
        // been handled.
        post { requestFocus() }
    }
}
