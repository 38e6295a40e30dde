/*
 * Holds a context, an OkHttp client and a base URL, and defines the Snapshot type for wallpaper
 * data.
 */
package app.network

import android.content.Context
import okhttp3.OkHttpClient

// ── WallpaperRepository ────────────────────────────────────────────────
class WallpaperRepository(
    context: Context,
    private val client: OkHttpClient,
    private val baseUrl: String
) {
    private val appContext = context.applicationContext

    /**
     * Pairs a version number with the wallpaper list, kept as unparsed JSON text.
     */
    data class Snapshot(
        val version: Long,
        val wallpapersJson: String
    )
}
