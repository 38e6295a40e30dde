/*
 * The install channel that requests and reports carry, kept in the xile_install_attribution
 * preferences under install_channel. Engineering mode (BackdoorActivity) changes it.
 */
package app.channel

import android.content.Context

object ChannelManager {
    private const val PREFS = "xile_install_attribution"
    private const val KEY = "install_channel"
    private const val DEFAULT_CHANNEL = "default"

    fun getDefaultChannel(context: Context): String = DEFAULT_CHANNEL

    fun getChannel(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_CHANNEL

    fun setChannel(context: Context, channel: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, channel).commit()
    }

    /** Stores the given channel (the default one when blank) and returns what was stored. */
    fun applySubChannel(context: Context, subChannel: String): String {
        val channel = subChannel.trim().ifEmpty { getDefaultChannel(context) }
        setChannel(context, channel)
        return channel
    }
}
