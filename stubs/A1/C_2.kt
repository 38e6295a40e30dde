/*
 * Stand-in for the player library's shrunk Util as ActionClickListener2's track row uses it:
 * a = Util.areEqual of the served ExoPlayer 2.19.1.
 */
package A1

import com.google.android.exoplayer2.util.Util

object C_2 {
    @JvmStatic
    fun a(first: Any?, second: Any?): Boolean = Util.areEqual(first, second)
}
