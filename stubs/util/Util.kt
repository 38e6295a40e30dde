/*
 * Stand-in for ExoPlayer's Util under the name R/MultiSourceHolder imports: sdkInt is the device's
 * Android API level.
 */
package util

object Util {
    @JvmField
    val sdkInt: Int = android.os.Build.VERSION.SDK_INT
}
