/*
 * Stand-ins for shrunk OkHttp names that the network code uses, over the OkHttp 4.12 that the
 * build serves: s_2 = OkHttpClient, u_2 = a call made from a client and a request (d = newCall,
 * b() = execute), x_2.a = RequestBody.create(media type, text).
 */
package okhttp3

import okhttp3.RequestBody.Companion.toRequestBody

typealias s_2 = OkHttpClient

class u_2(private val call: Call) {
    fun b(): Response = call.execute()

    companion object {
        @JvmStatic
        fun d(client: OkHttpClient, request: Request): u_2 = u_2(client.newCall(request))
    }
}

object x_2 {
    @JvmStatic
    fun a(contentType: MediaType?, content: String): RequestBody = content.toRequestBody(contentType)
}
