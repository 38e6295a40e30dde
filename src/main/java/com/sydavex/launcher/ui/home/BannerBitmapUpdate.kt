/*
 * A banner bitmap change that UiActionRunner kind 13 applies on the main thread.
 */
package com.sydavex.launcher.ui.home

fun interface BannerBitmapUpdate {
    operator fun invoke()
}
