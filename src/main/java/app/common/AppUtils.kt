/*
 * Combines a resource handler and a set of static helpers. The instance implements several encoder
 * and transcoder interfaces: g unpacks its resource according to the mode fixed at construction
 * and hands the bytes with a file to a_2.b, while l copies the ByteBuffer held by a c_2 value into
 * a BytesResource. The companion offers stateless helpers for spans, view focus, weather checks,
 * value scaling and colour text, plus isTvDevice, which stores its answer in the shared isTvCache
 * field so the device probe runs once until that field is set back to null.
 */
package app.common

import B0.a_2
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.bumptech.glide.load.EncodeStrategy
import g0.Encoder
import g0.Options
import g0.ResourceEncoder
import i0.Resource
import q0.BytesResource
import t0.c_2
import u0.ResourceTranscoder
import v0.e_2
import v0.f_2
import v0.g_2
import java.io.File
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Locale

/**
 * mode is fixed per instance; only g reads it, while l and the other overrides behave the same in
 * every mode.
 */
class AppUtils(val mode: Int) :
    ResourceEncoder,
    Encoder,
    ResourceTranscoder,
    f_2,
    e_2 {

    // The first argument is ignored; only the second one selects the mode.
    constructor(unused: Int, mode: Int) : this(mode)

    override fun a(resource: g_2) {
    }

    /**
     * Calls l on the received resource, whereas a ignores its resource entirely.
     */
    override fun b(resource: g_2) {
        resource.l()
    }

    /**
     * SOURCE is Glide's strategy for caching the incoming source data itself, which fits g passing
     * the bytes on without transforming them.
     */
    override fun e(options: Options): EncodeStrategy = EncodeStrategy.SOURCE

    /**
     * Returns true when a_2.b completes and false when it throws IOException; any other exception
     * propagates, including a ClassCastException when the resource does not fit the mode.
     */
    override fun g(resource: Any, file: File, options: Options): Boolean =
        when (mode) {
            // Mode 0 expects the resource itself to be a ByteBuffer; every other mode value takes
            // the else branch.
            0 -> {
                val buffer = resource as ByteBuffer
                try {
                    a_2.b(buffer, file)
                    true
                } catch (e: IOException) {
                    false
                }
            }

            else -> {
                val gifDrawable = (resource as Resource).get() as c_2
                try {
                    // asReadOnlyBuffer gives a view with its own position and limit, so whatever
                    // a_2.b does to that position leaves the position of d unchanged.
                    val byteBufferCopy = gifDrawable.a.a.a.d.asReadOnlyBuffer()
                    a_2.b(byteBufferCopy, file)
                    true
                } catch (e: IOException) {
                    false
                }
            }
        }

    /**
     * Reads d through the c_2 chain regardless of mode, so the resource must always hold a c_2
     * value.
     */
    override fun l(
        toTranscode: Resource,
        options: Options,
    ): Resource {
        val byteBufferCopy = (toTranscode.get() as c_2).a.a.a.d.asReadOnlyBuffer()
        val safeArray = if (!byteBufferCopy.isReadOnly && byteBufferCopy.hasArray()) {
            a_2.b_2(byteBufferCopy.array(), byteBufferCopy.arrayOffset(), byteBufferCopy.limit())
        } else {
            null
        }
        // The backing array is reused only when it holds exactly the buffer's content.
        val outBytes = if (safeArray != null && safeArray.a == 0 && safeArray.b == safeArray.c.size) {
            byteBufferCopy.array()
        } else {
            // Copies limit() bytes from index 0, so the result covers the whole buffer whatever
            // its current position; the cast binds to Buffer.position instead of the ByteBuffer
            // override that only newer Java versions declare.
            val readOnlyCopy = byteBufferCopy.asReadOnlyBuffer()
            val bytes = ByteArray(readOnlyCopy.limit())
            (readOnlyCopy as Buffer).position(0)
            readOnlyCopy.get(bytes)
            bytes
        }
        return BytesResource(outBytes)
    }

    companion object {
        /**
         * Stays null until isTvDevice finishes once, then holds its true or false answer. Volatile
         * makes a stored value visible across threads, but two early callers can still both run
         * the probe.
         */
        @JvmField
        @Volatile
        var isTvCache: Boolean? = null

        /**
         * Replaces instead of stacking: an existing span of the same class with exactly this
         * start, end and SPAN_EXCLUSIVE_EXCLUSIVE flag is removed first. Setting a bold span on
         * 2..5 twice leaves one, while a bold span on 2..6, or one on 2..5 with other flags,
         * stays.
         */
        @JvmStatic
        fun setExclusiveSpan(spannable: SpannableStringBuilder, span: Any, start: Int, end: Int) {
            for (existing in spannable.getSpans(start, end, span.javaClass)) {
                val spanStart = spannable.getSpanStart(existing)
                val spanEnd = spannable.getSpanEnd(existing)
                val spanFlags = spannable.getSpanFlags(existing)
                if (spanStart == start && spanEnd == end && spanFlags == Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) {
                    spannable.removeSpan(existing)
                }
            }
            spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        /**
         * Walks the tree depth first and turns off focusable-in-touch-mode on clickable views, so
         * a first tap fires the click instead of only taking focus; EditText keeps it because
         * typing needs focus.
         */
        @JvmStatic
        fun clearClickableFocus(view: View?) {
            if (view == null) return

            if (view !is EditText) {
                if (view.isFocusableInTouchMode && (view.isClickable || view.hasOnClickListeners())) {
                    view.isFocusableInTouchMode = false
                }
            }

            // Recursion reaches nested groups, and a null child stops at the guard at the top.
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) {
                    clearClickableFocus(view.getChildAt(index))
                }
            }
        }

        /**
         * Only digits in the city count: "ab12" becomes "12" and passes, while a city with no
         * digits becomes empty and the check fails.
         */
        @JvmStatic
        fun isWeatherValid(city: String, weather: String): Boolean {
            val normalizedCity = buildString {
                city.forEach { char ->
                    if (char.isDigit()) {
                        append(char)
                    }
                }
            }
            // Whitespace-only weather trims to empty and fails, and the placeholder is compared
            // after trimming, so a padded placeholder fails as well.
            val trimmedWeather = weather.trim()
            return normalizedCity.isNotEmpty() &&
                trimmedWeather.isNotEmpty() &&
                trimmedWeather != "天气待更新"
        }

        /**
         * Tries the direct signals first and returns true at the first match, caching it; only a
         * device that fails every check reaches the name matching at the end.
         */
        @JvmStatic
        fun isTvDevice(context: Context): Boolean {
            isTvCache?.let { return it }

            val appContext = context.applicationContext ?: context
            val uiModeManager = appContext.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            val uiModeType = uiModeManager?.currentModeType
            if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true.also { isTvCache = it }
            }

            val pm = appContext.packageManager
            val featureTelevision = pm.hasSystemFeature("android.hardware.type.television")
            val featureLeanback = pm.hasSystemFeature("android.software.leanback")
            val featureLiveTv = pm.hasSystemFeature("android.software.live_tv")
            if (featureTelevision || featureLeanback || featureLiveTv) {
                return true.also { isTvCache = it }
            }

            // SystemProperties is a hidden platform class, so it is reached by reflection; any
            // failure yields an empty string, which matches none of the substrings below.
            val characteristics = runCatching {
                val clazz = Class.forName("android.os.SystemProperties")
                val method = clazz.getMethod("get", String::class.java, String::class.java)
                (method.invoke(null, "ro.build.characteristics", "") as? String).orEmpty()
            }.getOrDefault("")
            if (characteristics.contains("tv", ignoreCase = true) ||
                characteristics.contains("box", ignoreCase = true) ||
                characteristics.contains("stb", ignoreCase = true)
            ) {
                return true.also { isTvCache = it }
            }

            // A device with no telephony, no accelerometer and no reported battery is taken as a
            // TV; any one of these signals moves on to the name checks.
            val hasTelephony = pm.hasSystemFeature("android.hardware.telephony")
            val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            val hasAccelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast just
            // returns its last intent; a missing intent, an absent EXTRA_PRESENT or an exception
            // all count as no battery.
            val hasBattery = runCatching {
                val intent = appContext.registerReceiver(
                    null as BroadcastReceiver?,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                )
                intent?.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false) == true
            }.getOrDefault(false)

            if (!hasTelephony && !hasAccelerometer && !hasBattery) {
                return true.also { isTvCache = it }
            }

            // Locale.ROOT lowercasing keeps the substring matching independent of the user's
            // locale.
            val hardware = Build.HARDWARE.lowercase(Locale.ROOT)
            val model = Build.MODEL.lowercase(Locale.ROOT)
            val board = Build.BOARD.lowercase(Locale.ROOT)
            val device = Build.DEVICE.lowercase(Locale.ROOT)
            val result = hardware.contains("hi3798") ||
                hardware.contains("amlogic") ||
                hardware.contains("mstar") ||
                hardware.contains("rk30") ||
                hardware.contains("rk312") ||
                hardware.contains("rk328") ||
                hardware.contains("rk33") ||
                model.contains("box") ||
                model.contains("mediaq") ||
                model.contains("smarttv") ||
                model.contains("rk312") ||
                board.contains("box") ||
                board.contains("rk312") ||
                device.contains("box") ||
                device.contains("rk312")

            // A false answer is cached too, so later calls skip every check until isTvCache is
            // reset to null.
            return result.also { isTvCache = it }
        }

        // -Float.MAX_VALUE marks an unset value and is passed through unchanged.
        @JvmStatic
        fun scaleByMode(value: Float, mode: Int, scale: Int, maxValue: Int): Float {
            if (value == -Float.MAX_VALUE) {
                return -Float.MAX_VALUE
            }
            // Mode 0 scales by maxValue, mode 1 by scale, mode 2 returns value as is, and other
            // modes return the unset marker. For value 0.5, maxValue 255 and scale 100, mode 0
            // gives 127.5 and mode 1 gives 50.
            val scaleFactor = when (mode) {
                0 -> maxValue.toFloat()
                1 -> scale.toFloat()
                2 -> return value
                else -> return -Float.MAX_VALUE
            }
            return value * scaleFactor
        }

        /**
         * Alpha is scaled to 0..1 with three decimals, and Locale.US keeps a dot as the decimal
         * mark. For 0x80FF0000 the result is rgba(255,0,0,0.502), since 128 / 255 is about
         * 0.50196.
         */
        @JvmStatic
        fun formatRgba(color: Int): String {
            return java.lang.String.format(
                Locale.US,
                "rgba(%d,%d,%d,%.3f)",
                Color.red(color),
                Color.green(color),
                Color.blue(color),
                Color.alpha(color) / 255.0,
            )
        }
    }
}
