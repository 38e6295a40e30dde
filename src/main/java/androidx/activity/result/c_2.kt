/*
 * The network check's connection holder, under the name NetworkDetectPanel and its check steps
 * give it (an app class, despite the package): b is the context, c holds the HTTP connection
 * in flight so that a() can abort it when a new check starts, and e formats an IPv4 address held
 * in an int the way WifiManager and /proc/net/route store it (lowest byte first).
 */
package androidx.activity.result

import android.content.Context
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicReference

class c_2(val b: Context) {
    val c = AtomicReference<HttpURLConnection?>(null)

    /** Disconnects the connection in flight, if any. */
    fun a() {
        c.getAndSet(null)?.let { runCatching { it.disconnect() } }
    }

    companion object {
        /** 0 (no address) gives null. */
        @JvmStatic
        fun e(ip: Int): String? =
            if (ip == 0) null
            else "${ip and 0xff}.${(ip shr 8) and 0xff}.${(ip shr 16) and 0xff}.${(ip ushr 24) and 0xff}"
    }
}
