/*
 * Builds a full-screen TV dialog with a six-character text field and Cancel/Confirm buttons, laid
 * out at a fixed 1920x1080 design size inside a TvScreenScaler. onCreate builds the view tree.
 * onStart registers a global-layout listener and posts showKeyboard, and onStop removes the
 * listener and hides the keyboard. On each layout pass, adjustCardPosition maps the window's
 * visible frame into design pixels and changes the card's top margin so the card stays above the
 * soft keyboard. The keyboardShown flag, shared by showKeyboard, hideKeyboard and
 * adjustCardPosition, decides whether repositioning continues, and results leave only through
 * onConfirm or onCancel. Confirm goes through NameDialogConfirmListener, which refuses an empty
 * name and keeps the dialog open.
 */
package app.dialog

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.platform.MediaCodecFilter
import app.ui.misc.DialogStyles
import app.ui.misc.ScreensaverDialog
import app.ui.misc.ThemeColors
import app.ui.misc.setElevationCompat
import com.sydavex.launcher.R
import com.sydavex.launcher.ui.TvScreenScaler
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 通用文本输入对话框，支持设置标题和初始文本。
 */
class TextInputDialog(
    context: Context,
    private val title: String,
    private val initialText: String,
    val onConfirm: (String) -> Unit,
    val onCancel: () -> Unit
) : ScreensaverDialog(context, 2131820933) {
    var started = false

    private lateinit var card: LinearLayout
    lateinit var editText: HintEditText
    private lateinit var btnCancel: TextView
    lateinit var btnConfirm: TextView
    /**
     * Set true by showKeyboard and onStart and false by hideKeyboard; while it is true,
     * adjustCardPosition keeps repositioning even when the visible frame shows no keyboard.
     */
    var keyboardShown = false

    /**
     * Fires on every layout pass of the decor view while registered between onStart and onStop, so
     * a keyboard opening or closing moves the card.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        adjustCardPosition()
    }

    /**
     * Moves the card vertically to fit the part of the window that the soft keyboard leaves
     * visible; forceVisible makes it run even when no keyboard is detected yet, as showKeyboard
     * needs.
     */
    fun adjustCardPosition(forceVisible: Boolean = false) {
        // Layout callbacks can arrive before onCreate has built the card, so the method returns
        // early then.
        if (!::card.isInitialized) return
        val window = window ?: return
        val decor = window.decorView ?: return
        val visibleRect = Rect()
        decor.getWindowVisibleDisplayFrame(visibleRect)

        // Sizes come from the TvScreenScaler two levels up (card, then overlay, then scaler) and
        // fall back to the decor; a zero size before the first layout is clamped to 1 so the later
        // divisions stay valid.
        var designWidth = (card.parent?.parent as? TvScreenScaler)?.width ?: decor.width
        if (designWidth < 1) {
            designWidth = 1
        }
        var designHeight = (card.parent?.parent as? TvScreenScaler)?.height ?: decor.height
        if (designHeight < 1) {
            designHeight = 1
        }
        var realHeight = designHeight

        // The display's real size is read with its shorter side taken as the height and is never
        // allowed below designHeight; if anything throws, realHeight stays equal to designHeight.
        runCatching {
            val display = (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
            val realSize = Point(designWidth, designHeight)
            if (display != null) display.getRealSize(realSize)
            realHeight = realSize.y.coerceAtMost(realSize.x)
            if (realHeight < designHeight) realHeight = designHeight
        }

        var top = visibleRect.top.coerceAtLeast(0)
        // Visible-frame values are in real pixels, so they are rescaled when the two heights
        // differ by more than 8; for example, with realHeight 2160 and designHeight 1080, a top of
        // 100 becomes 50.
        if (realHeight > 0 && designHeight > 0 && abs(realHeight - designHeight) > 8) {
            top = (top.toFloat() / realHeight * designHeight).roundToInt()
        }
        var bottom = visibleRect.bottom.coerceAtLeast(0)
        // The bottom edge is rescaled the same way and then kept within 1..designHeight.
        bottom = if (realHeight > 0 && designHeight > 0 && abs(realHeight - designHeight) > 8) {
            (bottom.toFloat() / realHeight * designHeight).roundToInt()
        } else {
            bottom
        }.coerceIn(1, designHeight)

        // True when the visible bottom sits more than an eighth of the height above the screen
        // bottom, meaning a keyboard covers it: designHeight 1080 gives a threshold of 135, so a
        // bottom of 700 (a gap of 380) counts.
        val keyboardHidden = (designHeight - bottom).coerceAtLeast(0) > designHeight / 8
        // With no keyboard, no forced call and keyboardShown false, the current margin is left
        // unchanged.
        if (!keyboardHidden && !forceVisible && !keyboardShown) return

        // Past the early return, at least one of the three flags is always true, so this reduces
        // to the API 21 check; below API 21 the card is placed as if the full design height were
        // available from the top.
        val useModernApi = Build.VERSION.SDK_INT >= 21 && (forceVisible || keyboardShown || keyboardHidden)
        val availableTop = if (useModernApi) {
            TvScreenScaler.ScaleMath.toDesignY(top, designWidth, designHeight).coerceAtLeast(0f)
        } else {
            0f
        }
        val panelHeight = if (useModernApi) bottom else designHeight
        val keyboardHeight = if (useModernApi) keyboardHidden else false
        // The scale and the margin come from computeVerticalScale and computeTopMargin, the same
        // pair onCreate uses for the initial margin.
        val scale = computeVerticalScale(designWidth, designHeight, panelHeight, keyboardHeight, forceVisible || keyboardShown || keyboardHidden)
        val layoutParams = card.layoutParams as? FrameLayout.LayoutParams ?: return
        val targetTop = computeTopMargin(availableTop, scale, forceVisible || keyboardShown || keyboardHidden)
        // Assigning layoutParams requests a new layout, which fires the listener again; writing
        // only on a change keeps this from repeating endlessly.
        if (layoutParams.topMargin != targetTop) {
            layoutParams.topMargin = targetTop
            card.layoutParams = layoutParams
        }
    }

    /**
     * The design height the card can use: down to the visible bottom while the keyboard is up,
     * else the whole design height.
     */
    fun computeVerticalScale(
        @Suppress("UNUSED_PARAMETER") designWidth: Int,
        designHeight: Int,
        visibleBottom: Int,
        keyboardUp: Boolean,
        @Suppress("UNUSED_PARAMETER") raised: Boolean,
    ): Float = if (keyboardUp) visibleBottom.toFloat() else designHeight.toFloat()

    /**
     * Top margin of the 380px card below [top] within [usableHeight]: centred, but held in the
     * upper part while [raised], so an opening keyboard does not cover it; never closer than 24px
     * to the top.
     */
    fun computeTopMargin(top: Float, usableHeight: Float, raised: Boolean): Int {
        val centred = top + (usableHeight - top - 380f) / 2f
        val target = if (raised) minOf(centred, top + (usableHeight - top) * 0.18f) else centred
        return target.coerceAtLeast(top + 24f).roundToInt()
    }

    /**
     * Draws its own hint instead of the platform hint, only while the field is empty and hintText
     * is non-empty, in the hint colour on the text baseline, 8px right of the left compound
     * padding.
     */
    class HintEditText(context: Context) : EditText(context) {
        var hintText: String = ""

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val text = text
            if (text != null && text.length > 0) return
            if (hintText.isEmpty()) return
            val paint = paint
            // The paint is shared with normal text drawing, so its colour is restored after the
            // hint is drawn.
            val originalColor = paint.color
            paint.color = currentHintTextColor
            // 绘制 hint 文本，位置与光标对齐（基线位置）
            val x = compoundPaddingLeft.toFloat() + 8f
            val y = baseline.toFloat()
            canvas.drawText(hintText, x, y, paint)
            paint.color = originalColor
        }
    }

    /**
     * Unfocused, the field is a white rounded box with a 2px grey stroke; focused, a white fill
     * inset 4px on every side sits over a primary-to-accent gradient, so the gradient shows as a
     * 4px border.
     */
    fun styleTextInput(input: EditText, focused: Boolean) {
        if (!focused) {
            input.background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 14f
                setStroke(2, Color.rgb(148, 163, 184))
            }
        } else {
            val borderDrawable = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(ThemeColors.colorPrimary, ThemeColors.colorAccent)
            ).apply {
                cornerRadius = 14f
            }
            val fillDrawable = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 10f
            }
            input.background = LayerDrawable(
                arrayOf<Drawable>(borderDrawable, fillDrawable)
            ).apply {
                setLayerInset(1, 4, 4, 4, 4)
            }
        }
        // A horizontal padding of 32 is set after each background change so both states keep the
        // same text inset.
        input.setPadding(32, 0, 32, 0)
    }

    /**
     * The focused state is added first because StateListDrawable uses the first state set that
     * matches, and the empty set matches every state.
     */
    private fun createButtonBackground() = StateListDrawable().apply {
        // 按钮选中态背景色：使用 rgb(60,130,255) (#3C82FF)
        addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
            setColor(Color.rgb(60, 130, 255))
            cornerRadius = 22f
        })
        // 默认背景色：使用 #263044
        addState(intArrayOf(), GradientDrawable().apply {
            setColor(Color.rgb(38, 48, 68))
            cornerRadius = 22f
            setStroke(0, Color.TRANSPARENT)
        })
    }

    /**
     * Clears keyboardShown first so adjustCardPosition stops forcing the raised position, then
     * asks the input method to hide using the field's token and, when present, the decor's window
     * token.
     */
    fun hideKeyboard() {
        keyboardShown = false
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
        if (window?.decorView?.windowToken != null) {
            imm.hideSoftInputFromWindow(window?.decorView?.windowToken, 0)
        }
    }

    /**
     * The callback and dismiss are posted, so they run on a later pass of the main loop after the
     * hide request; the text is read at that point, and an empty string is passed when it is null.
     */
    fun confirm() {
        hideKeyboard()
        btnConfirm.post {
            onConfirm(editText.text?.toString() ?: "")
            dismiss()
        }
    }

    /**
     * Shared by both buttons and acting only on key-down: left and right move between the buttons
     * and up returns to the field; horizontal keys are consumed even when focus does not move, so
     * focus cannot leave the row sideways.
     */
    fun handleKey(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (btnConfirm.hasFocus()) btnCancel.requestFocus()
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (btnCancel.hasFocus()) btnConfirm.requestFocus()
                true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                editText.requestFocus()
                true
            }
            else -> false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The window is transparent, undimmed and laid out over the whole screen; ADJUST_NOTHING
        // keeps it from resizing for the keyboard, which is why adjustCardPosition moves the card
        // itself.
        window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            val attrs = w.attributes
            attrs.dimAmount = 0f
            w.attributes = attrs
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }

        val overlay = FrameLayout(context).apply {
            // A 65% black scrim covers the screen; tapping it dismisses the dialog without calling
            // onCancel.
            setBackgroundColor(Color.argb((0.65f.coerceIn(0f, 1f) * 255).toInt(), 0, 0, 0))
            isClickable = true
            setOnClickListener { dismiss() }
        }

        card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            background = DialogStyles.createPanelBackground().apply { setStroke(0, Color.TRANSPARENT) }
            setElevationCompat(24f)
            clipChildren = true
            clipToPadding = true
        }
        card.addView(DialogStyles.createTitleView(context, title), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 88
        ))

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(56, 8, 56, 48)

            editText = HintEditText(context).apply {
                setText(initialText)
                // The cursor is placed after any initial text so that editing appends to it.
                moveCursorToEnd(this)
                hintText = "最多6个字"
                setHintTextColor(Color.parseColor("#99000000")) // 黑色 60% 不透明度
                setTextColor(Color.rgb(20, 28, 40))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f)
                gravity = Gravity.CENTER_VERTICAL
                isSingleLine = true
                isCursorVisible = true
                imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_DONE
                setImeActionLabel("完成", EditorInfo.IME_ACTION_DONE)
                // LengthFilter caps input at six characters, including pasted text.
                filters = arrayOf(InputFilter.LengthFilter(6))
                includeFontPadding = false
                styleTextInput(this, focused = false)
                isFocusable = true
                isFocusableInTouchMode = true
                // 应用光标样式
                if (Build.VERSION.SDK_INT >= 29) {
                    // On API 29 and up, the cursor drawable is set directly.
                    setTextCursorDrawable(R.drawable.ic_edit_cursor)
                } else {
                    // Older versions set the cursor drawable through reflection; runCatching drops
                    // any failure, which leaves the default cursor.
                    runCatching {
                        val cursorField = TextView::class.java.getDeclaredField("mCursorDrawableRes")
                        cursorField.isAccessible = true
                        cursorField.set(this, R.drawable.ic_edit_cursor)
                    }
                }
                // Gaining focus clears the custom hint and switches to the gradient border; losing
                // focus restores the hint only when the field is empty.
                onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        hintText = ""
                        styleTextInput(this, focused = true)
                        moveCursorToEnd(this)
                    } else {
                        styleTextInput(this, focused = false)
                        if ((text?.length ?: 0) == 0) hintText = "最多6个字"
                    }
                }
                setOnClickListener { showKeyboard() }
                // The IME Done action only hides the keyboard; confirming still requires the
                // Confirm button.
                setOnEditorActionListener { _, _, _ ->
                    hideKeyboard()
                    true
                }
                // Centre or Enter opens the keyboard; Down moves to Cancel only while no keyboard
                // is detected, and otherwise the event passes on to normal handling.
                setOnKeyListener { _, code, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    when (code) {
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            showKeyboard()
                            true
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            if (!isKeyboardShown()) {
                                btnCancel.requestFocus()
                                true
                            } else false
                        }
                        else -> false
                    }
                }
            }
            addView(editText, LinearLayout.LayoutParams(-1, 100).apply { bottomMargin = 48 })

            val buttonRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER

                btnCancel = TextView(context).apply {
                    MediaCodecFilter.styleText(this, "取消", Color.WHITE, 0, 28f)
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    setPadding(0, 4, 0, 0)
                    isFocusable = true
                    isFocusableInTouchMode = true
                    background = createButtonBackground()
                    setOnClickListener {
                        hideKeyboard()
                        editText.clearFocus()
                        btnCancel.post {
                            onCancel()
                            dismiss()
                        }
                    }
                    setOnKeyListener { _, keyCode, event -> handleKey(keyCode, event) }
                }

                btnConfirm = TextView(context).apply {
                    MediaCodecFilter.styleText(this, "确定", Color.WHITE, 0, 28f)
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    setPadding(0, 4, 0, 0)
                    isFocusable = true
                    isFocusableInTouchMode = true
                    background = createButtonBackground()
                    setOnClickListener(NameDialogConfirmListener(this@TextInputDialog, 1))
                    setOnKeyListener { _, keyCode, event -> handleKey(keyCode, event) }
                }

                // 方向键焦点导航
                editText.id = View.generateViewId()
                btnCancel.id = View.generateViewId()
                btnConfirm.id = View.generateViewId()
                // Down from the field goes to Confirm, and up from either button returns to it;
                // controls at the ends of the row point left or right at themselves, so focus
                // cannot leave the dialog that way.
                editText.nextFocusDownId = btnConfirm.id
                editText.nextFocusLeftId = editText.id
                editText.nextFocusRightId = editText.id
                btnCancel.nextFocusLeftId = btnCancel.id
                btnCancel.nextFocusRightId = btnConfirm.id
                btnCancel.nextFocusUpId = editText.id
                btnConfirm.nextFocusLeftId = btnCancel.id
                btnConfirm.nextFocusRightId = btnConfirm.id
                btnConfirm.nextFocusUpId = editText.id

                // These sizes are design pixels within the 1920x1080 overlay.
                addView(btnCancel, LinearLayout.LayoutParams(240, 88).apply { rightMargin = 32 })
                addView(btnConfirm, LinearLayout.LayoutParams(240, 88))
            }
            addView(buttonRow, LinearLayout.LayoutParams(-2, -2))
        }

        card.addView(content, LinearLayout.LayoutParams(-1, -1))
        // The card is 640x380 and centred horizontally; its first top margin assumes a full design
        // height with no keyboard, so it is placed correctly before any layout callback runs.
        overlay.addView(card, FrameLayout.LayoutParams(640, 380).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            topMargin = computeTopMargin(0f, computeVerticalScale(1920, TvScreenScaler.designHeight, TvScreenScaler.designHeight, false, true), true)
        })
        // The scaler hosts the fixed-size overlay and does not clip it.
        setContentView(TvScreenScaler(context).apply {
            clipChildren = false
            clipToPadding = false
            addView(overlay, ViewGroup.LayoutParams(1920, 1080))
        })
        setOnKeyListener { _, _, _ -> false }
    }

    /**
     * Marks the keyboard as shown and raises the card before the input method opens; if
     * showSoftInput returns false, one retry runs 80 ms later.
     */
    fun showKeyboard() {
        keyboardShown = true
        editText.requestFocus() // the input method opens only for the focused field (the scrim took the window's first focus)
        adjustCardPosition(forceVisible = true)
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        if (!imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)) {
            editText.postDelayed({
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            }, 80L)
        }
    }

    /**
     * Applies the same one-eighth test as adjustCardPosition, but to raw decor pixels without
     * rescaling.
     */
    fun isKeyboardShown(): Boolean {
        val decor = window?.decorView ?: return false
        val visibleRect = Rect()
        decor.getWindowVisibleDisplayFrame(visibleRect)
        val bottom = visibleRect.bottom
        val height = decor.height
        return (height - bottom) > height / 8
    }

    /**
     * Empty text leaves the selection untouched.
     */
    private fun moveCursorToEnd(input: HintEditText) {
        val textLength = input.text?.length ?: 0
        if (textLength > 0) {
            input.setSelection(textLength)
        }
    }

    /**
     * Fills the screen, registers the layout listener and sets keyboardShown before the posted
     * showKeyboard runs, so the first layout passes already keep the card raised.
     */
    override fun onStart() {
        super.onStart()
        window?.setLayout(-1, -1)
        window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
        started = false
        keyboardShown = true
        editText.post {
            showKeyboard()
        }
    }

    /**
     * The observer is checked with isAlive first because calling removeOnGlobalLayoutListener on a
     * dead ViewTreeObserver throws.
     */
    override fun onStop() {
        window?.decorView?.viewTreeObserver
            ?.takeIf { it.isAlive }
            ?.removeOnGlobalLayoutListener(layoutListener)
        hideKeyboard()
        super.onStop()
    }
}
