/*
 * Stand-in for ExoPlayer's Util.SDK_INT under the name app/io/MediaUtilKt reads: the device's
 * Android API level.
 */
package app.io

object SdkInfo {
    @JvmField
    val sdkInt: Int = android.os.Build.VERSION.SDK_INT
}
