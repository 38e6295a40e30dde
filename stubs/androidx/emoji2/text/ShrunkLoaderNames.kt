/*
 * Stand-ins for the shrunk emoji2 names in the background font load that DispatchRunnable kind 7
 * runs (the body of EmojiCompatInitializer's default loader), over the served emoji2 classes:
 * d_2.g_2 = EmojiCompat.MetadataRepoLoaderCallback (a = onFailed), b_2 = the default config
 * (companion a = DefaultEmojiCompatConfig.create, a = its metadata loader), i_2.b_2 = the font
 * request loader (d = lock, f = the executor it loads on, a = load), e_2 = the callback that hands
 * the result on and then shuts the load's executor down.
 */
package androidx.emoji2.text

import android.content.Context
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

class d_2 {
    abstract class g_2 : EmojiCompat.MetadataRepoLoaderCallback() {
        fun a(throwable: Throwable) = onFailed(throwable)
    }
}

class b_2(@JvmField val a: i_2.b_2) {
    companion object {
        @JvmStatic
        fun a(context: Context): b_2? = DefaultEmojiCompatConfig.create(context)?.let { b_2(i_2.b_2(it)) }
    }
}

class i_2 {
    class b_2(private val config: FontRequestEmojiCompatConfig) {
        @JvmField
        val d = Any()

        @JvmField
        var f: Executor? = null

        fun a(callback: EmojiCompat.MetadataRepoLoaderCallback) {
            synchronized(d) { f?.let { config.setLoadingExecutor(it) } }
            config.metadataRepoLoader.load(callback)
        }
    }
}

class e_2(private val callback: d_2.g_2, private val executor: ThreadPoolExecutor) : EmojiCompat.MetadataRepoLoaderCallback() {
    override fun onLoaded(metadataRepo: MetadataRepo) = try { callback.onLoaded(metadataRepo) } finally { executor.shutdown() }

    override fun onFailed(throwable: Throwable?) = try { callback.onFailed(throwable) } finally { executor.shutdown() }
}
