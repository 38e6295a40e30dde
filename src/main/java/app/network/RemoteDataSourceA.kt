/*
 * Holds a Context, an OkHttp client and a base URL, with no other members.
 */
package app.network

import android.content.Context
import okhttp3.OkHttpClient

class RemoteDataSourceA(
    val context: Context,
    internal val httpClient: OkHttpClient?,
    internal val baseUrl: String
)
