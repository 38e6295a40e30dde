/*
 * Gives focus back to a view tree whose descendants were blocked from focus, once it may take
 * focus again: the tree asks for focus only when nothing inside it holds it.
 */
package focus

import android.view.View

fun resetFocusState(view: View) {
    if (!view.hasFocus()) {
        view.requestFocus()
    }
}
