/*
 * A click action for grid slots that can be built in two ways. The first constructor stores a slot
 * key and an optional AppItem and takes its kind from the caller; kinds 0 and 1 run the same
 * slot-click steps. The second constructor always sets kind 2 and stores an optional callback and
 * an ImageView, which it hands to captureViewSnapshot. The fields primary and secondary therefore
 * hold different types depending on kind.
 */
package app.home.recommend

import android.widget.ImageView
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

class ClickHandler : () -> Unit {
    private val kind: Int
    private val host: HomeRecommendationBinder
    private val primary: Any?
    private val slotIndex: Int
    private val secondary: Any?
    private val frame: FocusOutlineFrame

    constructor(
        host: HomeRecommendationBinder,
        key: String,
        slotIndex: Int,
        app: AppItem?,
        frame: FocusOutlineFrame,
        kind: Int
    ) {
        this.kind = kind
        this.host = host
        this.primary = key
        this.slotIndex = slotIndex
        this.secondary = app
        this.frame = frame
    }

    constructor(
        onComplete: (() -> Unit)?,
        host: HomeRecommendationBinder,
        frame: FocusOutlineFrame,
        imageView: ImageView,
        slotIndex: Int
    ) {
        this.kind = 2
        this.primary = onComplete
        this.host = host
        this.frame = frame
        this.secondary = imageView
        this.slotIndex = slotIndex
    }

    override fun invoke() {
        when (kind) {
            1 -> {
                val targetKey = primary as String
                // resolveSlot is tried before findSlotByKey, the reverse of the order openMenu
                // uses in HomeGridSection.
                val bound = host.resolveSlot(targetKey) ?: host.findSlotByKey(targetKey)
                // Clicks on locked slots do nothing.
                if (bound?.isLockedOrCmsLocked == true) return
                // Download slots are also left alone, so only ordinary slots go on to selection or
                // search.
                if (!host.isDownloadSlot(slotIndex)) {
                    val item = (secondary as AppItem?) ?: host.resolveAppForSlot(slotIndex)
                    // A slot that is empty but whose tile is not blank goes to onItemSelected.
                    // Every other case goes to onSearchText with the resolved item, which may be
                    // null, and the frame.
                    if (host.isSlotEmpty(slotIndex, item) && !host.isTileBlank(slotIndex)) {
                        host.onItemSelected(slotIndex)
                    } else {
                        host.onSearchText(slotIndex, item, frame)
                    }
                }
            }

            0 -> {
                val targetKey = primary as String
                val bound = host.resolveSlot(targetKey) ?: host.findSlotByKey(targetKey)
                if (bound?.isLockedOrCmsLocked == true) return
                if (!host.isDownloadSlot(slotIndex)) {
                    val item = (secondary as AppItem?) ?: host.resolveAppForSlot(slotIndex)
                    if (host.isSlotEmpty(slotIndex, item) && !host.isTileBlank(slotIndex)) {
                        host.onItemSelected(slotIndex)
                    } else {
                        host.onSearchText(slotIndex, item, frame)
                    }
                }
            }

            else -> {
                (primary as Function0<*>?)?.invoke()
                // The optional callback runs before the snapshot is captured.
                HomeRecommendationBinder.captureViewSnapshot(host, frame, secondary as ImageView, slotIndex)
            }
        }
    }
}
