/*
 * Holds a card's status badge back until both the card image and the badge's own data are ready,
 * so the badge never shows over an empty card.
 */
package app.ui.misc

import android.view.View

class ImageGate {
    private var imageDone = false
    private var badgeDone = false
    private var badge: View? = null

    fun trackBadge(view: View) {
        badge = view
        update()
    }

    fun markCardImageDone() {
        imageDone = true
        update()
    }

    fun markCardBadgeDone() {
        badgeDone = true
        update()
    }

    private fun update() {
        badge?.alpha = if (imageDone && badgeDone) 1f else 0f
    }
}
