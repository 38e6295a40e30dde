/*
 * Wraps one untyped value and serves several roles, each casting value to the type it needs. The
 * ViewModel factory methods use an array of ViewModelInitializer, the loader methods an array of
 * SequenceableLoader, encode an ArrayPool, and the track-name helpers Resources. A method used
 * with another kind of value fails on its cast. The loader methods treat Long.MIN_VALUE as a child
 * that has finished loading.
 */
package R

import android.content.res.Resources
import android.text.TextUtils
import android.util.SparseArray
import androidx.lifecycle.A_2
import androidx.lifecycle.ViewModel
import com.google.android.exoplayer2.source.SequenceableLoader
import container.SizedContainer
import encoding.Encoder
import encoding.Options
import media.Format
import pool.ArrayPool
import provider.Provider
import util.Util
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.HashMap
import java.util.Locale

public class MultiSourceHolder(public val value: Any?) : A_2.a_2, SequenceableLoader, Encoder, Provider {
    public constructor(kind: Int) : this(
        when (kind) {
            4 -> SizedContainer(5)
            5 -> SparseArray<Any>()
            else -> HashMap<Any, Any>().apply { HashMap<Any, Any>() }
        }
    )

    public constructor(resources: Resources) : this(resources as Any?)

    public constructor(vararg initializers: ViewModelInitializer<*>) : this(initializers as Any?)

    /**
     * Always throws, so creation only works through b, which receives the extras.
     */
    public override fun <T : ViewModel> a(modelClass: Class<T>): T =
        throw UnsupportedOperationException(
            "Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.",
        )

    /**
     * Scans every initializer and compares classes by identity, so when several match, the last
     * result wins. Throws IllegalArgumentException when none matches or the match returns null.
     */
    public override fun <T : ViewModel> b(modelClass: Class<T>, extras: CreationExtras): T {
        var viewModel: ViewModel? = null
        for (initializer in value as Array<ViewModelInitializer<*>>) {
            if (initializer.modelClass !== modelClass) continue
            val invokedViewModel = initializer.initializer.invoke(extras)
            viewModel = invokedViewModel as ViewModel?
        }
        require(viewModel != null) { "No initializer set for given class ${modelClass.name}" }
        return viewModel as T
    }

    /**
     * True when at least one child loader is still loading, and false for an empty array.
     */
    override fun isLoading(): Boolean = (value as Array<SequenceableLoader>).any { it.isLoading() }

    /**
     * Copies the stream into the file through a pooled 65536-byte buffer. Returns true only when
     * copying and the first close succeed; an IOException yields false. The buffer goes back to
     * the pool on every path.
     */
    override fun encode(data: Any, file: File, options: Options): Boolean {
        val dataToEncode = data as InputStream
        val arrayPool = value as ArrayPool
        val buffer = arrayPool.get(ByteArray::class.java, 65536) as ByteArray
        var isSuccess = false
        var os: OutputStream? = null
        try {
            os = FileOutputStream(file)
            var read: Int
            while (dataToEncode.read(buffer).also { read = it } != -1) {
                os.write(buffer, 0, read)
            }
            os.close()
            isSuccess = true
        } catch (e: IOException) { } finally {
            if (os != null) {
                try {
                    os.close()
                } catch (e: IOException) { }
            }
            arrayPool.put(buffer)
        }
        return isSuccess
    }

    /**
     * Joins the language's display name (empty for a missing or "und" language) with the role
     * labels. If both are empty it falls back to format.label, and otherwise returns an empty
     * string.
     */
    public fun getTrackName(format: Format): String {
        val string =
            if (TextUtils.isEmpty(format.language) || "und" == format.language) {
                ""
            } else if (Util.sdkInt >= 21) {
                Locale.forLanguageTag(format.language).getDisplayName()
            } else {
                Locale(format.language).getDisplayName()
            }
        var string2 = joinNonEmpty(string, buildRoleFlags(format))
        if (TextUtils.isEmpty(string2)) {
            if (!TextUtils.isEmpty(format.label)) {
                string2 = format.label.orEmpty()
            } else {
                return ""
            }
        }
        return string2
    }

    /**
     * Takes the minimum over unfinished children. For example, children at 500, MIN_VALUE and 200
     * give 200, and a set where every child is finished gives MIN_VALUE.
     */
    override fun getNextLoadPositionUs(): Long {
        var minPositionUs = Long.MAX_VALUE
        for (loader in value as Array<SequenceableLoader>) {
            val nextLoadPositionUs = loader.getNextLoadPositionUs()
            if (nextLoadPositionUs != Long.MIN_VALUE) {
                minPositionUs = minOf(minPositionUs, nextLoadPositionUs)
            }
        }
        return if (minPositionUs == Long.MAX_VALUE) Long.MIN_VALUE else minPositionUs
    }

    /**
     * Each of role bits 2, 4 and 8 adds its own label, and either bit 64 or bit 1024 adds a
     * fourth, joined in that order.
     */
    public fun buildRoleFlags(track: Format): String {
        var buildRoleFlags = ""
        val roleFlags = track.roleFlags
        val resources = value as Resources
        if ((roleFlags and 2) != 0) {
            buildRoleFlags = resources.getString(2131755077)
        }
        if ((roleFlags and 4) != 0) {
            buildRoleFlags = joinNonEmpty(buildRoleFlags, resources.getString(2131755080))
        }
        if ((roleFlags and 8) != 0) {
            buildRoleFlags = joinNonEmpty(buildRoleFlags, resources.getString(2131755079))
        }
        return if ((roleFlags and 1088) != 0) {
            joinNonEmpty(buildRoleFlags, resources.getString(2131755078))
        } else {
            buildRoleFlags
        }
    }

    /**
     * Skips empty items. The first non-empty item is taken as it is, and each later one is merged
     * with the text so far through a two-argument format resource, so ("", "A", "B") gives that
     * format applied to A and B.
     */
    public fun joinNonEmpty(vararg items: String): String {
        var joinedItems = ""
        for (item in items) {
            if (item.isNotEmpty()) {
                if (TextUtils.isEmpty(joinedItems)) {
                    joinedItems = item
                } else {
                    joinedItems = (value as Resources).getString(
                        2131755073,
                        joinedItems,
                        item,
                    )
                }
            }
        }
        return joinedItems
    }

    /**
     * Same rule as getNextLoadPositionUs, applied to buffered positions.
     */
    override fun getBufferedPositionUs(): Long {
        var minPositionUs = Long.MAX_VALUE
        for (loader in value as Array<SequenceableLoader>) {
            val bufferedPositionUs = loader.getBufferedPositionUs()
            if (bufferedPositionUs != Long.MIN_VALUE) {
                minPositionUs = minOf(minPositionUs, bufferedPositionUs)
            }
        }
        return if (minPositionUs == Long.MAX_VALUE) Long.MIN_VALUE else minPositionUs
    }

    /**
     * Repeatedly advances each child whose next load position equals the current minimum or is at
     * or before positionUs. It stops when a pass makes no progress or every child is finished, and
     * returns whether any pass made progress. With children at 100 and 300 and positionUs 150,
     * only the child at 100 advances in a pass.
     */
    override fun continueLoading(positionUs: Long): Boolean {
        var continueLoading = false
        while (true) {
            val nextLoadPositionUs = getNextLoadPositionUs()
            if (nextLoadPositionUs == Long.MIN_VALUE) {
                return continueLoading
            }
            var madeProgressThisIteration = false
            for (loader in value as Array<SequenceableLoader>) {
                val nextLoadPositionUs2 = loader.getNextLoadPositionUs()
                if (nextLoadPositionUs2 == nextLoadPositionUs || (nextLoadPositionUs2 != Long.MIN_VALUE && nextLoadPositionUs2 <= positionUs)) {
                    madeProgressThisIteration = madeProgressThisIteration or loader.continueLoading(positionUs)
                }
            }
            continueLoading = continueLoading or madeProgressThisIteration
            if (!madeProgressThisIteration) {
                return continueLoading
            }
        }
    }

    override fun reevaluateBuffer(positionUs: Long) {
        for (loader in value as Array<SequenceableLoader>) {
            loader.reevaluateBuffer(positionUs)
        }
    }
}
