/*
 * Stand-ins for the shrunk emoji2 names in the background font load that DispatchRunnable kind 7
 * runs (the body of EmojiCompatInitializer's default loader), over the served emoji2 classes:
 * d_2.g_2 = EmojiCompat.MetadataRepoLoaderCallback (a = onFailed), b_2 = the default config
 * (companion a = DefaultEmojiCompatConfig.create, a = its metadata loader), i_2.b_2 = the font
 * request loader (d = lock, f = the executor it loads on, a = load), e_2 = the callback that hands
 * the result on and then shuts the load's executor down. BackgroundTask kind 17 runs the loader's
 * createMetadata body with i_2.b_2's a = its context, h = the waiting callback (a = onFailed,
 * b = onLoaded), d() = retrieveFontInfo and b() = cleanUp, and j_2 = MetadataRepo.create over the
 * font buffer whose metadata list was read.
 */
package androidx.emoji2.text

import android.content.Context
import android.graphics.Typeface
import androidx.core.provider.FontsContractCompat
import app.boot.Mp4Metadata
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

        private val loader: Any get() = config.metadataRepoLoader

        private val loaderClass: Class<*> get() = loader.javaClass

        private fun field(name: String): Any? =
            loaderClass.getDeclaredField(name).apply { isAccessible = true }.get(loader)

        private fun call(name: String): Any? =
            loaderClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(loader)

        val a: Context get() = field("mContext") as Context

        val h: Listener? get() = (field("mCallback") as EmojiCompat.MetadataRepoLoaderCallback?)?.let(::Listener)

        fun d(): FontsContractCompat.FontInfo = call("retrieveFontInfo") as FontsContractCompat.FontInfo

        fun b() {
            call("cleanUp")
        }

        class Listener(private val callback: EmojiCompat.MetadataRepoLoaderCallback) {
            fun a(throwable: Throwable) = callback.onFailed(throwable)

            fun b(metadataRepo: MetadataRepo) = callback.onLoaded(metadataRepo)
        }
    }
}

fun j_2(typeface: Typeface, metadata: Mp4Metadata): MetadataRepo =
    MetadataRepo.create(typeface, metadata.buffer.duplicate().apply { position(0) })

class e_2(private val callback: d_2.g_2, private val executor: ThreadPoolExecutor) : EmojiCompat.MetadataRepoLoaderCallback() {
    override fun onLoaded(metadataRepo: MetadataRepo) = try { callback.onLoaded(metadataRepo) } finally { executor.shutdown() }

    override fun onFailed(throwable: Throwable?) = try { callback.onFailed(throwable) } finally { executor.shutdown() }
}
