/*
 * While the text dialog is showing, moves its card for the keyboard on each layout pass. When the
 * keyboard closes it confirms the dialog, unless the confirm button has focus.
 */
package app.dialog

import android.view.ViewTreeObserver

class DialogLayoutListener(
    private val dialog: TextInputDialog,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (!dialog.isShowing) return
        val keyboardShown = dialog.isKeyboardShown()
        val wasStarted = dialog.started
        if (wasStarted && !keyboardShown) dialog.keyboardShown = false
        dialog.adjustCardPosition(keyboardShown || dialog.keyboardShown)
        if (dialog.started && !keyboardShown && !dialog.btnConfirm.hasFocus()) {
            dialog.confirm()
        }
        // started records whether the keyboard was up on the previous layout pass, which the
        // checks above compare against.
        dialog.started = keyboardShown
    }
}
