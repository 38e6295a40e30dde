/*
 * When run, scrolls the screensaver screen to the held card; activeTab selects a branch, but every
 * branch makes the same scrollToView call with that card.
 */
package app.background

import android.view.View
import com.sydavex.launcher.ui.tools.ScreensaverScreen

class CardRemoveRunnable(
    private val screen: ScreensaverScreen,
    private val card: View,
    private val activeTab: Int
) : Runnable {

    override fun run() {
        val currentCard = card

        when (activeTab) {
            0 -> {
                screen.scrollToView(currentCard)
            }
            1 -> {
                screen.scrollToView(currentCard)
            }
            else -> {
                screen.scrollToView(currentCard)
            }
        }
    }
}
