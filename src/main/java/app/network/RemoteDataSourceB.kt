/*
 * Same fields as RemoteDataSourceA: a Context, an OkHttp client and a base URL.
 */
package app.network

import android.content.Context
import okhttp3.OkHttpClient

class RemoteDataSourceB(
    val context: Context,
    internal val httpClient: OkHttpClient?,
    internal val baseUrl: String
)
