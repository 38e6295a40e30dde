/*
 * The outcome of one boost: the privilege it ran with, how many background apps it stopped, the
 * running memory it freed in MB, and the message shown to the user.
 */
package app.boost

import com.sydavex.launcher.platform.boost.BoostPrivilegeMode

data class BoostResult(
    val type: BoostPrivilegeMode,
    val count: Int,
    val freed: Long,
    val message: String,
)
