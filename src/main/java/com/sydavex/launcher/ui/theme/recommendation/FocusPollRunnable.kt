/*
 * Posts itself on the frame every delayMs and moves the carousel one step forward through
 * selectIndex on each tick. The carousel holds still while the frame has focus, or while the
 * current item's package has a pending slot launch or any download state on the recommendation
 * surface. Every path posts the runnable again, so the polling keeps going.
 */
package com.sydavex.launcher.ui.theme.recommendation

import app.desktop.CarouselSlideItem
import app.install.AppDownloadCoordinator
import app.install.SlotAppOpener
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import kotlin.jvm.internal.Ref

/** Advances to the next item periodically unless the frame is focused or the current item is busy. */
internal class FocusPollRunnable(
    private val frame: FocusOutlineFrame,
    private val delayMs: Long,
    private val candidates: List<CarouselSlideItem>,
    private val indexRef: Ref.IntRef,
    private val fallback: String,
    private val slot: String,
    private val count: Int,
    private val selectIndex: IndexSelectionBinder
) : Runnable {
    override fun run() {
        if (frame.hasFocus() || frame.isFocused) {
            frame.postDelayed(this, delayMs)
            return
        }
        // A missing candidate, or one with a blank package, falls back to fallback; for example, a
        // package of "  " uses fallback.
        val pkg = candidates.getOrNull(indexRef.element)?.packageName?.trim()?.ifBlank { null } ?: fallback
        // If even the fallback is blank, the busy checks are skipped and the carousel moves on.
        if (pkg.isNotBlank()) {
            val surface = AppDownloadSurface.RECOMMENDATION
            val launchPending = SlotAppOpener.isSlotPending(pkg, surface, slot)
            if (launchPending || AppDownloadCoordinator.getDownloadState(
                    packageName = pkg,
                    surface = surface
                ) != null
            ) {
                frame.postDelayed(this, delayMs)
                return
            }
        }
        // Wraps around: with count 4, index 3 goes to 0. count must be positive, because zero
        // throws ArithmeticException.
        val nextIndex = (indexRef.element + 1) % count
        selectIndex.invoke(nextIndex)
        frame.postDelayed(this, delayMs)
    }
}
