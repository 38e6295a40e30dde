/*
 * Gathers standalone helpers used across the launcher; they keep no state of their own. The text
 * helpers share one normalization path: cleanText trims input and resolves aliases, and
 * resolveTemplateId, matchesSnapshotTemplate and matchesWifiId compare only cleaned values.
 * isRegionMatch builds on isValidPathOrUrl and the wallpaper helpers to compare a video source
 * with the configured background. Other helpers compare launcher states and snapshots, map network
 * failures to ApiException codes, dispatch detach callbacks through a view tree, trim the
 * screensaver cache and build codec setup buffers; the rest are small precondition, array and list
 * wrappers.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:JvmName("AppUtilsKt")

package app.numeric

import app.io.CancelButtonListener
import app.desktop.DesktopBgConfig
import app.desktop.DesktopSubScreenSnapshot
import app.platform.AppHelpers
import app.wallpaper.WallpaperUtils
import app.network.UrlResolver
import app.launcher.theme.ThemePresets
import app.sorting.SelectorComparator
import app.packages.FileKindFilter
import app.screensaver.CacheFileFilter
import app.screensaver.FileList
import ui.pooling.ListenerHolder
import com.sydavex.launcher.core.network.ApiException
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherState
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.descendants
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import java.util.Collections
import kotlin.collections.builders.ListBuilder
import kotlin.random.Random

/**
 * Returns an immutable one-element list, so callers cannot add to it.
 */
fun singletonOf(element: Any?): List<Any?> = Collections.singletonList(element)

/**
 * Both bounds are inclusive. When end is below Int.MAX_VALUE, end + 1 is a valid exclusive bound.
 * Otherwise the range is shifted down by one and the result shifted back, so [5, MAX_VALUE] draws
 * from [4, MAX_VALUE) and adds 1. Only the full Int range falls through to plain nextInt().
 */
fun Random.Default.nextIntInRange(range: IntRange): Int {
    if (range.isEmpty()) throw IllegalArgumentException("Cannot get random in empty range: $range")
    val start = range.first
    val end = range.last
    return when {
        end < Int.MAX_VALUE -> nextInt(start, end + 1)
        start > Int.MIN_VALUE -> nextInt(start - 1, end) + 1
        else -> nextInt()
    }
}

/**
 * Empty or whitespace-only input returns "" without calling resolveAlias. orEmpty also turns a
 * null result into "".
 */
fun cleanText(text: String): String {
    return text.trim().takeIf { it.isNotEmpty() }?.let(ThemePresets::resolveAlias).orEmpty()
}

/**
 * Null or blank input gives "#454545", and "#222222" in any letter case is also replaced by it.
 * For example, " #abc " becomes "#abc".
 */
fun normalizeColor(color: String?): String {
    val value = color?.trim().takeIf { !it.isNullOrEmpty() } ?: "#454545"
    return if (value.equals("#222222", ignoreCase = true)) "#454545" else value
}

/**
 * Returns false unless both states are on HOME and the marquee actually changed.
 */
fun isHomeScreenOnlyChange(state: LauncherState?, next: LauncherState): Boolean {
    if (state == null || state.screen != LauncherScreen.HOME || next.screen != LauncherScreen.HOME) return false
    if (state.desktopState.marquee == next.desktopState.marquee) return false
    // True when the states differ only in marquee, focused key and revision.
    return state.copy(
        desktopState = state.desktopState.copy(marquee = next.desktopState.marquee),
        focusedKey = next.focusedKey,
        revision = next.revision,
    ) == next
}

/**
 * The comparison is case-sensitive, so only the exact strings "GET" and "HEAD" count as
 * non-writing.
 */
fun isWriteMethod(method: String): Boolean = !method.equals("GET") && !method.equals("HEAD")

/**
 * With validation on, a blank or empty snapshot id resolves to the cleaned template id, so it
 * always matches. For example, ("", "", true) compares "minimal" with "minimal".
 */
fun matchesSnapshotTemplate(templateId: String, snapshotTemplateId: String, validate: Boolean): Boolean {
    if (!validate) return true
    val clean = cleanText(templateId).ifBlank { "minimal" }
    return resolveTemplateId(snapshotTemplateId, clean) == clean
}

/**
 * Quotes and spaces are stripped from both ends. The "<unknown ssid>" and "0x" placeholders, in
 * any case, become "" just like blank input.
 */
fun cleanSsid(ssid: String?): String {
    val value = ssid?.trim('"', ' ').orEmpty()
    return value.takeIf { it.isNotBlank() && !it.equals("<unknown ssid>", true) && !it.equals("0x", true) }.orEmpty()
}

/**
 * True only when not forced, a non-blank stored id differs from the next id, and the candidate
 * equals the stored id after cleaning.
 */
fun matchesWifiId(candidate: String, storedId: String, nextId: String, force: Boolean): Boolean {
    val stored = cleanText(storedId)
    val next = cleanText(nextId)
    val snapshot = cleanText(candidate)
    return !force && stored.isNotBlank() && stored != next && snapshot == stored
}

/**
 * The input must be a non-default remote URL after the video prefix is stripped, and either the
 * raw or the stripped form must be a video URL. Only then is it compared with bgImage, or with
 * localImagePath when bgImage is blank.
 */
fun isRegionMatch(input: String, config: DesktopBgConfig): Boolean {
    val clean = WallpaperUtils.stripVideoPrefix(input).takeIf { it.isNotBlank() && it != "default" } ?: return false
    if (!isValidPathOrUrl(clean) || (!WallpaperUtils.isVideoUrl(input) && !WallpaperUtils.isVideoUrl(clean))) return false
    val currentSpec = config.bgImage.ifBlank { config.localImagePath }
    return currentSpec.isNotBlank() && isValidPathOrUrl(currentSpec) && WallpaperUtils.isSameWallpaper(clean, currentSpec)
}

/**
 * Returns null unless the update is notModified, its policy is known, and enabled or isPro
 * changed. The merged snapshot takes version, enabled and isPro from the update and keeps
 * everything else from the receiver.
 */
fun DesktopSubScreenSnapshot.diffBannerState(updated: DesktopSubScreenSnapshot): DesktopSubScreenSnapshot? {
    if (!updated.notModified || !updated.policyKnown || enabled == updated.enabled && isPro == updated.isPro) return null
    return DesktopSubScreenSnapshot(
        version = updated.version,
        enabled = updated.enabled,
        notModified = notModified,
        banners = banners,
        featuredSlots = featuredSlots,
        isPro = updated.isPro,
        policyKnown = policyKnown,
    )
}

/**
 * Removes a leading single-letter tag such as "A: " and a trailing "(A:)", in ASCII or full-width
 * punctuation. "A: Movies (B:)" becomes "Movies". An empty result or the literal text "null" gives
 * null.
 */
fun stripLabelDecoration(label: String?): String? = label
    ?.trim()
    ?.let { AppHelpers.regexReplace("^[A-Za-z]\\s*[:：]\\s*", it, "") }
    ?.let { AppHelpers.regexReplace("\\s*[（(]\\s*[A-Za-z]\\s*[:：]\\s*[）)]$", it, "") }
    ?.trim()
    ?.takeIf { it.isNotEmpty() && it != "null" }

@Suppress("NOTHING_TO_INLINE")
internal inline fun Throwable.addSuppressed(exception: Throwable) {
    // A throwable is never recorded as suppressed by itself.
    if (this !== exception) {
        O2.b_2.a.a(this, exception)
    }
}

/**
 * Every throwable becomes an ApiException with first argument 0. Timeouts use -1003,
 * unreachable-host failures use -1002 and anything else uses -1004. An existing ApiException is
 * passed through unchanged.
 */
fun Throwable.toDiagnosticSummary(): String = when (this) {
    is ApiException -> this
    is SocketTimeoutException -> ApiException(0, -1003, message.orEmpty())
    else -> if (this is UnknownHostException || this is ConnectException || this is NoRouteToHostException) {
        ApiException(0, -1002, message.orEmpty())
    } else {
        ApiException(0, -1004, message.orEmpty())
    }
}.diagnosticSummary()

// Penalty for runs of five or more equal cells along each line of the grid.
@Suppress("UNCHECKED_CAST")
internal fun penaltyRule1(grid: CancelButtonListener, columns: Boolean): Int {
    val outer = if (columns) grid.height else grid.width
    val inner = if (columns) grid.width else grid.height
    var count = 0
    // Each line starts with length 0, so if the first cell happens to equal the -1 sentinel, the
    // run still counts as one cell. A run of length n ≥ 5 adds n - 2; a run of 6 adds 4.
    repeat(outer) { line ->
        var previous = (-1).toByte()
        var length = 0
        repeat(inner) { position ->
            val bytes = grid.bytes as Array<ByteArray>
            val value = if (columns) bytes[line][position] else bytes[position][line]
            if (value == previous) {
                length++
            } else {
                if (length >= 5) count += length - 2
                previous = value
                length = 1
            }
        }
        // A run that reaches the end of a line is scored here, because only a value change scores
        // inside the loop.
        if (length >= 5) count += length - 2
    }
    return count
}

// A missing bundle counts as one without page and page size.
fun isSamePageBundle(first: Bundle?, second: Bundle?): Boolean {
    // Identity also covers both being null, so the null branches below only see one missing
    // bundle.
    if (first === second) return true
    if (first == null) {
        return second!!.getInt("android.media.browse.extra.PAGE", -1) == -1 &&
            second.getInt("android.media.browse.extra.PAGE_SIZE", -1) == -1
    }
    if (second == null) {
        return first.getInt("android.media.browse.extra.PAGE", -1) == -1 &&
            first.getInt("android.media.browse.extra.PAGE_SIZE", -1) == -1
    }

    return first.getInt("android.media.browse.extra.PAGE", -1) == second.getInt("android.media.browse.extra.PAGE", -1) &&
        first.getInt("android.media.browse.extra.PAGE_SIZE", -1) == second.getInt("android.media.browse.extra.PAGE_SIZE", -1)
}

@Suppress("NOTHING_TO_INLINE")
internal inline fun <T> Array<out T>.toList(): List<T> = asList()

internal fun randomRangeError(from: Number, until: Number): String = "Random range is empty: [$from, $until)."

internal fun <E> buildList(builder: ListBuilder<E>): List<E> {
    return builder.build()
}

// Codec setup data: the identification header, the pre-skip in nanoseconds and the seek pre-roll.
fun createCodecHeaders(opusIdHeader: ByteArray): ArrayList<ByteArray> {
    // The pre-skip is read little-endian from bytes 10 and 11 and converted at 48,000 per second.
    // For example, 312 gives 312 × 10⁹ / 48,000 = 6,500,000 ns. The second buffer holds this value
    // and the third holds a fixed 80,000,000 ns, both as native-order longs.
    val preSkip = (opusIdHeader[11].toInt() and 0xFF shl 8) or (opusIdHeader[10].toInt() and 0xFF)
    val preSkipNs = preSkip * 1_000_000_000L / 48_000L
    return arrayListOf(
        opusIdHeader,
        ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(preSkipNs).array(),
        ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(80_000_000L).array(),
    )
}

/**
 * Returns endInclusive when start is NaN, and NaN when both are numbers that differ. Otherwise it
 * returns start: for (2.0, 2.0) or (2.0, NaN) the result is 2.0.
 */
internal fun firstNonNaN(start: Double, endInclusive: Double): Double = when {
    start.isNaN() -> endInclusive
    !endInclusive.isNaN() && start != endInclusive -> Double.NaN
    else -> start
}

fun View.runViewDetachCallbacks() {
    // The lazy iterator yields the view itself first, then every descendant when it is a
    // ViewGroup.
    val views = iterator<View> {
        yield(this@runViewDetachCallbacks)
        if (this@runViewDetachCallbacks is ViewGroup) {
            yieldAll(this@runViewDetachCallbacks.descendants)
        }
    }
    while (views.hasNext()) {
        val currentView = views.next()
        // Tag slot that keeps the view's listener holder.
        val holder = currentView.getTag(2131361967) as ListenerHolder? ?: ListenerHolder().also {
            currentView.setTag(2131361967, it)
        }
        // Listeners run from last to first.
        for (index in (holder.listeners.lastIndex downTo 0)) {
            holder.listeners[index].onDetach()
        }
    }
}

internal fun requireCondition(message: String, value: Boolean) {
    if (!value) throw IllegalArgumentException(message)
}

internal fun requireNotNullValue(value: Any?) {
    requireNotNull(value, "Argument must not be null")
}

internal fun requireNotNull(value: Any?, message: String) {
    if (value == null) throw NullPointerException(message)
}

internal fun checkNotNull(value: Any?, message: String) {
    if (value == null) throw NullPointerException(message)
}

internal fun requireAll(vararg args: (Any?) -> Any?): SelectorComparator {
    // At least one callback is required.
    if (args.size <= 0) throw IllegalArgumentException("Failed requirement.")
    return SelectorComparator(args, 0)
}

fun <T : Comparable<T>> compareNullable(left: T?, right: T?): Int {
    // The identity check also handles both values being null. Otherwise null sorts before any
    // value.
    if (left === right) return 0
    return when {
        left == null -> -1
        right == null -> 1
        else -> left.compareTo(right)
    }
}

@Suppress("NOTHING_TO_INLINE")
internal inline fun <T> Array<out T>.copyRange(fromIndex: Int, newOffset: Int, endIndex: Int, destination: Array<T>) {
    // The copied element count is endIndex - fromIndex, placed at newOffset in the destination.
    java.lang.System.arraycopy(this, fromIndex, destination, newOffset, endIndex - fromIndex)
}

/**
 * Copies until read returns a negative value and returns the total number of bytes written.
 * Neither stream is closed here.
 */
internal fun copyStream(input: InputStream, output: FileOutputStream, bufferSize: Int): Long {
    val buffer = ByteArray(bufferSize)
    var read = input.read(buffer)
    var total = 0L
    while (read >= 0) {
        output.write(buffer, 0, read)
        total += read
        read = input.read(buffer)
    }
    return total
}

internal fun <E> newListBuilder(): ListBuilder<E> = ListBuilder()

internal fun <E : Enum<E>> enumEntriesOf(entries: Array<out E>): kotlin.enums.EnumEntries<E> = kotlin.enums.enumEntries(entries as Array<E>)

@Suppress("NOTHING_TO_INLINE")
internal inline fun Array<Any?>.fillRange(elementValue: Any?, fromIndex: Int, toIndex: Int) {
    Arrays.fill(this, fromIndex, toIndex, elementValue)
}

// Deletes filtered-out files, keeps at most 20 sorted cache files and returns them.
fun trimScreensaverCache(context: Context): List<File> {
    val directory = File(context.filesDir, "screensaver")
    if (!directory.exists()) {
        directory.mkdirs()
    }
    // Delete failures are ignored, and a directory that cannot be listed skips the step.
    directory.listFiles(CacheFileFilter(0))?.forEach { file ->
        runCatching { file.delete() }
    }
    val retained = directory.listFiles(FileKindFilter(1))
        ?.sortedWith(FileList())
        .orEmpty()
    // retained is listed before these deletions, so the returned first 20 entries are the files
    // that are kept.
    retained.drop(20).forEach { file ->
        runCatching { file.delete() }
    }
    return retained.take(20)
}

/**
 * A blank snapshot id falls back to the cleaned fallback id, and a blank fallback falls back to
 * "minimal".
 */
fun resolveTemplateId(snapshotTemplateId: String, fallbackId: String): String {
    val fixedFallback = cleanText(fallbackId).ifBlank { "minimal" }
    val snapshot = cleanText(snapshotTemplateId)
    return snapshot.ifBlank { fixedFallback }
}

fun Activity.isActivityAlive(): Boolean = !isFinishing && !isDestroyed

/**
 * True only when every bit in sourceMask is set in the event source.
 */
fun MotionEvent.hasSource(sourceMask: Int): Boolean = source and sourceMask == sourceMask

/**
 * Only remote URLs count once any video prefix is stripped, so plain local paths return false.
 */
fun isValidPathOrUrl(pathOrUrl: String): Boolean = UrlResolver.isRemoteUrl(WallpaperUtils.stripVideoPrefix(pathOrUrl))
