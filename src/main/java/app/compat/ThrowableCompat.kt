/*
 * Adds one throwable to another's suppressed list. When the Android SDK level is known and below
 * 19 it uses the inherited helper; otherwise it calls addSuppressed by reflection and ignores any
 * failure.
 */
package app.compat

import throwables.SuppressionHelper

open class ThrowableCompat : SuppressionHelper() {
    final override fun addSuppressedSafely(cause: Throwable, exception: Throwable) {
        val sdk = SdkIntHolder.sdkInt
        if (sdk != null && sdk < 19) {
            super.addSuppressedSafely(cause, exception)
            return
        }
        try {
            val method = Throwable::class.java.getDeclaredMethod("addSuppressed", Throwable::class.java)
            method.invoke(cause, exception)
        } catch (e: Exception) {
        }
    }

    object SdkIntHolder {
        /**
         * Null when the Build class is absent or the value is not a positive Int, so non-Android
         * runtimes take the reflective path.
         */
        val sdkInt: Int? = try {
            val field = Class.forName("android.os.Build\$VERSION").getField("SDK_INT")
            field.get(null) as? Int
        } catch (e: Throwable) {
            null
        }.let { value ->
            if (value != null && value > 0) value else null
        }
    }
}
