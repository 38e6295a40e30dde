/*
 * Stand-in for a shrunk OkHttp name that TaskRunnable kind 5 uses, over the OkHttp 4.12 that the
 * build serves: g_2 = a call handed to a worker to be sent, b() = execute it for its effect (the
 * response is closed at once; a failure is thrown to the caller).
 */
package okhttp3

class g_2(private val call: Call) {
    fun b() {
        call.execute().close()
    }
}
