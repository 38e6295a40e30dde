/*
 * Shows a numeric PIN entry dialog in which a non-focusable password field sits above a 3×4 grid
 * of buttons, each wired to ActionClickListener2 with its label. Hardware digit and delete keys
 * are handled directly in dispatchKeyEvent. Every key and touch is also reported to the hosting
 * Activity as user interaction. Instances register in DialogTracker.activeDialogs between onStart
 * and onStop under a lock on that collection, and show() does nothing while DialogTracker.enabled
 * is set.
 */
package app.background

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import app.home.recommend.ActionClickListener2
import app.ui.misc.DialogTracker

class PinInputDialog(context: Context, title: String, val callback: (String) -> Any?) : AlertDialog(context) {
    val input: EditText
    init {
        setTitle(title)
        input = EditText(context).apply {
            // Number-password input masks the digits, and isFocusable = false keeps D-pad focus on
            // the grid buttons, so the field is edited from code rather than typed into.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            gravity = Gravity.CENTER
            textSize = 30f
            isFocusable = false
        }
        val numpad = GridLayout(context).apply {
            columnCount = 3
            setPadding(30, 10, 30, 24)
            // The field spans all three columns of row 0, and its 480 px width matches three 160
            // px buttons. The twelve labels then fill four rows of three from left to right, which
            // puts delete, 0 and confirm on the last row.
            addView(input, GridLayout.LayoutParams().apply {
                columnSpec = GridLayout.spec(0, 3)
                width = 480
                height = 70
            })
            val keys = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "删除", "0", "确认")
            for (k in keys) {
                addView(Button(context).apply {
                    text = k
                    textSize = 22f
                    isAllCaps = false
                    setOnClickListener(ActionClickListener2(k, 1, this@PinInputDialog))
                }, GridLayout.LayoutParams().apply { width = 160; height = 74 })
            }
        }
        setView(numpad)
        setButton(DialogInterface.BUTTON_NEGATIVE, "取消", DialogInterface.OnClickListener { d: DialogInterface?, w: Int -> d?.dismiss() })
        setOnShowListener(ShowFocusListener(numpad, 0))
    }

    /**
     * This runs before the focused view sees the key, so digits reach the field even though it
     * cannot take focus.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        ((context as? ContextWrapper)?.baseContext as? Activity)?.onUserInteraction()
        // Only the first down event counts, so holding a digit adds it once; key-up events and
        // repeats fall through to the default dispatch.
        if (event.action == 0 && event.repeatCount == 0) {
            val key = when (event.keyCode) {
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> "0"
                KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1 -> "1"
                KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2 -> "2"
                KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3 -> "3"
                KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_4 -> "4"
                KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_NUMPAD_5 -> "5"
                KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_NUMPAD_6 -> "6"
                KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_7 -> "7"
                KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_NUMPAD_8 -> "8"
                KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_NUMPAD_9 -> "9"
                else -> null
            }
            if (key != null) {
                // The PIN holds at most four digits
                if (input.length() < 4) {
                    input.append(key)
                }
                return true
            }
            // The first delete press removes the last character and is consumed even when the
            // field is empty, so it does not reach the default handling.
            if (event.keyCode == KeyEvent.KEYCODE_DEL) {
                val content = input.text
                if (content.isNotEmpty()) {
                    input.setText(content.dropLast(1))
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        ((context as? ContextWrapper)?.baseContext as? Activity)?.onUserInteraction()
        return super.dispatchTouchEvent(ev)
    }

    override fun onStart() {
        super.onStart()
        val dialogs = DialogTracker.activeDialogs
        synchronized(dialogs) {
            dialogs.add(this)
        }
    }

    /**
     * The dialog leaves the tracker before the base stop runs, the reverse of the order used in
     * onStart.
     */
    override fun onStop() {
        val dialogs = DialogTracker.activeDialogs
        synchronized(dialogs) {
            dialogs.remove(this)
        }
        super.onStop()
    }

    override fun show() {
        if (DialogTracker.enabled) {
            return
        }
        super.show()
    }
}
