/*
 * Groups small stateless static helpers for arithmetic, string building, regex, JSON, threads and
 * text views. It also implements several interfaces through the instance methods b, a and apply.
 * The StringBuilder helpers change the builder passed in rather than making a new one.
 */
package app.platform

import D0.G_2
import android.graphics.Color
import android.widget.TextView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.mediacodec.a_2
import com.google.android.exoplayer2.mediacodec.b_2
import com.umeng.commonsdk.debug.UMLogUtils
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import java.util.concurrent.TimeoutException
import org.json.JSONObject

internal class AppHelpers : D0.d_2.b_2, D1.g_2, b_2 {
    companion object {
        @JvmStatic
        fun scaleAndOffset(value: Float, origin: Float, scale: Float, offset: Float): Float {
            return (value - origin) * scale + offset
        }

        @JvmStatic
        fun hashTimesFactor(text: String, seed: Int, factor: Int): Int {
            return (seed + text.hashCode()) * factor
        }

        @JvmStatic
        fun addSlotAndSum(prefix: String, index: Int, host: HomeRecommendationBinder, code: Int, key: String, current: Int, step: Int): Int {
            host.remapSlot(code, "$prefix$index", key)
            return current + step
        }

        @JvmStatic
        fun concatLong(value: Long, prefix: String): String {
            return prefix + value
        }

        @JvmStatic
        fun regexReplace(pattern: String, input: String, replacement: String): String {
            return pattern.toRegex().replace(input, replacement)
        }

        @JvmStatic
        fun appendUrl(url: String, builder: StringBuilder): String {
            builder.append(UMLogUtils.makeUrl(url))
            return builder.toString()
        }

        @JvmStatic
        fun appendIntAndString(builder: StringBuilder, number: Int, text: String): String {
            builder.append(number)
            builder.append(text)
            return builder.toString()
        }

        @JvmStatic
        fun appendStringAndChar(builder: StringBuilder, text: String, ch: Char): String {
            builder.append(text)
            builder.append(ch)
            return builder.toString()
        }

        @JvmStatic
        fun appendTwoStrings(builder: StringBuilder, first: String, second: String): String {
            builder.append(first)
            builder.append(second)
            return builder.toString()
        }

        @JvmStatic
        fun appendBoolAndChar(builder: StringBuilder, flag: Boolean, ch: Char): String {
            builder.append(flag)
            builder.append(ch)
            return builder.toString()
        }

        @JvmStatic
        fun optTrimmedString(json: JSONObject, key: String, name: String): String {
            return json.optString(key).trim().toString()
        }

        @JvmStatic
        fun newDaemonThread(runnable: Runnable, name: String, daemon: Boolean): Thread {
            // The daemon flag is set while the thread is still unstarted, because Java rejects
            // setDaemon after start(). The caller must start the thread itself.
            return Thread(runnable, name).apply { this.setDaemon(daemon) }
        }

        @JvmStatic
        fun setTextWithRgb(view: TextView, text: String, r: Int, g: Int, b: Int) {
            view.text = text
            view.setTextColor(Color.rgb(r, g, b))
        }

        @JvmStatic
        fun regexMatches(pattern: String, input: String): Boolean {
            return pattern.toRegex().matches(input)
        }

        @JvmStatic
        fun trimWithCheck(value: String, paramName: String, text: String): String {
            return text.trim().toString()
        }

        @JvmStatic
        fun stageName(stage: Int): String {
            // Values outside 1 to 6 return the four-letter text "null", not a null reference.
            return when (stage) {
                1 -> "INITIALIZE"
                2 -> "RESOURCE_CACHE"
                3 -> "DATA_CACHE"
                4 -> "SOURCE"
                5 -> "ENCODE"
                6 -> "FINISHED"
                else -> "null"
            }
        }
    }

    override fun b(o: Any?): Int {
        // Casts the argument to a_2, so any other type throws ClassCastException. Returns 1 when
        // its a string starts with "OMX.google" and 0 otherwise.
        val codec = (o as a_2).a
        return if (codec.startsWith("OMX.google")) 1 else 0
    }

    override fun a(listener: G_2.a_2) {
        // Wraps a TimeoutException in an ExoPlaybackException with the timeout error code and passes
        // it to the listener's k method.
        val error = ExoPlaybackException.createForUnexpected(RuntimeException(TimeoutException("Player release timed out.")), PlaybackException.ERROR_CODE_TIMEOUT)
        listener.k(error)
    }

    override fun apply(o: Any?): Any? {
        // A null argument passes through as null; a non-null object of another type throws
        // ClassCastException.
        return (o as P0.j_2?)
    }
}
