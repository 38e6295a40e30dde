/*
 * Gives any view it is set on a rounded-rectangle outline sized to the view's width and height at
 * the time of each outline request.
 */
package com.sydavex.launcher.ui.tools.filemanager.browser

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import app.platform.AppInfoCache

class RoundRectOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        AppInfoCache.setRoundRectOutline(outline, view.width, view.height)
    }
}
