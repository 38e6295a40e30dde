/*
 * Stand-in for the shrunk nested name EmojiCompatInitializer.b_2 that DispatchRunnable kind 7 casts
 * to: emoji2's background default loader (a = its context). The served EmojiCompatInitializer can't
 * carry the shrunk nested name, so the dispatcher imports this one.
 */
package androidx.emoji2.text.loader

import android.content.Context

class EmojiCompatInitializer {
    class b_2(@JvmField val a: Context)
}
