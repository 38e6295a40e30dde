/*
 * Holds a Context, an s_2 client and a base URL, with no other members.
 */
package app.network

import android.content.Context
import okhttp3.s_2

class RemoteDataSourceA(
    val context: Context,
    internal val httpClient: s_2?,
    internal val baseUrl: String
)
