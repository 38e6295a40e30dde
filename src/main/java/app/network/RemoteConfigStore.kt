/*
 * Keeps an application context, an OkHttp client and a base URL, and offers no operations of its
 * own.
 */
package app.network

import android.content.Context
import okhttp3.OkHttpClient

class RemoteConfigStore(
    context: Context,
    private val client: OkHttpClient,
    private val baseUrl: String
) {
    @Suppress("unused")
    private val appContext = context.applicationContext
}
