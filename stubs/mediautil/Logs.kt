/*
 * Stand-in for the player library's shrunk log helper (ExoPlayer's util.Log) as TaskRunnable
 * kind 11 calls it: error writes an error line with its throwable through the served library.
 */
package mediautil

import com.google.android.exoplayer2.util.Log

object Logs {
    fun error(message: String, error: Throwable) = Log.e("ExoPlayerImpl", message, error)
}
