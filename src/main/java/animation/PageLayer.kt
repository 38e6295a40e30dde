package animation

/**
 * A page that TvScreenScaler may replace with a bitmap snapshot during a page turn: it is frozen
 * only while not busy, and release() is called once the turn is over.
 */
interface PageLayer {
    val isBusy: Boolean

    fun release()
}
