/*
 * Builds a two-card remote push panel: the left card shows an address for uploading files from a
 * computer browser, the right card shows a push code and a QR code for uploading from a phone, and
 * a status row below reports whether the device is online. The constructor builds every view once
 * and keeps references to the text and image views that later calls rewrite. Callers pass server
 * settings to applyPushInfo, which reads the card modes from DesktopConfigStore, renders a network
 * state through RemotePushNetworkUi.buildState and applyState, and then hands off to
 * refreshPushCode. refreshPushCode remembers the device ids, starts PushServer when a card needs
 * the local server, and builds the upload URL that QrCodeGenerator turns into the card 2 bitmap.
 * PushRequests derives the six-digit code that both methods share and queues send tasks on the
 * single-thread EXECUTOR in the companion.
 */
package com.sydavex.launcher.ui.tools.filemanager.push

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.background.CardFocusListener
import app.background.DpadKeyListener
import app.background.KeyNavListener
import app.cloudpush.PushCardFocusListener
import app.jank.PushServer
import app.launcher.DesktopConfigStore
import app.platform.AppHelpers
import app.platform.MediaCodecFilter
import app.platform.ViewApiHelper
import app.tasks.ImageTask
import app.wifi.connection.NetworkAddresses
import com.sydavex.launcher.ui.common.QrCodeGenerator
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.min

/**
 * 远程推送卡片 —— 左右两卡片（网页推送 / 手机推送）。
 */
class RemotePushCardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Posts UI updates to the main looper; refreshPushCode uses it to set the displayed code.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var ipAddressView: TextView? = null
    private var card1HintView: TextView? = null
    private var card1NoteView: TextView? = null
    private var card1TitleView: TextView? = null
    private var card2TitleView: TextView? = null
    private var card2HintView: TextView? = null
    var deviceCodeView: TextView? = null
    /**
     * Created as a field so that applyState and the QR callback can reach it even though it sits
     * inside card 2; while offline it is hidden and noNetworkView is shown instead.
     */
    private val qrImageView = android.widget.ImageView(context).apply {
        scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
    }
    /**
     * Lies over the QR area; applyState and the QR callback always set its visibility to the
     * opposite of qrImageView's.
     */
    private var noNetworkView: TextView? = null

    /** 方式1卡片容器 */
    private val card1Container: FrameLayout

    /** 状态灯 + 状态文字 */
    private val statusDot: View
    private val statusText: TextView

    /** 当前卡1模式 */
    var card1Mode: String = "server"
        /**
         * Readable by callers, but only applyPushInfo updates it from the stored preference. It is
         * declared before init, so createCard sees "server" during construction and the note
         * always starts with the any-network wording.
         */
        private set
    /** 卡1服务器地址 */
    private var card1ServerUrl: String = ""
    /** 当前卡2模式 */
    var card2Mode: String = "server"
        private set
    /** 是否允许远程推送 */
    private var enableRemotePush: Boolean = true

    /** 当前设备 ID（用于推送码计算） */
    private var currentDeviceId = ""
    /**
     * currentDeviceId and currentDeviceSn are set by refreshPushCode and serve as fallbacks when
     * applyPushInfo receives empty ids.
     */
    private var currentDeviceSn = ""
    /**
     * Invoked with (card1Mode, card2Mode) near the end of applyPushInfo, before the push code
     * refresh.
     */
    var onCardModeChanged: ((String, String) -> Unit)? = null
    /** 向上导航的回调 */
    var onNavigateUpListener: (() -> Unit)? = null

    init {
        Executors.newSingleThreadExecutor()
        // Clipping is turned off here and on each nested container, so content that extends past a
        // child's bounds is not cut off.
        clipChildren = false; clipToPadding = false
        removeAllViews()

        // 主垂直布局
        val mainContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            clipChildren = false; clipToPadding = false
        }
        addView(mainContainer, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ))

        // 两张卡片行
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            clipChildren = false; clipToPadding = false
        }
        mainContainer.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        // card1Container is a val with no initializer, so it must be assigned here; both cards use
        // a fixed 800 by 590 pixel box with a 64 pixel gap between them.
        card1Container = createCard(isCard1 = true)
        row.addView(card1Container, LinearLayout.LayoutParams(800, 590).apply { rightMargin = 64 })
        val card2 = createCard(isCard1 = false)
        row.addView(card2, LinearLayout.LayoutParams(800, 590))

        // 状态行
        val statusRow = FrameLayout(context).apply { clipChildren = false; clipToPadding = false }
        mainContainer.addView(statusRow, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = 32 })

        val statusCenter = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
        }
        statusDot = View(context).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.rgb(16, 185, 129)) }
        }
        // Sizes here and throughout are raw pixels, not dp, which matches the fixed card sizes
        // above.
        statusCenter.addView(statusDot, LinearLayout.LayoutParams(16, 16).apply { gravity = Gravity.CENTER_VERTICAL; rightMargin = 12 })
        statusText = TextView(context).apply {
            AppHelpers.setTextWithRgb(this, "电视已就绪，等待接收文件...", 160, 180, 205)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f); gravity = Gravity.CENTER; includeFontPadding = false
        }
        statusCenter.addView(statusText)
        statusRow.addView(statusCenter, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // 两张卡片的按键导航
        card1Container.setOnKeyListener(KeyNavListener(2, this, card2))
        // The key listeners are attached only after both cards exist, because each one takes the
        // opposite card as an argument.
        card2.setOnKeyListener(DpadKeyListener(this, 2, card1Container))
    }

    /**
     * Builds one card as a focusable frame that blocks descendant focus, so the whole card is a
     * single focus target. Inside it, a rounded inner column is pushed down 28 pixels, and a title
     * tag pinned to the top centre overlaps that gap. Card 1 gets the hint, the address pill and
     * the note; card 2 gets the code label, a white QR frame and its caption. The views that later
     * calls rewrite are stored in fields chosen by isCard1.
     */
    private fun createCard(isCard1: Boolean): FrameLayout {
        val card = FrameLayout(context).apply {
            isFocusable = true; isFocusableInTouchMode = true
            clipChildren = false; clipToPadding = false; descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        val inner = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            background = createCardBackground(false); setPadding(36, 48, 36, 28)
            clipChildren = false; clipToPadding = false
        }
        card.addView(inner, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply { topMargin = 28 })

        // 标题标签
        val tag = TextView(context).apply {
            MediaCodecFilter.styleText(this, if (isCard1) "方式1：网页推送" else "方式2：手机推送", Color.WHITE, 0, 36f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER; includeFontPadding = false; background = createTagBackground()
            setPadding(52, 14, 52, 14)
        }
        if (isCard1) card1TitleView = tag else card2TitleView = tag
        card.addView(tag, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.TOP))

        if (isCard1) {
            // 方式1内容
            val hint = TextView(context).apply {
                AppHelpers.setTextWithRgb(this, "电脑浏览器访问以下地址上传文件", 180, 198, 222)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f); gravity = Gravity.CENTER; includeFontPadding = false
            }
            card1HintView = hint
            inner.addView(hint, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = 16 })

            val hintArea = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
            // A height of 0 with weight 1 gives the address pill all the vertical space left
            // between the hint and the note, and centres it there.
            inner.addView(hintArea, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

            val ipPill = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = GradientDrawable().apply { setColor(Color.rgb(22, 32, 46)); cornerRadius = 28f; setStroke(0, 0) }
                setPadding(20, 0, 16, 0)
            }
            ipAddressView = TextView(context).apply {
                // Placeholder text that stays until applyState sets the real address.
                MediaCodecFilter.styleText(this, "192.168.1.100:9999", Color.WHITE, 0, 38f)
                typeface = Typeface.DEFAULT_BOLD; isSingleLine = true; maxLines = 1
                setPadding(10, 0, 10, 0); ellipsize = android.text.TextUtils.TruncateAt.END
                gravity = Gravity.CENTER; includeFontPadding = false
            }
            // Zero width with weight 1 gives the address all the width left after the 56 pixel
            // icon; long addresses are ellipsized at the end.
            ipPill.addView(ipAddressView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            ipPill.addView(PushIconView(context), LinearLayout.LayoutParams(56, 56))
            hintArea.addView(ipPill, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 116).apply { leftMargin = 10; rightMargin = 10 })

            val note = TextView(context).apply {
                AppHelpers.setTextWithRgb(
                    this,
                    if (card1Mode == "server") {
                        "任意网络均可使用"
                    } else {
                        "电脑与电视须连接在同一局域网 Wi-Fi"
                    },
                    150, 170, 195
                )
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f); gravity = Gravity.CENTER; includeFontPadding = false
            }
            card1NoteView = note
            inner.addView(note, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 10 })

            card.onFocusChangeListener = CardFocusListener(inner, this, tag, hint, 1)
        } else {
            // 方式2内容
            val codeLabel = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
            val codeTitle = TextView(context).apply {
                AppHelpers.setTextWithRgb(this, "电视推送码: ", 180, 198, 222)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f); gravity = Gravity.CENTER_VERTICAL; includeFontPadding = false
            }
            codeLabel.addView(codeTitle)
            deviceCodeView = TextView(context).apply {
                // Dashes stay until refreshPushCode posts the formatted code.
                MediaCodecFilter.styleText(this, "— —", Color.WHITE, 0, 36f)
                typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER_VERTICAL; includeFontPadding = false
                // Letter spacing is only applied from Lollipop on, so older releases keep the
                // default spacing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ViewApiHelper.setTightLetterSpacing(this)
            }
            codeLabel.addView(deviceCodeView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = 10 })
            inner.addView(codeLabel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = 16 })

            val qrBox = FrameLayout(context).apply { clipChildren = false; clipToPadding = false }
            inner.addView(qrBox, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            val qrWrapper = FrameLayout(context).apply { background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 20f }; setPadding(12, 12, 12, 12) }
            qrWrapper.addView(qrImageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            noNetworkView = TextView(context).apply {
                AppHelpers.setTextWithRgb(this, "暂无网络", 100, 116, 139)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; visibility = View.GONE
            }
            qrWrapper.addView(noNetworkView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            // A fixed 310 pixel square centred in the weighted box; after 12 pixel padding on each
            // side the image gets 286 pixels, so FIT_CENTER scales the 480 pixel bitmap down.
            qrBox.addView(qrWrapper, FrameLayout.LayoutParams(310, 310).also { it.gravity = Gravity.CENTER })

            val qrText = TextView(context).apply {
                AppHelpers.setTextWithRgb(this, "用微信扫一扫二维码上传文件到电视", 150, 170, 195)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f); gravity = Gravity.CENTER; includeFontPadding = false
            }
            card2HintView = qrText
            inner.addView(qrText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 10 })

            card.onFocusChangeListener = PushCardFocusListener(inner, this, tag, codeTitle, qrText)
        }

        return card
    }

    /**
     * Pushes one computed network state onto the views. The address turns grey when offline and
     * white otherwise, the dot turns red or green, and when offline the QR image is cleared and
     * replaced by the no-network label. This method never sets a QR bitmap itself; only the
     * QrCodeGenerator callback in refreshPushCode does.
     */
    private fun applyState(state: RemotePushNetworkUi) {
        ipAddressView?.let { tv ->
            tv.text = state.addressText
            tv.setTextColor(if (state.offline) Color.rgb(148, 163, 184) else Color.WHITE)
            if (state.addressText.isNotBlank()) {
                val fit = FitTextSizeAction(tv, state.addressText)
                fit()
                // Fitting needs a measured width, which is 0 before the first layout, so in that
                // case the fit runs again once layout has happened via post.
                if (tv.width <= 0) tv.post { fit() }
            }
        }
        card1NoteView?.text = state.hintText
        statusText.text = state.statusText
        statusDot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (state.offline) Color.rgb(239, 68, 68) else Color.rgb(16, 185, 129))
        }
        qrImageView.run {
            if (state.offline) {
                setImageBitmap(null); visibility = View.GONE; noNetworkView?.visibility = View.VISIBLE
            } else {
                visibility = View.VISIBLE; noNetworkView?.visibility = View.GONE
            }
        }
    }

    /**
     * Applies server-provided card texts and then recomputes the UI. The order matters:
     * card1ServerUrl and enableRemotePush are stored here before refreshPushCode reads them, and
     * both card modes are reloaded from DesktopConfigStore so the saved preference drives the
     * display.
     */
    fun applyPushInfo(info: JSONObject, deviceId: String, deviceSn: String) {
        info.optString("card1Title").takeIf { it.isNotBlank() }?.let { card1TitleView?.text = it }
        val sub1 = info.optString("card1Subtitle")
        if (sub1.isNotBlank()) {
            card1HintView?.let { hintView ->
                var hint = sub1.replace("请停留此界面等待推送", "").replace("请停留在此界面等待推送", "").trim()
                // After the stay-on-this-screen sentences are removed, an empty remainder, or
                // wording about browser access plus uploading, collapses to the default hint.
                // Otherwise the phrase about uploading apps is reworded. Example: a subtitle that
                // only asks the user to stay on the screen becomes blank and shows the default
                // hint.
                if (hint.isBlank() || (hint.contains("电脑浏览器访问") && (hint.contains("上传应用") || hint.contains("上传文件")))) {
                    hint = "电脑浏览器访问以下地址上传文件"
                } else if (hint.contains("即可上传应用")) {
                    hint = hint.replace("即可上传应用", "上传应用文件")
                }
                hintView.text = hint
            }
        }
        // Overwritten on every call, so a response without card1ServerUrl resets it to empty.
        card1ServerUrl = info.optString("card1ServerUrl", "")
        info.optString("card2Title").takeIf { it.isNotBlank() }?.let { card2TitleView?.text = it }
        // A non-blank subtitle only resets the caption to its fixed wording; the server's own text
        // is not shown.
        info.optString("card2Subtitle").takeIf { it.isNotBlank() }?.let { card2HintView?.text = "用微信扫一扫二维码上传文件到电视" }
        info.optString("card2ServerUrl", "")
        enableRemotePush = info.optBoolean("enableRemotePush", true)

        // 读取卡片模式偏好
        val configStore = DesktopConfigStore(context)
        card1Mode = RemotePushManager.getCard1Mode(configStore, context)
        card2Mode = RemotePushManager.getCard2Mode(configStore, context)

        // Empty arguments fall back to the ids remembered by the last refreshPushCode; if both are
        // still blank, the code is empty.
        val did = if (deviceId.isEmpty()) currentDeviceId else deviceId
        val dsn = if (deviceSn.isEmpty()) currentDeviceSn else deviceSn
        val code = if (did.isNotBlank() || dsn.isNotBlank()) PushRequests.generatePushCode(did, dsn) else ""
        val ip = NetworkAddresses.getIpAddress(context)
        // This first render uses the code from the fallback ids; refreshPushCode below renders
        // again with the same fallback ids.
        applyState(RemotePushNetworkUi.buildState(ip, card1Mode, card1ServerUrl, enableRemotePush, code, PushServer.port))

        onCardModeChanged?.invoke(card1Mode, card2Mode)
        refreshPushCode(did, dsn)
    }

    /**
     * Remembers the ids, derives the push code and re-renders the network state with the currently
     * stored modes. It starts PushServer unless card 1 is in server mode with a URL and card 2 is
     * also in server mode. It then posts the spaced code to the UI and, when the device is online
     * or card 2 is in server mode, builds the card 2 upload URL and loads its QR bitmap
     * asynchronously.
     */
    fun refreshPushCode(deviceId: String, deviceSn: String) {
        currentDeviceId = deviceId; currentDeviceSn = deviceSn
        val code = PushRequests.generatePushCode(deviceId, deviceSn)
        // Six-digit codes are split for readability, so 434567 becomes "434 567"; a code of any
        // other length is shown unchanged.
        val displayCode = code.trim().let { if (it.length == 6) "${it.substring(0, 3)} ${it.substring(3)}" else it }
        val ip = NetworkAddresses.getIpAddress(context)
        val config = DesktopConfigStore(context)
        val cMode1 = RemotePushManager.getCard1Mode(config, context)
        val cMode2 = RemotePushManager.getCard2Mode(config, context)
        // Snapshots the values that applyPushInfo last stored.
        val cUrl1 = card1ServerUrl
        val eRemote = enableRemotePush
        val state = RemotePushNetworkUi.buildState(ip, cMode1, cUrl1, eRemote, code, PushServer.port)
        applyState(state)

        // 按需启动 PushServer（两卡均使用云端时不需要本地服务）
        if (cMode1 != "server" || cUrl1.isBlank() || cMode2 != "server") PushServer.start(context)

        // Posted so that the text change runs on the main looper.
        mainHandler.post { deviceCodeView?.text = displayCode }
        // The QR is still built while offline when card 2 is in server mode; offline with a local
        // mode keeps the no-network label that applyState showed.
        if (!state.offline || cMode2 == "server") {
            // 卡2显示二维码
            val cMode2b = RemotePushManager.getCard2Mode(config, context)
            val ipForUrl = NetworkAddresses.getIpAddress(context).trim()
                .takeIf { it.isNotEmpty() && it != "—" && it != "0.0.0.0" && it != "127.0.0.1" && !it.startsWith("127.") } ?: "127.0.0.1"
            // Makes sure the local server is running before its URL is read for a card 2 that is
            // not in server mode.
            if (cMode2b != "server") PushServer.start(context)
            val serverBase = PushServer.getServerUrl(context)
            val card2ServerUrl = RemotePushManager.parseConfig(config)?.optString("card2ServerUrl", "") ?: ""
            // A stored card2ServerUrl takes precedence over the built-in default page.
            val pageUrl = if (card2ServerUrl.isEmpty()) "https://push.example/push/index" else card2ServerUrl
            // The install channel is read from private preferences and trimmed; a missing or blank
            // value becomes "default".
            val channel = context.getSharedPreferences("xile_install_attribution", Context.MODE_PRIVATE)
                .getString("install_channel", null)?.trim()?.takeIf { it.isNotEmpty() } ?: "default"
            val uploadUrl = RemotePushManager.buildUploadUrl(cMode2b, null, deviceId, deviceSn, code, serverBase, pageUrl, ipForUrl, channel)
            // The bitmap is requested at 480 pixels; the callback shows the image and hides the
            // no-network label, overriding applyState's offline layout.
            QrCodeGenerator.loadBitmap(uploadUrl, 480, 1) { qrBmp ->
                qrImageView.setImageBitmap(qrBmp); qrImageView.visibility = View.VISIBLE; noNetworkView?.visibility = View.GONE
            }
        }
    }

    /**
     * Draws the icon in the address pill: a filled white disc, then, in the dark stroke colour, a
     * ring centred at 44 percent of each side with a radius of 20 percent of the width, plus a
     * handle line. The handle starts where the 45-degree radius meets the ring (0.7071 is cos 45°)
     * and ends at 76 percent. For a 56 pixel view, the ring centre is at 24.64, the radius is 11.2
     * and the handle runs from about 32.56 to 42.56.
     */
    class PushIconView(ctx: Context) : View(ctx) {
        private val fp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
        private val sp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(22, 32, 46); style = Paint.Style.STROKE; strokeWidth = 3.8f
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas); val w = width.toFloat(); val h = height.toFloat()
            // Returns before drawing if the view has not been laid out; the disc radius uses the
            // smaller half-side so it fits inside a non-square view.
            if (w <= 0 || h <= 0) return; val cx = w / 2f; val cy = h / 2f
            canvas.drawCircle(cx, cy, min(cx, cy), fp)
            val scx = w * 0.44f; val scy = h * 0.44f; val sr = w * 0.20f
            canvas.drawCircle(scx, scy, sr, sp)
            val off = sr * 0.7071f
            canvas.drawLine(scx + off, scy + off, w * 0.76f, h * 0.76f, sp)
        }
    }

    object PushRequests {
        /**
         * Queues a PushRequestTask on the shared single-thread EXECUTOR, so sends run one at a
         * time off the caller's thread.
         */
        fun sendPush(context: Context?, deviceId: String, deviceSn: String, pushCode: String, client: OkHttpClient?) {
            EXECUTOR.execute(ImageTask(context, deviceId, deviceSn, pushCode, client, 1))
        }

        /**
         * Derives a stable six-digit code, seeded by the device id first, then the serial, then a
         * fixed fallback. Taking abs of the hash as a Long avoids the overflow that Int.MIN_VALUE
         * would cause; the modulo yields 0 to 899999, and adding 100000 gives 100000 to 999999.
         * Example: a hash of -1234567 gives 1234567 % 900000 = 334567, plus 100000 = 434567.
         */
        fun generatePushCode(deviceId: String, deviceSn: String): String {
            val seed = if (deviceId.isNotEmpty()) deviceId else deviceSn
            val code = abs((if (seed.isNotEmpty()) seed else "123456").hashCode().toLong()) % 900000L + 100000L
            // The US locale keeps the digits ASCII whatever the device language is.
            return String.format(java.util.Locale.US, "%06d", code)
        }
    }

    companion object {
        /**
         * Shared by all instances; because it has a single thread, queued push requests run in
         * submission order.
         */
        val EXECUTOR = Executors.newSingleThreadExecutor()
        val clientRef = java.util.concurrent.atomic.AtomicReference<OkHttpClient?>(null)

        fun generatePushCode(deviceId: String, deviceSn: String): String = PushRequests.generatePushCode(deviceId, deviceSn)

        fun sendPush(context: Context?, deviceId: String, deviceSn: String, pushCode: String, client: OkHttpClient?) =
            PushRequests.sendPush(context, deviceId, deviceSn, pushCode, client)

        /**
         * createCard only uses the inactive look: a faint white fill with no stroke. The active
         * look adds a brighter fill and a 3 pixel white border.
         */
        internal fun createCardBackground(active: Boolean): GradientDrawable {
            return GradientDrawable().apply {
                cornerRadius = 32f
                if (active) { setColor(Color.argb(46, 255, 255, 255)); setStroke(3, Color.WHITE) }
                else { setColor(Color.argb(20, 255, 255, 255)); setStroke(0, 0) }
            }
        }

        /**
         * Solid dark rounded pill behind each card's title tag.
         */
        internal fun createTagBackground(): GradientDrawable {
            return GradientDrawable().apply {
                cornerRadius = 30f; setColor(Color.rgb(24, 36, 52)); setStroke(0, 0)
            }
        }
    }
}
