/*
 * Shows a TV-style dialog that lets the user choose how to open one file: a built-in viewer or
 * player (offered only when onSelected is given), or another installed app. onCreate builds the
 * options from the MIME type and file extension, lays them out as focusable cards, and adds a
 * toggle that can save the choice as the default video or audio player in DesktopConfigStore. A
 * card click goes to onOptionClicked, which either runs onSelected or calls openWithChooser.
 * openWithChooser shows the launcher's own app picker and falls back to the system chooser with a
 * FileProvider URI. All layout sizes are pixels in a fixed 1920×1080 root frame.
 */
package app.filebrowser

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.FileProvider

import app.launcher.DesktopConfigStore
import app.ui.misc.DialogStyles
import app.ui.misc.ScreensaverDialog
import app.ui.misc.setElevationCompat

import com.sydavex.launcher.R
import com.sydavex.launcher.app.LauncherApplication
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.common.LucideIconView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog
import com.sydavex.launcher.ui.tools.ClearFilesAction

import java.io.File

/**
 * Each kind flag is computed once when the dialog is built and read by both the layout code and
 * the click handlers, so changing the file means building a new dialog.
 */
@Suppress("DEPRECATION")
class OpenFileDialog(
    context: Context,
    private val file: File,
    private val mimeType: String,
    private val preferences: DesktopConfigStore,
    private val onSelected: (() -> Unit)?,
    val onDismissed: ClearFilesAction?,
) : ScreensaverDialog(context) {
    /**
     * Lowercased once so the extension checks ignore case; for example, "Report.DOCX" becomes
     * "report.docx" and sets isOffice.
     */
    private val lowerName = file.name.lowercase()
    private val isVideo = mimeType.startsWith("video/")
    private val isAudio = mimeType.startsWith("audio/")
    /**
     * PDF is matched by MIME type or by extension, so a ".pdf" file whose MIME type is generic
     * still counts.
     */
    private val isPdf = mimeType == "application/pdf" || lowerName.endsWith(".pdf")
    /**
     * Office files are matched by extension only, and this flag only picks the dialog title and
     * the warning text.
     */
    private val isOffice =
        lowerName.endsWith(".doc") || lowerName.endsWith(".docx") ||
            lowerName.endsWith(".xls") || lowerName.endsWith(".xlsx") ||
            lowerName.endsWith(".ppt") || lowerName.endsWith(".pptx") ||
            lowerName.endsWith(".wps") || lowerName.endsWith(".et") ||
            lowerName.endsWith(".dps")

    /**
     * Shared between the check box handlers, which flip it, and the option handlers, which read it
     * when the user picks something. It is written to preferences only for video or audio files.
     */
    var defaultChecked = false
    /**
     * Assigned only in the branch of onCreate that builds the option cards. Card key handlers read
     * it only after that assignment.
     */
    lateinit var defaultCheckBox: FocusOutlineFrame
    /**
     * Kept so the check box frame's focus and click callbacks can update the drawn box without
     * looking it up.
     */
    private var checkBoxView: CheckBoxView? = null
    private var dismissNotified = false
    val defaultCheckIndicator: CheckBoxView get() = checkBoxView!!
    /**
     * Cards in display order. Index 0 gets the first focus and the focus when the user presses up
     * from the check box.
     */
    val optionFrames = ArrayList<FocusOutlineFrame>()

    /**
     * One card in the option row. Clicks are routed by isBuiltin; title and subtitle are card
     * text, and a null icon falls back to a fixed resource.
     */
    data class OptionItem(
        val id: String,
        val title: String,
        val subtitle: String,
        val iconDrawable: Drawable?,
        val isBuiltin: Boolean,
    )

    /**
     * Builds a focusable pill button with a centered bold label, used in the no-options layout.
     * The label fills the frame, so the frame takes all clicks.
     */
    private fun createButton(text: String, action: () -> Unit): FocusOutlineFrame {
        val button =
            FocusOutlineFrame(context).apply {
                isFocusable = true
                isFocusableInTouchMode = true
                cornerRadiusPx = 20f
                animateScale = 1.06f
                focusBorderColor = Color.WHITE
                focusBorderWidth = 4f
                normalBgColor = Color.argb(20, 255, 255, 255)
                normalBorderColor = Color.TRANSPARENT
                normalBorderWidth = 0f
                focusBgColor = Color.rgb(24, 117, 240)
                focusBgEndColor = Color.parseColor("#38B6FF")
                clipChildren = false
                clipToPadding = false
            }

        val label =
            TextView(context).apply {
                this.text = text
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 32f)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                includeFontPadding = false
            }
        button.addView(label, FrameLayout.LayoutParams(-1, -1))

        button.setOnClickListener { action() }
        // Center and Enter run the action on ACTION_DOWN only, but both down and up are consumed.
        // This keeps the key from also producing a normal click and running the action twice.
        button.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    action()
                }
                return@setOnKeyListener true
            }
            false
        }
        return button
    }

    /**
     * The dialog is dismissed before acting, so the dismiss listener set in onCreate also runs
     * onDismissed for every choice.
     */
    fun onOptionClicked(option: OptionItem) {
        dismiss()
        if (option.isBuiltin) {
            // The built-in choice is saved as the literal "builtin" for video or audio. Other
            // types save nothing.
            if (defaultChecked) {
                if (isVideo) {
                    preferences.setDefaultVideoPlayer("builtin")
                    Toast.makeText(context, "已将【内置播放器】设为默认播放器", Toast.LENGTH_SHORT).show()
                } else if (isAudio) {
                    preferences.setDefaultAudioPlayer("builtin")
                    Toast.makeText(context, "已将【内置播放器】设为默认播放器", Toast.LENGTH_SHORT).show()
                }
            }
            // Opening the file with the built-in handler is left to the caller through onSelected.
            onSelected?.invoke()
        } else {
            openWithChooser()
        }
    }

    /**
     * Prefers the launcher's own app picker, backed by the application container's settings cache
     * and icon cache. Any missing link in that chain (wrong application class, null container,
     * cache or list) ends in the system chooser instead.
     */
    internal fun openWithChooser() {
        val launcherApp = context.applicationContext as? LauncherApplication
        val container = launcherApp?.container
        val settingsCache = container?.settingsCache
        val apps = settingsCache?.loadInstalledApps()

        val launchableApps =
            if (container != null && settingsCache != null && apps != null) {
                // Drops system apps and this app itself. For example, installed [system settings,
                // this launcher, a video player] leaves only the video player.
                apps.filter { !it.isSystem && it.packageName != context.packageName }
            } else emptyList()

        val iconCache = container?.iconCache

        // The picker is used only when at least one app is left and icons can be loaded; otherwise
        // control falls to the system chooser below.
        if (launchableApps.isNotEmpty() && iconCache != null) {
            ShortcutAppPickerDialog(
                context,
                launchableApps,
                iconCache,
                selectCallback = { app ->
                    if (defaultChecked) {
                        if (isVideo) {
                            preferences.setDefaultVideoPlayer(app.packageName)
                            Toast.makeText(context, "已将【${app.title}】设为默认播放器", Toast.LENGTH_SHORT).show()
                        } else if (isAudio) {
                            preferences.setDefaultAudioPlayer(app.packageName)
                            Toast.makeText(context, "已将【${app.title}】设为默认播放器", Toast.LENGTH_SHORT).show()
                        }
                    }
                    if (!FileOpener.openWithPackage(context, file, mimeType, app.packageName)) {
                        Toast.makeText(context, "未能唤起 ${app.title}", Toast.LENGTH_SHORT).show()
                    }
                },
                dismissCallback = {
                    if (!dismissNotified) onDismissed?.invoke()
                },
            ).show()
        } else {
            // The system chooser path records no default, whatever the toggle says.
            try {
                val uri =
                    if (Build.VERSION.SDK_INT >= 24) {
                        FileProvider.getUriForFile(context, context.packageName + ".fileProvider", file)
                    } else {
                        Uri.fromFile(file)
                    }
                val intent =
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, mimeType)
                        // Lets the receiving app read the content URI without holding storage
                        // permission.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                val chooser = Intent.createChooser(intent, "选择打开应用")
                // NEW_TASK allows startActivity to work even when the context is not an Activity.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)
            } catch (e: Exception) {
                Toast.makeText(context, "未能唤起系统选择器: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView below, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        window?.apply {
            // The window itself is transparent so only the rounded panel is visible over the 65%
            // dim.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes =
                attributes.apply {
                    dimAmount = 0.65f
                }
        }

        val optionList = arrayListOf<OptionItem>()

        // The built-in entry exists only when there is a callback to open it. Its label and icon
        // follow video, then audio, then PDF, and everything else gets the viewer entry.
        if (onSelected != null) {
            val (title, subtitle, iconRes) =
                when {
                    isVideo -> Triple("内置播放器", "桌面原生极速播放", R.drawable.ic_builtin_video_player)
                    isAudio -> Triple("内置播放器", "桌面原生轻量播放", R.drawable.ic_builtin_audio_player)
                    isPdf -> Triple("内置阅读器", "桌面原生全屏浏览", R.drawable.ic_builtin_pdf_reader)
                    else -> Triple("内置查看器", "桌面原生全屏查看", R.drawable.ic_builtin_image_viewer)
                }
            val iconDrawable = AppCompatResources.getDrawable(context, iconRes)
            optionList.add(OptionItem("builtin", title, subtitle, iconDrawable, isBuiltin = true))
        }

        // The "other app" entry is always added after the built-in one, so it is the second card
        // whenever both exist.
        val externalIcon = AppCompatResources.getDrawable(context, R.drawable.ic_open_external_app)
        optionList.add(
            OptionItem("other_app", "其他应用", "选择已安装应用打开", externalIcon, isBuiltin = false),
        )

        // Full-screen backdrop: a tap outside the panel dismisses the dialog.
        val root =
            FrameLayout(context).apply {
                isClickable = true
                clipChildren = false
                clipToPadding = false
                setOnClickListener { dismiss() }
            }

        val container =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                clipChildren = false
                clipToPadding = false
                background = DialogStyles.createPanelBackground()
                setElevationCompat(24f)
                setPadding(64, 48, 64, 44)
                // Being clickable lets the panel absorb taps, so they don't reach the backdrop's
                // dismiss listener.
                isClickable = true
            }

        val titleView =
            TextView(context).apply {
                val titleText =
                    when {
                        isVideo -> "选择播放方式"
                        isAudio -> "选择音乐播放方式"
                        isOffice -> "打开 Office 文档"
                        else -> "选择打开方式"
                    }
                text = titleText
                setTextColor(DialogStyles.textColor)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                includeFontPadding = false
            }
        container.addView(titleView, LinearLayout.LayoutParams(-2, -2))

        // The size text comes from MediaUtils.formatFileSize and shares one line with the file
        // name.
        val sizeStr = MediaUtils.formatFileSize(file.length())
        val subtitleView =
            TextView(context).apply {
                text = "${file.name}    $sizeStr"
                setTextColor(DialogStyles.secondaryTextColor)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
                gravity = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
            }
        container.addView(subtitleView, LinearLayout.LayoutParams(-2, -2).apply {
            topMargin = 16
            bottomMargin = 36
        })

        // This layout shows a warning and two buttons instead of cards. The first button goes
        // straight to openWithChooser, and the second only closes the dialog.
        if (optionList.isEmpty()) {
            val warningText =
                if (isOffice) {
                    "电视端未检测到匹配的 Office 办公软件。\n建议在应用市场中安装【WPS Office (TV版)】。"
                } else {
                    "电视系统未检测到匹配的处理应用。\n建议安装对应的播放器或阅读软件，或直接手动选择已有应用打开。"
                }
            val warningView =
                TextView(context).apply {
                    text = warningText
                    setTextColor(DialogStyles.secondaryTextColor)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 32f)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    setLineSpacing(12f, 1f)
                }
            container.addView(warningView, LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = 20
                bottomMargin = 36
            })

            val buttonBar =
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    clipChildren = false
                    clipToPadding = false
                }

            val chooseAppBtn =
                createButton("从已安装应用中选择") {
                    dismiss()
                    openWithChooser()
                }
            buttonBar.addView(chooseAppBtn, LinearLayout.LayoutParams(380, 80).apply { marginEnd = 24 })

            val okBtn =
                createButton("我知道了") {
                    dismiss()
                }
            buttonBar.addView(okBtn, LinearLayout.LayoutParams(260, 80))

            container.addView(buttonBar, LinearLayout.LayoutParams(-2, -2))

            // Posted so focus is requested after the views are attached and laid out.
            container.post {
                chooseAppBtn.requestFocus()
            }
        } else {
            // Cards sit in a horizontal scroller so a longer list stays reachable with the D-pad
            // inside the fixed panel width.
            val scrollView =
                HorizontalScrollView(context).apply {
                    isFillViewport = true
                    isHorizontalScrollBarEnabled = false
                    overScrollMode = View.OVER_SCROLL_NEVER
                    clipChildren = false
                    clipToPadding = false
                }

            val optionsRow =
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    clipChildren = false
                    clipToPadding = false
                }

            optionList.forEachIndexed { index, option ->
                val cardFrame =
                    FocusOutlineFrame(context).apply {
                        isFocusable = true
                        isFocusableInTouchMode = true
                        cornerRadiusPx = 18f
                        animateScale = 1.06f
                        focusBorderColor = Color.WHITE
                        focusBorderWidth = 3.5f
                        normalBgColor = Color.argb(18, 255, 255, 255)
                        normalBorderColor = Color.TRANSPARENT
                        normalBorderWidth = 0f
                        focusBgColor = Color.rgb(24, 117, 240)
                        focusBgEndColor = Color.parseColor("#38B6FF")
                        clipChildren = false
                        clipToPadding = false
                    }

                val cardContent =
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        setPadding(16, 16, 16, 16)
                    }

                val iconView =
                    LucideIconView(context).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        // Falls back to a fixed drawable resource when the option has no icon.
                        option.iconDrawable?.let { setImageDrawable(it) } ?: setImageResource(2131230948)
                    }
                cardContent.addView(iconView, LinearLayout.LayoutParams(70, 70))

                val cardTitle =
                    TextView(context).apply {
                        text = option.title
                        setTextColor(Color.WHITE)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
                        typeface = Typeface.DEFAULT_BOLD
                        gravity = Gravity.CENTER
                        isSingleLine = true
                        ellipsize = TextUtils.TruncateAt.END
                        includeFontPadding = false
                    }
                cardContent.addView(cardTitle, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 12 })

                val cardSubtitle =
                    TextView(context).apply {
                        text = option.subtitle
                        setTextColor(Color.rgb(156, 168, 185))
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f)
                        gravity = Gravity.CENTER
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        includeFontPadding = false
                    }
                cardContent.addView(cardSubtitle, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 4 })

                cardFrame.addView(cardContent, FrameLayout.LayoutParams(-1, -1))

                // The card's focus callback is SelectionStyleUpdater over the card's title,
                // subtitle and icon views.
                cardFrame.onFocusVisual =
                    SelectionStyleUpdater(cardTitle, cardSubtitle, iconView)

                cardFrame.setOnClickListener { onOptionClicked(option) }
                // A long press closes the dialog, which calls onDismissed, without opening anything.
                cardFrame.setOnLongClickListener { dismiss(); true }
                cardFrame.setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN) {
                        if (defaultCheckBox.visibility == View.VISIBLE) {
                            defaultCheckBox.requestFocus()
                            return@setOnKeyListener true
                        }
                    }
                    // The Y button is a shortcut that skips the cards and goes straight to the app
                    // picker or system chooser.
                    if (keyCode == KeyEvent.KEYCODE_BUTTON_Y && event.action == KeyEvent.ACTION_DOWN) {
                        dismiss()
                        openWithChooser()
                        return@setOnKeyListener true
                    }
                    // As in createButton, the choice runs on key down and the key up is swallowed,
                    // so the option isn't chosen twice.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            onOptionClicked(option)
                            return@setOnKeyListener true
                        } else {
                            return@setOnKeyListener true
                        }
                    }
                    false
                }
                optionFrames.add(cardFrame)

                // Fixed 272×208 cards with a 22 px gap. Two cards take 272+22+272 = 566 px, which
                // fits inside the 720 px panel after its 64 px side paddings (566+128 = 694).
                val params =
                    LinearLayout.LayoutParams(272, 208).apply {
                        if (index > 0) leftMargin = 22
                    }
                optionsRow.addView(cardFrame, params)
            }

            scrollView.addView(optionsRow, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            container.addView(scrollView, LinearLayout.LayoutParams(-2, -2))

            // The toggle is one focusable frame holding the drawn box and its label. The frame
            // owns focus, click and keys, and CheckBoxView only paints state.
            defaultCheckBox =
                FocusOutlineFrame(context).apply {
                    isFocusable = true
                    isFocusableInTouchMode = true
                    cornerRadiusPx = 16f
                    animateScale = 1.04f
                    visibility = if (isVideo || isAudio) View.VISIBLE else View.GONE
                    focusBorderColor = Color.WHITE
                    focusBorderWidth = 3.0f
                    normalBgColor = Color.TRANSPARENT
                    normalBorderColor = Color.TRANSPARENT
                    normalBorderWidth = 0f
                    focusBgColor = Color.rgb(24, 117, 240)
                    focusBgEndColor = Color.parseColor("#38B6FF")
                    clipChildren = false
                    clipToPadding = false
                }

            val checkBoxLayout =
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(24, 10, 24, 10)
                    clipChildren = false
                    clipToPadding = false
                }

            val checkBox =
                CheckBoxView(context).apply {
                    // Starts from the current flag, so the box and defaultChecked agree from the
                    // first draw.
                    checked = defaultChecked
                    highlighted = false
                    checkBoxView = this
                }
            checkBoxLayout.addView(checkBox, LinearLayout.LayoutParams(34, 34))

            val checkLabel =
                TextView(context).apply {
                    text = if (isVideo || isAudio) "设为默认播放器（下次直接播放）" else "设为默认打开方式"
                    setTextColor(Color.rgb(220, 230, 245))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
                    includeFontPadding = false
                }
            checkBoxLayout.addView(checkLabel, LinearLayout.LayoutParams(-2, -2).apply { marginStart = 16 })

            defaultCheckBox.addView(checkBoxLayout, FrameLayout.LayoutParams(-2, -2))

            // On focus the label turns white and the box gets its highlighted colors.
            defaultCheckBox.onFocusVisual = { focused ->
                val labelColor = if (focused) Color.WHITE else Color.rgb(220, 230, 245)
                checkLabel.setTextColor(labelColor)
                checkBoxView?.highlighted = focused
            }

            defaultCheckBox.setOnClickListener {
                defaultChecked = !defaultChecked
                checkBoxView?.checked = defaultChecked
            }

            defaultCheckBox.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    // Up returns to the first card rather than the nearest one.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (optionFrames.isNotEmpty()) {
                            optionFrames[0].requestFocus()
                            true
                        } else {
                            false
                        }
                    }
                    KeyEvent.KEYCODE_BUTTON_Y -> {
                        dismiss()
                        openWithChooser()
                        true
                    }
                    // Center and Enter toggle the same way a click does, and the flag and the
                    // drawn box are updated together.
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        defaultChecked = !defaultChecked
                        checkBoxView?.checked = defaultChecked
                        true
                    }
                    else -> false
                }
            }

            container.addView(
                defaultCheckBox,
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = 32 },
            )
        }

        // Panel width by option count: 800 for the warning layout, 720 for one or two cards, 1060
        // for more.
        val width =
            when {
                optionList.isEmpty() -> 800
                optionList.size <= 2 -> 720
                else -> 1060
            }
        val frame =
            FrameLayout.LayoutParams(width, -2, Gravity.CENTER)
        root.addView(container, frame)

        val wrapper = TvScreenScaler(context)
        // The root is laid out at a fixed 1920×1080, so every pixel size above is measured in that
        // frame.
        wrapper.addView(root, FrameLayout.LayoutParams(1920, 1080))
        setContentView(wrapper)

        // Every way of closing (back key, backdrop tap, option choice, buttons) goes through
        // dismiss, so onDismissed runs on each close.
        setOnDismissListener { dismissNotified = true; onDismissed?.invoke() }

        // Posted so the first card gets focus once the layout exists. With no cards, default focus
        // is left alone.
        container.post {
            if (optionFrames.isNotEmpty()) {
                optionFrames[0].requestFocus()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart, after the content is in place, so the window fills the screen and the
        // backdrop covers the whole area for tap-to-dismiss.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** Rounded check box drawn by hand; redraws whenever its state changes. */
    class CheckBoxView(context: Context) : View(context) {
        /**
         * The setter redraws only on a real change, so repeated focus callbacks with the same
         * value cost nothing.
         */
        var highlighted = false
            set(value) {
                if (field != value) {
                    field = value
                    invalidate()
                }
            }

        /**
         * Same rule as highlighted: assigning an unchanged value does not redraw.
         */
        var checked = false
            set(value) {
                if (field != value) {
                    field = value
                    invalidate()
                }
            }
        /**
         * Reused on every draw so onDraw allocates nothing.
         */
        private val bounds = RectF()
        private val checkPath = Path()

        private val fillPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
            }
        private val borderPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 2.5f
            }

        private val checkPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 3.5f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }

        /**
         * Three looks: checked and focused is a white box with a blue tick, checked is a blue box
         * with a white tick, and unchecked is only an outline, white when focused or translucent
         * white otherwise. The 2 px inset keeps the 2.5 px outline from being clipped at the
         * view's edge.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val w = width.toFloat()
            val h = height.toFloat()
            bounds.set(2f, 2f, w - 2f, h - 2f)

            if (checked) {
                if (highlighted) {
                    fillPaint.color = Color.WHITE
                    canvas.drawRoundRect(bounds, 8f, 8f, fillPaint)

                    checkPaint.color = Color.rgb(24, 117, 240)
                    drawCheckMark(canvas, w, h)
                } else {
                    fillPaint.color = Color.rgb(28, 118, 246)
                    canvas.drawRoundRect(bounds, 8f, 8f, fillPaint)

                    checkPaint.color = Color.WHITE
                    drawCheckMark(canvas, w, h)
                }
            } else {
                borderPaint.color = if (highlighted) Color.WHITE else Color.argb(160, 255, 255, 255)
                canvas.drawRoundRect(bounds, 8f, 8f, borderPaint)
            }
        }

        /**
         * The tick is placed by fractions of the view size, so it scales with the box. For the
         * 34×34 box it runs from (8.84, 17.68) down to (14.96, 24.48), then up to (25.84, 10.88).
         */
        private fun drawCheckMark(
            canvas: Canvas,
            w: Float,
            h: Float,
        ) {
            checkPath.reset()
            checkPath.moveTo(w * 0.26f, h * 0.52f)
            checkPath.lineTo(w * 0.44f, h * 0.72f)
            checkPath.lineTo(w * 0.76f, h * 0.32f)
            canvas.drawPath(checkPath, checkPaint)
        }
    }
}
