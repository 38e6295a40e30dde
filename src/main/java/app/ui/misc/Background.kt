/*
 * Closed hierarchy of backdrop choices, so a when over it must cover every case; colours and
 * sources are held as unparsed strings.
 */
package app.ui.misc

/**
 * The wallpaper backdrop resolved for the current theme.
 *
 * [NoBackground] is the escape hatch for "keep the host wallpaper visible" setups.
 */
sealed class Background {

    /** Flat solid colour. */
    data class Solid(val color: String) : Background()

    /** A two-stop gradient with start/end colours. */
    data class Gradient(val start: String, val end: String) : Background()

    /** A bundled built-in gradient picked by [id]. */
    data class BuiltinGradient(val id: String) : Background()

    /** A user image wallpaper. */
    data class Image(val source: String) : Background()
    /**
     * Backdrop tied to a video, held only as its source string; no frame position is stored.
     */
    data class VideoFrame(val source: String) : Background()

    /**
     * No painted backdrop — the launcher window stays transparent so whatever is behind it (the
     * host wallpaper) shows through.
     */
    object NoBackground : Background()
}
