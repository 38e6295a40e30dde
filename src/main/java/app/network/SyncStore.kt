/*
 * Keeps an application context, an OkHttp client and a base URL, and defines no operations.
 */
package app.network

import android.content.Context
import okhttp3.OkHttpClient

class SyncStore(
    context: Context,
    private val client: OkHttpClient,
    private val baseUrl: String
) {
    @Suppress("unused")
    private val appContext = context.applicationContext
}
