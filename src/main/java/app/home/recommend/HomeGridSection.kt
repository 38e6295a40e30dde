/*
 * Builds the home screen's horizontal row of recommendation cards and keeps a mirrored reflection
 * strip under each card. fillHost links the slot keys from host.gridSlotKeys() for D-pad focus.
 * buildGrid then nests one FrameLayout per key inside a LinearLayout inside a
 * HorizontalScrollView, and places the scroller on the host. Each card scrolls itself to the
 * centre when it gains focus, scales its reflection along with its focus animation, and opens
 * SlotChoiceDialog from key or long-click input. normalizeKey maps stored slot keys onto the key
 * forms this layout uses.
 */
package app.home.recommend

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import app.ui.misc.ReflectionBitmaps
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import com.sydavex.launcher.ui.theme.recommendation.RestoreDefaultAction
import com.sydavex.launcher.ui.theme.recommendation.ShowAppPickerAction

object HomeGridSection : RecommendationLayout {
    val defaultKey: String = "home_grid_0"
    override fun getRecommendKey(): String? = defaultKey

    /** Redraws the reflection strip below a card from the card's current rendering. */
    @JvmStatic
    fun updateReflection(view: View, reflection: ImageView) {
        // A view with zero width or height has not been laid out yet, so nothing is captured and
        // any earlier reflection image stays in place.
        if (view.width > 0 && view.height > 0) {
            (view as? FocusOutlineFrame)?.cornerRadiusPx
            // 184 matches the height of the reflection ImageView created in buildGrid; a null
            // result also leaves the current image unchanged.
            val bitmap = ReflectionBitmaps.capture(view, 184)
            if (bitmap != null) {
                reflection.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * The checks run in order, so top-row keys win first. For example, "home_top_3" and
     * "home_grid_12" are kept as they are, "home_hero" becomes "home_grid_0", "home_slot_5"
     * becomes "home_grid_5", and "home_slot_x" or "home_grid_abc" become "home_grid_0".
     */
    override fun resolveStoredKey(storedKey: String): String = when {
        storedKey.startsWith("home_top_") -> storedKey
        storedKey.matches(Regex("^home_grid_\\d+$")) -> storedKey
        storedKey in setOf("home_hero", "home_all_apps", "home_weather_clock") ||
            storedKey.startsWith("home_recommend_") -> defaultKey
        // A suffix that is not a number gives null from toIntOrNull, which falls back to slot 0.
        storedKey.startsWith("home_slot_") -> "home_grid_" + (storedKey.substringAfterLast('_', storedKey).toIntOrNull() ?: 0)
        else -> defaultKey
    }

    override fun bindFocus(host: HomeRecommendationBinder) {
        val keys = host.gridSlotKeys()
        // Returning here stops keys[0] and keys[lastIndex] below from failing on an empty list.
        if (keys.isEmpty()) return
        val lastIndex = keys.lastIndex
        // With keys [a, b, c], every card moves up to "home_top_0", a moves right to b, b moves
        // left to a and right to c, and c moves left to b. The ends get no sideways link here and
        // are handled after the loop.
        for (index in 0..lastIndex) {
            val key = keys[index]
            host.remapSlot(View.FOCUS_UP, key, "home_top_0")
            if (index > 0) host.remapSlot(View.FOCUS_LEFT, key, keys[index - 1])
            if (index < lastIndex) host.remapSlot(View.FOCUS_RIGHT, key, keys[index + 1])
        }
        host.addTopRowDefaults(keys[lastIndex], keys[0], null, null)
        // Only the first card is bound for leftward focus and only the last card for rightward
        // focus, covering the two edges the loop leaves open.
        host.bindSlotView(keys[0], View.FOCUS_LEFT, true)
        host.bindSlotView(keys[lastIndex], View.FOCUS_RIGHT, true)
    }

    override fun build(host: HomeRecommendationBinder) {
        // The scroller does not take focus itself, and FOCUS_AFTER_DESCENDANTS lets the cards
        // receive it first. Turning off clipping leaves room for cards scaled to 1.04 and for
        // their reflections.
        val scroller = HorizontalScrollView(host.activity).apply {
            isFocusable = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            clipChildren = false
            clipToPadding = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            setPadding(0, 24, 0, 0)
        }
        val row = LinearLayout(scroller.context).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
            // The 96 px side padding counts twice toward the 192 used in the scroll range below.
            setPadding(96, 0, 96, 0)
        }
        val keys = host.gridSlotKeys()
        keys.forEachIndexed { index, key ->
            val cardHost = FrameLayout(row.context).apply {
                clipChildren = false
                clipToPadding = false
            }
            val reflection = ImageView(cardHost.context).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                pivotX = 230f
                pivotY = 0f
            }
            val scrollToCard: () -> Unit = {
                val count = keys.size
                scroller.post {
                    // Before layout the width is 0, so the full 1920 width given to addViewAt is
                    // assumed instead.
                    val viewportWidth = if (scroller.width > 0) scroller.width else 1920
                    // Centres the focused card in the viewport, clamped to the row's scrollable range.
                    val target = if (count > 0 && viewportWidth > 0) {
                        val last = count - 1
                        // Cards repeat every 508 px (460 wide plus a 48 gap), and a card's centre
                        // sits at 96 padding plus 230. For index 2 in a 1920 viewport the target
                        // is 2*508+326-960 = 382, while index 0 gives -634 and is clamped to 0.
                        val centered = index.coerceIn(0, last) * 508 + 326 - viewportWidth / 2
                        // This is the row's full width minus the viewport. For 5 cards it is 4*48
                        // + 5*460 + 192 - 1920 = 764, so no target goes past 764.
                        val maxScroll = (if (last < 0) 0 else last) * 48 + (count * 460 + 192) - viewportWidth
                        centered.coerceIn(0, if (maxScroll < 0) 0 else maxScroll)
                    } else {
                        0
                    }
                    // A difference of 1 px or less is ignored, so an animation that is nearly in
                    // place is not restarted.
                    if (kotlin.math.abs(scroller.scrollX - target) > 1) scroller.smoothScrollTo(target, 0)
                }
            }
            val recommendation = host.createTileWithDefaults(
                key = key,
                source = "GRID",
                width = 460,
                height = 690,
                focusScale = 1.04f,
                contentView = cardHost,
                onFocusGained = scrollToCard,
            )
            // Progress runs from 0 to 1 and scale from 1 to 1.04. The pivot at the top centre
            // keeps the reflection attached along its top edge. The downward shift adds half the
            // card's extra height to 6 px, so at progress 1 it is 6 + 0.04*690/2 = 19.8.
            recommendation.onFocusAnimationUpdate = { progress ->
                val scale = (1.04f - 1f) * progress + 1f
                reflection.apply {
                    pivotX = 230f
                    pivotY = 0f
                    scaleX = scale
                    scaleY = scale
                    translationY = progress * 6f + (scale - 1f) * 690 / 2f
                }
            }
            // The menu opens only for slots that are not an all-apps jump and not locked, and only
            // while the activity is still alive. A slot that cannot be found passes the lock
            // check, because null is not true.
            val openMenu = {
                val slot = host.findSlotByKey(key) ?: host.resolveSlot(key)
                if (!SubScreenModes.isAllAppsJump(slot?.jumpType, slot?.packageName) &&
                    slot?.isLockedOrCmsLocked != true &&
                    !host.activity.isFinishing
                ) {
                    // The dialog is stored on the host before show(), so the host keeps a
                    // reference to the one that is open.
                    host.dialog = SlotChoiceDialog(
                        activity = host.activity,
                        anchor = recommendation,
                        slotKey = key,
                        showRestore = !host.preferences.getGridCustomPkg(key).isNullOrBlank(),
                        defaultLabel = host.preferences.getGridCustomTitle(key).orEmpty(),
                        onReplace = ShowAppPickerAction(host, host.activity, key, recommendation),
                        onRestore = RestoreDefaultAction(host, key),
                        onCancel = { recommendation.requestFocus() },
                    )
                    host.dialog?.show()
                }
            }
            host.addMenuFrame(recommendation, openMenu)
            host.preferences.getGridCustomPkg(key)
            host.preferences.getGridCustomTitle(key)
            // A badge found by its "grid_custom_badge" tag is removed, and the content-invalidated
            // hook runs so the change is picked up.
            recommendation.findViewWithTag<View>("grid_custom_badge")?.let {
                recommendation.removeView(it)
                recommendation.onContentInvalidated?.invoke()
            }
            recommendation.setOnClickListener(ClickDispatcher(host, 1, key))
            // The key listener and the long-click listener both lead to the same openMenu lambda.
            recommendation.setOnKeyListener(KeyDispatcher(0, openMenu))
            recommendation.setOnLongClickListener(DetailLongClickListener(openMenu))
            // The reflection sits below the card, separated by a small gap.
            cardHost.addView(reflection, FrameLayout.LayoutParams(460, 184).apply { topMargin = 706 })
            recommendation.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateReflection(recommendation, reflection) }
            // The hook that was set before still runs, and the reflection is redrawn after it.
            val previousHook = recommendation.onContentInvalidated
            recommendation.onContentInvalidated = { previousHook?.invoke(); updateReflection(recommendation, reflection) }
            // Two delayed tasks, at 500 ms and 1500 ms, receive the card and its reflection after
            // the card has been added.
            recommendation.postDelayed({ updateReflection(recommendation, reflection) }, 500L)
            recommendation.postDelayed({ updateReflection(recommendation, reflection) }, 1500L)
            row.addView(
                cardHost,
                LinearLayout.LayoutParams(460, 922).apply {
                    // The 48 px gap between cards is the same 48 used in the 508 stride and in
                    // maxScroll.
                    if (index > 0) leftMargin = 48
                }
            )
        }
        // WRAP_CONTENT lets the row grow wider than the viewport, which is what gives the scroller
        // something to scroll.
        scroller.addView(
            row,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                922
            )
        )
        // 946 equals the 922 row height plus the scroller's 24 px top padding.
        host.addViewAt(scroller, 0, 136, 1920, 946)
    }
}
