/*
 * Where the screensaver clock can sit: the six position names that the settings store, and the
 * gravity and margins (left, top, right, bottom) the view applies for one.
 */
package app.screensaver

object ClockPositions {
    val ALL: Set<String> = setOf("top_left", "top_center", "top_right", "bottom_left", "bottom_right", "center")

    data class Placement(val gravity: Int, val left: Int, val top: Int, val right: Int, val bottom: Int)
}
