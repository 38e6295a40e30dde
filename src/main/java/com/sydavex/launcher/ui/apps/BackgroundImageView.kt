/*
 * Declares no overlapping rendering, so alpha changes can skip an offscreen buffer.
 */
package com.sydavex.launcher.ui.apps

import com.sydavex.launcher.app.LauncherActivity

class BackgroundImageView(
    activity: LauncherActivity,
) : android.widget.ImageView(activity) {
    override fun hasOverlappingRendering(): Boolean = false
}
