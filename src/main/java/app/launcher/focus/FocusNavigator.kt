/*
 * Moves D-pad focus across the launcher home screen by combining explicit per-key bindings with a
 * nearest-centre geometric search over registered views. Pages register each view as a Node, and
 * bind target getters or boundary actions to (key, direction) pairs. onDirectionKey asks
 * resolveMove for a FocusAction and then moves focus or fires a boundary or edge callback.
 * requestFocus picks a landing node and focuses it now if it is laid out and attached, or else
 * waits for a global layout pass with a 250 ms timeout. focusEpoch is shared by all of these, and
 * each new request or key press makes older pending attempts do nothing.
 */
package app.launcher.focus

import app.home.recommend.HomeSlotResolver
import app.launcher.DesktopConfigStore
import com.sydavex.launcher.ui.home.HomeScreen
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import kotlin.math.abs

/**
 * 桌面焦点调度中心。
 *
 * 设计原则：
 * 1. 显式绑定优先：页面层只给零件申报焦点坐标、显式目标和边界拦截器。
 * 2. 异步时序保护：等待 View 具备 Window Token 和尺寸后再请求焦点，并以短延时重试兜底。
 */
class FocusNavigator(
    internal val homeScreen: HomeScreen,
    internal val preferences: DesktopConfigStore
) {
    /**
     * key identifies the node in bindings and memory, and zone groups nodes for top-row, app-slot
     * and cross-zone rules.
     */
    data class Node(val key: String, val zone: String, val view: View)

    /**
     * resolveMove returns null when no binding or geometric candidate exists, and onDirectionKey
     * treats that like EdgeConsumed.
     */
    sealed class FocusAction {
        data class BlockedBoundary(val onHit: (View) -> Unit) : FocusAction()
        object EdgeConsumed : FocusAction()
        data class Target(val node: Node) : FocusAction()
    }

    /**
     * Kept in registration order, and every lookup takes the first reachable match, so earlier
     * registrations win ties and duplicate keys resolve to the first one.
     */
    private val nodes = ArrayList<Node>()
    /**
     * Lazy getters, evaluated on each key press, so the target key can depend on current state or
     * be null to fall through.
     */
    private val targetBindings = HashMap<Pair<String, Int>, () -> String?>()
    private val keyBindings = HashMap<Pair<String, Int>, (View) -> Unit>()
    internal val backgroundGuards = HashMap<View, (Boolean) -> Unit>()

    // --- 异步焦点请求的时序状态 ---
    internal var focusEpoch = 0
    /**
     * Only one deferred layout wait is tracked at a time, and clearPendingCallbacks detaches it.
     */
    private var pendingLayoutListener: Pair<View, android.view.ViewTreeObserver.OnGlobalLayoutListener>? = null
    /**
     * Holds either the 250 ms layout timeout. Retries from scheduleFocusRetries are not stored
     * here and are guarded only by the epoch check.
     */
    private var pendingRetryTask: Pair<View, Runnable>? = null

    /**
     * Last content-area key that gained focus. Top-row keys go to fallbackKey instead.
     */
    var lastKey: String? = null
    var fallbackKey: String? = null

    /**
     * Called with the focused view and View.FOCUS_* direction when a first press finds nowhere to
     * go.
     */
    var onEdgeHit: ((View, Int) -> Unit)? = null

    fun hasNodeFor(key: String) = nodes.any { it.key == key && isReachable(it.view) }
    fun findNode(key: String): Node? = nodes.firstOrNull { it.key == key && isReachable(it.view) }
    fun reachableNodes(): List<Node> = nodes.filter { isReachable(it.view) }
    /**
     * Does not clear a target binding for the same pair, and resolveMove checks target bindings
     * first, so a non-null target wins over this action.
     */
    fun bindKeyAction(key: String, directionKey: Int, onHit: (View) -> Unit) { keyBindings[key to directionKey] = onHit }
    fun bindKeyTarget(fromKey: String, directionKey: Int, targetKey: () -> String?) {
        keyBindings.remove(fromKey to directionKey)
        targetBindings[fromKey to directionKey] = targetKey
    }

    /**
     * Appends even if the key already exists, and replaces any focus-change listener already on
     * the view.
     */
    fun register(key: String, zone: String, view: View, onFocusChange: ((Boolean) -> Unit)? = null, onFocused: (() -> Unit)?) {
        nodes.add(Node(key, zone, view))
        view.setOnFocusChangeListener { _, hasFocus ->
            // 记住最近落点：顶栏与内容区分开记录
            if (hasFocus) {
                if (isTopControlRow(zone, key)) fallbackKey = key else lastKey = key
                onFocused?.invoke()
            }
            onFocusChange?.invoke(hasFocus)
        }
    }

    /**
     * Called before each new async request so a stale listener or timeout cannot steal focus
     * later.
     */
    fun clearPendingCallbacks() {
        pendingLayoutListener?.let { (view, listener) -> removeLayoutListener(view, listener) }
        pendingLayoutListener = null
        pendingRetryTask?.let { (view, runnable) -> view.removeCallbacks(runnable) }
        pendingRetryTask = null
    }

    /**
     * Forgets every registered view and binding and moves the epoch on, so pending focus attempts
     * do nothing; the remembered keys and onEdgeHit stay.
     */
    fun reset() {
        focusEpoch++
        clearPendingCallbacks()
        nodes.clear()
        targetBindings.clear()
        keyBindings.clear()
        backgroundGuards.clear()
    }

    private fun removeLayoutListener(view: View, listener: android.view.ViewTreeObserver.OnGlobalLayoutListener) {
        // Removal is skipped when the observer is dead, and any exception is swallowed.
        runCatching { view.viewTreeObserver?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(listener) }
    }

    /**
     * Sums layout left/top up the parent chain until homeScreen. For example, left 10 and width
     * 100 inside a parent at left 200 gives x = 10 + 50 + 200 = 260. Scroll and translation are
     * not included.
     */
    internal fun getCenterInRoot(view: View): Pair<Float, Float> {
        var xx = view.left.toFloat() + view.width / 2f
        var yy = view.top.toFloat() + view.height / 2f
        var parent = view.parent as? View
        while (parent != null && parent !== homeScreen) { xx += parent.left.toFloat(); yy += parent.top.toFloat(); parent = parent.parent as? View }
        return xx to yy
    }

    companion object {
        internal fun isReachable(view: View) = view.visibility == View.VISIBLE && view.isEnabled && view.isFocusable && view.parent != null
        internal fun isTopControlRow(zone: String, key: String) = zone == "TOP_BAR" || key.startsWith("home_top_")
        internal fun isAppSlot(zone: String, key: String) = zone in setOf("APP_ROW", "SHORTCUTS", "MINIMAL_DOCK") || key.startsWith("home_slot_") || key == "home_all_apps" || key.startsWith("minimal_dock_")
    }

    /** 请求焦点：优先 preferredKey，其次记忆的焦点键；顶部零件不作为默认落点 */
    fun requestFocus(origin: String, preferredKey: String?): Boolean {
        // A remembered top-row key is never used as the default landing spot, but an explicit
        // preferredKey may be one.
        val anchor = preferredKey ?: preferences.focusHome?.takeUnless { it.startsWith("home_top_") }

        // Falls back to the first non-top, non-weather-clock node, then any non-top node, then any
        // reachable node, and returns false only if none is reachable.
        val node = nodes.firstOrNull { it.key == anchor && isReachable(it.view) }
            ?: nodes.firstOrNull { !it.key.startsWith("home_top_") && it.zone != "WEATHER_CLOCK" && it.key != "home_weather_clock" && isReachable(it.view) }
            ?: nodes.firstOrNull { !it.key.startsWith("home_top_") && isReachable(it.view) }
            ?: nodes.firstOrNull { isReachable(it.view) } ?: return false
        val view = node.view
        if (view.isFocused) { focusEpoch++; clearPendingCallbacks(); return true }
        val current = homeScreen.findFocus()
        // Without a preferredKey, existing focus anywhere in homeScreen is left alone.
        if (current === view || (current != null && preferredKey == null)) return true

        // Bumping the epoch invalidates any listener, timeout or retry from an earlier request.
        val epoch = ++focusEpoch
        clearPendingCallbacks()

        // The view is measured and attached, so focus can be taken immediately. Short retries
        // cover a request that did not stick.
        if (view.width > 0 && view.height > 0 && view.windowToken != null) {
            focusView(view)
            if (!view.isFocused) scheduleFocusRetries(node, epoch, preferredKey, origin)
            return true
        }

        val observer = view.viewTreeObserver
        // Without a live observer there is no layout pass to wait for, so focus is tried right
        // away.
        if (observer == null || !observer.isAlive) {
            focusView(view)
            if (!view.isFocused) scheduleFocusRetries(node, epoch, preferredKey, origin)
            return true
        }

        // Shared by the listener and the timeout so that only one of them acts.
        var done = false
        val listener = object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (done) return
                // A newer request or an unreachable view ends this wait without focusing.
                if (epoch != focusEpoch || !isReachable(view)) { removeLayoutListener(view, this); pendingLayoutListener = null; return }
                if (view.width > 0 && view.height > 0 && view.windowToken != null) {
                    done = true
                    removeLayoutListener(view, this)
                    pendingLayoutListener = null
                    // Layout finished first, so the pending timeout is cancelled.
                    pendingRetryTask?.let { (retryView, runnable) -> retryView.removeCallbacks(runnable) }
                    pendingRetryTask = null
                    if (!view.isFocused) { focusView(view); if (!view.isFocused) scheduleFocusRetries(node, epoch, preferredKey, origin) }
                }
            }
        }
        pendingLayoutListener = view to listener
        observer.addOnGlobalLayoutListener(listener)

        // 布局迟迟未完成时的兜底
        val timeout = Runnable {
            // If layout never produced a measured, attached view within 250 ms, focus is attempted
            // anyway, provided the epoch is still current.
            if (!done) {
                done = true
                removeLayoutListener(view, listener)
                pendingLayoutListener = null
                pendingRetryTask = null
                if (epoch == focusEpoch && isReachable(view)) focusView(view)
            }
        }
        pendingRetryTask = view to timeout
        view.postDelayed(timeout, 250L)
        return true
    }

    /**
     * Returns false for unreachable views. homeScreen stops blocking descendants first, or
     * requestFocus on children would fail.
     */
    fun focusView(view: View) = if (!isReachable(view)) false else {
        if (view.isFocused) true else {
            if (homeScreen.descendantFocusability == ViewGroup.FOCUS_BLOCK_DESCENDANTS) homeScreen.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            // requestFocusFromTouch is the second attempt, for when a plain request did not take.
            val requested = view.requestFocus() || (if (!view.isFocused && view.requestFocusFromTouch()) true else false)
            requested || view.isFocused
        }
    }

    fun onDirectionKey(view: View, event: KeyEvent): Boolean {
        val direction = when (event.keyCode) { KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT; KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT; KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP; KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN; else -> return false }
        // Key-up is consumed without moving, so that only key-down moves focus.
        if (event.action == KeyEvent.ACTION_UP) return true
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val repeat = event.repeatCount
        // A key press cancels any async focus request still in flight.
        focusEpoch++

        val current = nodes.firstOrNull { node -> node.view === view } ?: nodes.firstOrNull { it.view.hasFocus() } ?: return requestFocus("direction-no-current", null)

        val action = resolveMove(current, direction)
        when (action) {
            is FocusAction.Target -> {
                val node = action.node
                // 长按连发时不跨区移动
                if (repeat > 0 && node.zone != current.zone) return true
                // A long-press repeat stays inside the current zone, but a first press may cross
                // zones.
                focusView(node.view)
            }
            is FocusAction.BlockedBoundary -> { if (repeat == 0) action.onHit(current.view) }
            // Boundary and edge callbacks fire only on the first press, so holding a key does not
            // repeat them.
            FocusAction.EdgeConsumed -> if (repeat == 0) onEdgeHit?.invoke(current.view, direction)
            null -> if (repeat == 0) onEdgeHit?.invoke(current.view, direction)
        }
        return true
    }

    /** 显式目标绑定解析：进入顶栏时优先落到记忆的顶栏零件 */
    private fun resolveBoundTarget(current: Node, direction: Int): Node? {
        // Entering the top row from content lands on the remembered top key, then home_top_0, then
        // the bound target, then any top-row node.
        val target = targetBindings[current.key to direction]?.invoke() ?: return null
        if (!isTopControlRow(current.zone, current.key) && isTopControlRow("", target)) {
            val topKey = fallbackKey?.takeIf { key -> nodes.any { it.key == key && isReachable(it.view) } } ?: "home_top_0"
            return nodes.firstOrNull { it.key == topKey && isReachable(it.view) }
                ?: nodes.firstOrNull { it.key == target && isReachable(it.view) }
                ?: nodes.firstOrNull { isTopControlRow(it.zone, it.key) && isReachable(it.view) }
        }
        nodes.firstOrNull { it.key == target && isReachable(it.view) }?.let { return it }
        // These keys get a substitute from HomeSlotResolver, checked with hasNodeFor, when the
        // bound node is not reachable. The substitute is never the current node.
        return when (target) {
            "home_slot_4", "home_slot_6", "home_all_apps" -> {
                val resolved = HomeSlotResolver.findActiveSlot { key -> hasNodeFor(key) }
                nodes.firstOrNull { it.key == resolved && isReachable(it.view) && it.key != current.key }
            }
            else -> null
        }
    }

    /**
     * Order is bound target, then missing-top-row edge, then boundary action, then top-row-down
     * fallbacks, then geometric nearest.
     */
    private fun resolveMove(current: Node, direction: Int): FocusAction? {
        val isTopDown = isTopControlRow(current.zone, current.key) && direction == View.FOCUS_DOWN
        // Moving down from the top row skips bindings here so that lastKey can be tried first.
        val bound = if (isTopDown) null else resolveBoundTarget(current, direction)
        if (bound != null) return FocusAction.Target(bound)

        val targetGetter = targetBindings[current.key to direction]
        if (targetGetter != null) {
            val target = targetGetter()
            // The binding points into the top row but none of it is reachable, so the move is
            // consumed as an edge instead of searching geometrically.
            if (target != null && isTopControlRow("", target) && nodes.none { isTopControlRow(it.zone, it.key) && isReachable(it.view) }) return FocusAction.EdgeConsumed
        }
        keyBindings[current.key to direction]?.let { return FocusAction.BlockedBoundary(it) }

        // 顶栏向下：先回到离开顶栏前的落点，再依次回退
        if (isTopDown) {
            // Down from the top row tries lastKey, then the bound target, then the hero or weather
            // clock, then any normal card, then any app slot.
            lastKey?.let { k -> nodes.firstOrNull { it.key == k && isReachable(it.view) }?.let { return FocusAction.Target(it) } }
            resolveBoundTarget(current, direction)?.let { return FocusAction.Target(it) }
            nodes.firstOrNull { (it.key == "home_hero" || it.key == "home_weather_clock") && isReachable(it.view) }?.let { return FocusAction.Target(it) }
            nodes.firstOrNull { !isTopControlRow(it.zone, it.key) && !isAppSlot(it.zone, it.key) && isReachable(it.view) }?.let { return FocusAction.Target(it) }
            nodes.firstOrNull { isAppSlot(it.zone, it.key) && isReachable(it.view) }?.let { return FocusAction.Target(it) }
        }
        resolveBoundTarget(current, direction)?.let { return FocusAction.Target(it) }

        // 坐标候选：存在普通卡片时，内容区不直接落入 TOP_BAR
        val normalExists = nodes.any { !isTopControlRow(it.zone, it.key) && !isAppSlot(it.zone, it.key) && isReachable(it.view) }
        // Content nodes can reach the top row geometrically only on UP, and only when no normal
        // card exists.
        val (cx, cy) = getCenterInRoot(current.view)
        // Scores a candidate by cross-axis plus main-axis distance. Moving right from (100,100),
        // (300,110) scores 210 and (150,200) scores 150, so the second candidate wins.
        val candidate = nodes.asSequence()
            .filter { node -> node !== current && isReachable(node.view) }
            .filter(DirectionFilter(this, current, direction, normalExists))
            .filter { node ->
                if (isTopControlRow(node.zone, node.key) && !isTopControlRow(current.zone, current.key) && (normalExists || direction != View.FOCUS_UP)) return@filter false
                val p = getCenterInRoot(node.view)
                when (direction) {
                    View.FOCUS_LEFT -> p.first < cx
                    View.FOCUS_RIGHT -> p.first > cx
                    View.FOCUS_UP -> p.second < cy
                    View.FOCUS_DOWN -> p.second > cy
                    else -> false
                }
            }.map { node -> val p = getCenterInRoot(node.view); val primaryDistance = if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) abs(p.second - cy) else abs(p.first - cx); val secondaryDistance = if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) abs(p.first - cx) else abs(p.second - cy); node to (primaryDistance + secondaryDistance) }.minByOrNull { it.second }?.first
        // A geometric UP landing in the top row is redirected to the remembered top key, or
        // home_top_0 if that is unreachable.
        if (candidate != null && direction == View.FOCUS_UP && isTopControlRow(candidate.zone, candidate.key)) { val targetKey = fallbackKey?.takeIf { key -> nodes.any { it.key == key && isReachable(it.view) } } ?: "home_top_0"; return nodes.firstOrNull { it.key == targetKey && isReachable(it.view) }?.let { FocusAction.Target(it) } ?: FocusAction.Target(candidate) }
        return candidate?.let { FocusAction.Target(it) }
    }

    /**
     * Two extra attempts at 32 and 80 ms, each skipped if the epoch changed, the view is
     * unreachable or it already has focus.
     */
    private fun scheduleFocusRetries(node: Node, epoch: Int, preferredKey: String?, origin: String) {
        longArrayOf(32L, 80L).forEach { delay -> node.view.postDelayed({ if (epoch == focusEpoch && isReachable(node.view) && !node.view.isFocused) focusView(node.view) }, delay) }
    }
}
