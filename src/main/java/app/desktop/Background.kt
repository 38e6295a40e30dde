/*
 * Closed set of background kinds, so a when over Background can cover every case without an else
 * branch.
 */
package app.desktop

sealed class Background {
    object Empty : Background()
    object Transparent : Background()
    data class Solid(val hex: String) : Background()
    data class Gradient(val start: String, val end: String, val angle: Int) : Background()
}
