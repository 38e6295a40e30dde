/*
 * Callback that moves focus back to the given frame each time it is invoked.
 */
package com.sydavex.launcher.ui.theme.recommendation

import com.sydavex.launcher.ui.focus.FocusOutlineFrame

/**
 * 让 frame 请求焦点的操作。
 */
class FocusRequestOnLoadAction(
  private val frame: FocusOutlineFrame
) : () -> Unit {

  override fun invoke() {
    frame.requestFocus()
  }
}
