/*
 * Collects stand-alone helpers used across the app. They cover XML pull parsing, reading text,
 * filling MediaFormat, D-pad grid focus, binary readers for a font 'meta' table and a transport
 * stream clock, background-switch decisions, home-screen slot layouts, GLES20 program setup,
 * tracing, and starting coroutines without dispatch. Almost all functions are stateless and
 * independent. shouldUpdateBackground and needsBackgroundRefresh both route through
 * matchesTemplate, and buildHomeTemplateSlots fills its map through addAppSlots. createProgram
 * calls attachShader and then checkGlError, so all GL helpers need a current GL context on the
 * calling thread, and each beginTraceSection must be matched by endTraceSection.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.io

import android.media.MediaFormat
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLU
import android.os.Trace
import android.view.KeyEvent
import android.view.View
import app.boot.Mp4Metadata
import app.cache.FileCache
import app.desktop.DesktopBgConfig
import app.desktop.DesktopSlotItem
import app.key.CacheKey
import app.launcher.theme.ThemePresets
import app.numeric.addSuppressed
import app.range.MathUtils
import app.threading.ActionThread
import app.view.ViewCallback
import app.wallpaper.WallpaperUtils
import app.write.CacheWriter
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.Reader
import java.io.StringWriter
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.MappedByteBuffer
import java.util.LinkedHashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.IncompleteStateBox
import kotlinx.coroutines.internal.ScopeCoroutine
import org.xmlpull.v1.XmlPullParser

/**
 * Sentinel that readPcrTimestamp returns whenever a packet carries no usable clock value; callers
 * compare against it rather than treating it as a time.
 */
private const val TIME_UNSET = -9223372036854775807L

/** Tag of the font 'meta' table. */
private const val META_ATOM_TYPE = 1835365473

/** Tags of the emoji metadata entry inside the 'meta' table. */
private const val EMOJI_TAG = 1164798569
/**
 * readMp4Metadata accepts an entry whose tag equals either of these two values.
 */
private const val EMOJI_TAG_LOWERCASE = 1701669481

/**
 * Looks only at the parser's current event and never advances it.
 */
internal inline fun XmlPullParser.isStartTag(): Boolean =
    eventType == XmlPullParser.START_TAG

/**
 * The name comparison is exact and case-sensitive, and it ignores namespaces.
 */
internal inline fun XmlPullParser.isNamedStartTag(tagName: String): Boolean =
    isStartTag() && name == tagName

/**
 * Like isNamedStartTag, this matches only the current event and does not move the parser.
 */
internal fun XmlPullParser.isNamedEndTag(tagName: String): Boolean =
    eventType == XmlPullParser.END_TAG && name == tagName

/**
 * Scans attributes in document order by plain name and returns the first match, so it works
 * without knowing a namespace; it gives null when no attribute matches or there are none.
 */
internal fun XmlPullParser.attributeValue(attributeName: String): String? {
    val attributeCount = attributeCount
    for (i in 0 until attributeCount) {
        if (getAttributeName(i) == attributeName) {
            return getAttributeValue(i)
        }
    }
    return null
}

/**
 * The sequence is lazy, so lines are read only while it is iterated; per the Kotlin library it can
 * be iterated once and does not close the reader.
 */
internal fun wrapReader(reader: BufferedReader): Sequence<String> =
    reader.lineSequence()

/**
 * A value of -1 means "not set" and leaves the format untouched; every other value, including 0,
 * is written.
 */
internal inline fun MediaFormat.putIntIfSet(key: String, value: Int) {
    if (value != -1) {
        setInteger(key, value)
    }
}

/** Moves a focus position on a 3-column, 4-row grid according to a D-pad key. */
internal fun moveCursor(position: Int, keyCode: Int): Int {
    // Out-of-range input is pulled into 0..11 before moving, so -5 acts as 0 and 20 acts as 11.
    val clampedPosition = MathUtils.clamp(position, 0, 11)
    // Positions are row-major, so position 7 is row 2, column 1.
    val row = clampedPosition / 3
    val column = clampedPosition % 3

    return when (keyCode) {
        // Edges do not wrap: UP from the top row or DOWN from the bottom row returns the clamped
        // position unchanged; 7 UP gives 4, 10 DOWN stays 10.
        KeyEvent.KEYCODE_DPAD_UP -> if (row == 0) clampedPosition else clampedPosition - 3
        KeyEvent.KEYCODE_DPAD_DOWN -> if (row == 3) clampedPosition else clampedPosition + 3
        // LEFT and RIGHT stay within the row, so 3 LEFT stays 3 and 5 RIGHT stays 5 instead of
        // moving to the next row.
        KeyEvent.KEYCODE_DPAD_LEFT -> if (column != 0) clampedPosition - 1 else clampedPosition
        KeyEvent.KEYCODE_DPAD_RIGHT -> if (column != 2) clampedPosition + 1 else clampedPosition
        else -> clampedPosition
    }
}

/** Finds the font's 'meta' table and returns the emoji metadata list it points to. */
internal fun readMp4Metadata(buffer: MappedByteBuffer): Mp4Metadata {
    // The duplicate shares content but has its own position and byte order, so the caller's buffer
    // keeps its position and order; reading starts at the caller's current position.
    val duplicate = buffer.duplicate()
    duplicate.order(ByteOrder.BIG_ENDIAN)

    // Skips the 4 bytes that come before the 16-bit table count.
    duplicate.position(duplicate.position() + 4)

    // The count is read as unsigned 16 bits; more than 100 entries is treated as unreadable.
    val entryCount = duplicate.short.toInt() and 0xffff
    if (entryCount > 100) {
        throw IOException("Cannot read metadata.")
    }

    // Skips the 6 bytes that lie between the count and the first table record.
    duplicate.position(duplicate.position() + 6)

    var metaOffset = -1L
    // Each record takes 16 bytes (tag, 4 skipped, offset, 4 skipped), and the loop stops at the
    // first record whose tag matches.
    for (entry in 0 until entryCount) {
        val atomType = duplicate.int
        duplicate.position(duplicate.position() + 4)

        // Masking keeps the offset as an unsigned 32-bit value, so 0xFFFFFFFF becomes 4294967295
        // instead of -1.
        val atomOffset = duplicate.int.toLong() and 4294967295L
        duplicate.position(duplicate.position() + 4)

        if (META_ATOM_TYPE == atomType) {
            metaOffset = atomOffset
            break
        }
    }

    if (metaOffset != -1L) {
        // Moves relative to the current position so that the position ends at the absolute offset
        // of the 'meta' table, then skips 12 more bytes to its entry count.
        val offsetIncrease = (metaOffset - duplicate.position()).toInt()
        duplicate.position(duplicate.position() + offsetIncrease)
        duplicate.position(duplicate.position() + 12)

        // Each entry is three ints: a tag, an offset relative to the table start, and a third
        // value that is read only to step past it.
        val ilstLength = duplicate.int.toLong() and 4294967295L
        var index = 0
        while (index < ilstLength) {
            val keySize = duplicate.int
            val keyOffset = duplicate.int.toLong() and 4294967295L
            duplicate.int

            // Entries with other tags only advance the counter, and the first matching entry
            // returns at once.
            if (EMOJI_TAG != keySize && EMOJI_TAG_LOWERCASE != keySize) {
                index++
                continue
            }

            // The entry offset is relative to the table start, so adding metaOffset gives the
            // absolute position.
            duplicate.position((keyOffset + metaOffset).toInt())
            val metadata = Mp4Metadata()
            // From here on the data is read little-endian; before this point all fields were
            // big-endian.
            duplicate.order(ByteOrder.LITTLE_ENDIAN)

            // These are absolute reads that do not move the position. For example, position 1000
            // with a first int of 12 gives start 1012; if the int at 1012 is 8, offset becomes
            // 1004 and shortValue is read there.
            val headerSection = duplicate.getInt(duplicate.position())
            val start = duplicate.position() + headerSection
            metadata.buffer = duplicate
            metadata.start = start
            metadata.offset = start - duplicate.getInt(start)
            metadata.shortValue = metadata.buffer.getShort(metadata.offset).toInt()
            return metadata
        }
    }

    // Reached when no record has the table tag or the table has no entry with either accepted tag.
    throw IOException("Cannot read metadata.")
}

/** Reads the PCR base of a transport stream packet, or [TIME_UNSET] if it has none. */
internal fun readPcrTimestamp(packetOffset: Int, pid: Int, data: CancelButtonListener): Long {
    // Needs at least 5 bytes: the 4-byte packet header plus the adaptation field length byte.
    data.setPosition(packetOffset)
    if (data.bytesLeft() < 5) {
        return TIME_UNSET
    }

    // Per the MPEG transport stream header layout, bit 0x800000 is the transport error flag, the
    // masked 13 bits are the PID, and 0x20 flags an adaptation field; header 0x47010030 gives PID
    // 256 with an adaptation field present.
    val packetHeader = data.readInt()
    if ((packetHeader and 0x800000) != 0) {
        return TIME_UNSET
    }

    val currentPid = (packetHeader and 0x1FFF00) shr 8
    if (currentPid != pid) {
        return TIME_UNSET
    }

    val adaptationFieldControl = (packetHeader and 0x20) != 0
    if (!adaptationFieldControl) {
        return TIME_UNSET
    }

    // The adaptation field must be at least 7 bytes (flags byte plus 6 clock bytes), and 7 bytes
    // must still be left in the data.
    val adaptationFieldLength = data.readUnsignedByte()
    if (adaptationFieldLength < 7 || data.bytesLeft() < 7) {
        return TIME_UNSET
    }

    val adaptationField = data.readUnsignedByte()
    // 0x10 in the flags byte marks that a PCR is present.
    val pcrFlagSet = (adaptationField and 0x10) == 0x10
    if (!pcrFlagSet) {
        return TIME_UNSET
    }

    // The 6 bytes hold a 33-bit base, 6 reserved bits and a 9-bit extension; only the base is
    // assembled below.
    val timestampBytes = ByteArray(6).also { data.readBytes(it, 0, 6) }

    // Bytes 0 to 3 supply the upper 32 bits shifted left by one, and the top bit of byte 4
    // supplies the lowest bit; bytes 00 00 00 01 80 give (1 shl 1) or 1 = 3, in the standard's 90
    // kHz units.
    return ((timestampBytes[0].toLong() and 0xFFL) shl 25) or
        ((timestampBytes[1].toLong() and 0xFFL) shl 17) or
        ((timestampBytes[2].toLong() and 0xFFL) shl 9) or
        ((timestampBytes[3].toLong() and 0xFFL) shl 1) or
        ((timestampBytes[4].toLong() and 0xFFL) shr 7)
}

/**
 * Copies 8192-char chunks until read returns -1; an empty reader gives "" and the reader is left
 * open.
 */
internal fun Reader.readToString(): String {
    val writer = StringWriter()
    val chars = CharArray(8192)
    var count = read(chars)
    while (count >= 0) {
        writer.write(chars, 0, count)
        count = read(chars)
    }
    return writer.toString()
}

/**
 * The start is inclusive and the end exclusive; a start at or past the end clears nothing, and
 * indices outside the array throw.
 */
internal fun Array<Any?>.clearRange(startIndex: Int, endIndex: Int) {
    for (index in startIndex until endIndex) {
        this[index] = null
    }
}

/**
 * NaN fails the require with IllegalArgumentException; Math.round rounds half up (2.5f gives 3,
 * -2.5f gives -2) and maps infinities to Int.MAX_VALUE or Int.MIN_VALUE.
 */
internal fun Float.roundToInt(): Int {
    require(!isNaN()) { "Cannot round NaN value." }
    return Math.round(this)
}

/**
 * Keys follow list order as csd-0, csd-1 and so on; ByteBuffer.wrap shares each array rather than
 * copying it, and an empty list sets nothing.
 */
internal fun MediaFormat.setCodecSpecificData(csd: List<ByteArray>) {
    for (i in csd.indices) {
        setByteBuffer("csd-$i", ByteBuffer.wrap(csd[i]))
    }
}

/**
 * Matches when the incoming config applies to all templates, names none (blank), or names the
 * active one. The snapshot id counts only without forceApply: templateId "grid" with active
 * "hotel" and snapshot "grid" matches unforced but not forced.
 */
fun matchesTemplate(
    incoming: DesktopBgConfig,
    activeTemplateId: String,
    snapshotActiveTemplateId: String,
    forceApply: Boolean
): Boolean {
    return incoming.applyToAll ||
        incoming.templateId.isBlank() ||
        incoming.templateId == activeTemplateId ||
        (!forceApply && incoming.templateId == snapshotActiveTemplateId)
}

fun shouldUpdateBackground(
    incoming: DesktopBgConfig,
    currentBg: DesktopBgConfig,
    folderUri: String?,
    activeTemplateId: String,
    snapshotActiveTemplateId: String,
    forceApply: Boolean
): Boolean {
    // Whenever shouldOverride reports true, the incoming config is rejected before any other rule
    // is checked.
    val matchesCurrentTemplate = matchesTemplate(incoming, activeTemplateId, snapshotActiveTemplateId, forceApply)
    if (currentBg.shouldOverride(incoming, matchesCurrentTemplate)) {
        return false
    }

    // The folder counts as absent when the text left after stripVideoPrefix is blank.
    val folderUriBlank = WallpaperUtils.stripVideoPrefix(folderUri.orEmpty()).isBlank()
    val hasImageBg = currentBg.bgImage.isNotBlank() || currentBg.localImagePath.isNotBlank()
    // An image background saved under another template alias is not kept
    val templateSwitched = !forceApply &&
        folderUriBlank &&
        !currentBg.applyToAll &&
        !currentBg.isVideoBackground() &&
        currentBg.isMediaType() &&
        hasImageBg &&
        run {
            // Compares resolved aliases rather than raw ids, so two ids sharing an alias do not
            // count as a switch, and a blank snapshot alias never does.
            val activeAlias = ThemePresets.resolveAlias(activeTemplateId.trim())
            val snapshotAlias = ThemePresets.resolveAlias(snapshotActiveTemplateId.trim())
            snapshotAlias.isNotBlank() && activeAlias != snapshotAlias
        }
    // Once the template has switched, the current image is no longer kept, which lets the
    // blank-folder rule below decide purely on the template match.
    val keepsCurrentImage = !templateSwitched && currentBg.isMediaType() && hasImageBg

    // Colour and video configs win whenever the template matches, before the image-keeping rule is
    // consulted.
    if (incoming.usesColorBackground() && matchesCurrentTemplate) return true
    if (incoming.isVideoBackground() && matchesCurrentTemplate) return true
    if (!keepsCurrentImage && folderUriBlank) return matchesCurrentTemplate

    // A snapshot-only template match is not enough here: templateId must equal the active id or be
    // blank, and customBg must be set, unless applyToAll is on.
    return incoming.applyToAll ||
        (incoming.isCustomBg && (incoming.templateId == activeTemplateId || incoming.templateId.isBlank()))
}

fun needsBackgroundRefresh(
    incoming: DesktopBgConfig,
    currentBg: DesktopBgConfig,
    activeTemplateId: String,
    snapshotActiveTemplateId: String,
    refreshForced: Boolean
): Boolean {
    // refreshForced also plays the role of forceApply, so a match through the snapshot id does not
    // count when forced.
    val matchesCurrentTemplate = matchesTemplate(incoming, activeTemplateId, snapshotActiveTemplateId, refreshForced)
    if (!matchesCurrentTemplate) return false
    // An identical sub-background type and colour means nothing to refresh, whatever else differs.
    if (currentBg.subBgType == incoming.subBgType && currentBg.subBgColor == incoming.subBgColor) return false

    val incomingUsesOverride = incoming.isMediaType() || incoming.isVideoBackground()
    // Only media or video configs can trigger a refresh, and only when shouldOverride agrees.
    return incomingUsesOverride && currentBg.shouldOverride(incoming, matchesCurrentTemplate)
}

/** Runs [block] on this scope coroutine without dispatching and returns its result or [COROUTINE_SUSPENDED]. */
internal fun <T> ScopeCoroutine<T>.startUndispatchedOrReturn(
    receiver: ScopeCoroutine<T>,
    block: suspend ScopeCoroutine<T>.() -> T
): Any? {
    // Runs the block directly on the caller's thread with this coroutine as its continuation; a
    // thrown exception becomes CompletedExceptionally so it takes the same completion path as a
    // normal result.
    val result = try {
        @Suppress("UNCHECKED_CAST")
        (block as Function2<ScopeCoroutine<T>, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    // If the block suspended, the caller suspends too, and the result later arrives through this
    // coroutine's resumption.
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // makeCompletingOnce moves the job towards completion; COMPLETING_WAITING_CHILDREN means
    // children are still running, so the caller must suspend until they finish.
    val state = makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    // A failed state is rethrown to the caller, and a boxed incomplete state is unwrapped to its
    // plain value.
    if (state is CompletedExceptionally) throw state.cause
    return (state as? IncompleteStateBox)?.state ?: state
}

/**
 * The thread keeps its default name when name is null, is started at once, and no handle is
 * returned to join or interrupt it.
 */
internal fun startNamedThread(name: String?, action: () -> Unit) {
    val thread = ActionThread(action)
    if (name != null) {
        thread.name = name
    }
    thread.start()
}

/**
 * Returns the same instance when no ASCII uppercase letter exists, so the common case allocates
 * nothing.
 */
fun toAsciiLowerCase(text: String): String {
    val length = text.length
    for (i in 0 until length) {
        val charAt = text[i]
        if (charAt in 'A'..'Z') {
            val chars = text.toCharArray()
            // Copying starts at i because earlier characters are already known not to be
            // uppercase; XOR with 0x20 flips the ASCII case bit, so 'A' (65) becomes 'a' (97), and
            // non-ASCII characters are never changed.
            for (j in i until length) {
                val c = chars[j]
                if (c in 'A'..'Z') {
                    chars[j] = (c.code xor 0x20).toChar()
                }
            }
            return String(chars)
        }
    }
    return text
}

/**
 * Mirror of toAsciiLowerCase: the same instance comes back when no a–z letter exists, and only a–z
 * are flipped to A–Z.
 */
fun toAsciiUpperCase(text: String): String {
    val length = text.length
    for (i in 0 until length) {
        val charAt = text[i]
        if (charAt in 'a'..'z') {
            val chars = text.toCharArray()
            for (j in i until length) {
                val c = chars[j]
                if (c in 'a'..'z') {
                    chars[j] = (c.code xor 0x20).toChar()
                }
            }
            return String(chars)
        }
    }
    return text
}

/** Adds [count] empty app slots and, if requested, the entry that opens all apps. */
fun addAppSlots(map: LinkedHashMap<String, DesktopSlotItem>, count: Int, includeAllApps: Boolean) {
    // Ids run home_slot_0 to home_slot_(count-1); a count of 0 or less adds none, and put on an
    // existing key replaces the value but keeps that key's original place in the LinkedHashMap
    // order.
    for (i in 0 until count) {
        val slotId = "home_slot_$i"
        map.put(
            slotId,
            DesktopSlotItem(
                id = slotId,
                type = "app",
                title = "\u6dfb\u52a0\u5e94\u7528",
            )
        )
    }
    // Added after the app slots, so a new all-apps entry comes last in iteration order.
    if (includeAllApps) {
        map.put(
            "home_all_apps",
            DesktopSlotItem(
                id = "home_all_apps",
                type = "app",
                title = "\u5168\u90e8\u5e94\u7528",
                allAppsAction = "all_apps"
            )
        )
    }
}

fun attachShader(source: String, type: Int, program: Int) {
    // Compile status is read after compiling, and the shader is attached to the program whatever
    // that status is.
    val shader = GLES20.glCreateShader(type)
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val status = intArrayOf(0)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
    if (status[0] != GLES20.GL_TRUE) {
        // The info log is fetched but not reported
        GLES20.glGetShaderInfoLog(shader)
    }
    GLES20.glAttachShader(program, shader)
    // Deleting right after attaching only flags the shader in GL; it stays alive while attached
    // and is freed with the program.
    GLES20.glDeleteShader(shader)
    checkGlError()
}

/**
 * Trace.beginSection exists only from API 18, so older devices skip tracing; each call must be
 * paired with endTraceSection on the same thread.
 */
fun beginTraceSection(sectionName: String) {
    if (SdkInfo.sdkInt >= 18) {
        Trace.beginSection(sectionName)
    }
}

/** Drains all pending GL errors. */
fun checkGlError() {
    // glGetError returns one queued flag per call, so the loop keeps reading until GL_NO_ERROR,
    // leaving no stale errors for the next check.
    while (true) {
        val error = GLES20.glGetError()
        if (error == GLES20.GL_NO_ERROR) {
            return
        }
        GLU.gluErrorString(error)
    }
}

/**
 * A null receiver does nothing. Without a cause, an exception from close propagates; with a cause,
 * it is added as suppressed to that cause and not thrown, so the original failure stays primary.
 */
fun Closeable?.closeFinally(cause: Throwable?) {
    if (this != null) {
        if (cause == null) {
            close()
        } else {
            try {
                close()
            } catch (closeException: Throwable) {
                cause.addSuppressed(closeException)
            }
        }
    }
}

/**
 * Listed statuses map to fixed codes; any other 5xx maps to 50301, the same as 503, and everything
 * else to -1001, so 504 gives 50301 and 418 gives -1001.
 */
fun errorCodeForHttpStatus(status: Int): Int {
    return when (status) {
        400 -> 40001
        401 -> 40103
        403 -> 40301
        404 -> 40401
        405 -> 40501
        409 -> 40901
        422 -> 42201
        429 -> 42901
        500 -> 50001
        502 -> 50201
        503 -> 50301
        else -> if (status in 500 until 600) 50301 else -1001
    }
}

/**
 * Order matters: the program must exist before shaders are attached, and both must be attached
 * before linking.
 */
fun createProgram(vertexSource: String, fragmentSource: String): Int {
    val program = GLES20.glCreateProgram()
    checkGlError()
    attachShader(vertexSource, GLES20.GL_VERTEX_SHADER, program)
    attachShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER, program)
    GLES20.glLinkProgram(program)
    val status = intArrayOf(0)
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
    if (status[0] != GLES20.GL_TRUE) {
        // The info log is fetched but not reported
        GLES20.glGetProgramInfoLog(program)
    }
    checkGlError()
    return program
}

/**
 * Four bytes per float in native order, because GL reads direct buffers in platform byte order;
 * flip sets the limit to the written count and the position to 0. Calling flip through Buffer
 * binds to the base-class method.
 */
fun createFloatBuffer(values: FloatArray): FloatBuffer {
    return (ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder())
        .asFloatBuffer().put(values) as Buffer).flip() as FloatBuffer
}

/**
 * The returned continuation has not started; resuming it with Unit runs the block on whatever
 * thread resumes it, without any dispatcher interception.
 */
fun <T> (suspend () -> T).createUninterceptedCoroutine(completion: Continuation<T>): Continuation<Unit> =
    createCoroutineUnintercepted(completion)

/**
 * Same as the overload above, with receiver bound as the block's this.
 */
fun <R, T> (suspend R.() -> T).createUninterceptedCoroutine(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> = createCoroutineUnintercepted(receiver, completion)

/** Builds the default home slots for a template. */
fun buildHomeTemplateSlots(templateId: String): LinkedHashMap<String, DesktopSlotItem> {
    // Insertion order is kept, so slots iterate in the order they are put below.
    val map = LinkedHashMap<String, DesktopSlotItem>()
    // Ids match exactly and case-sensitively; ids not listed get the default layout in the else
    // branch, and some layouts accept two ids.
    when (templateId) {
        "dual_cards" -> {
            map.put(
                "home_hero",
                DesktopSlotItem(
                    id = "home_hero",
                    type = "card",
                    title = "\u89c6\u754c\u7cbe\u9009",
                    subtitle = "\u70ed\u95e8\u5f71\u89c6\u4e0e\u97f3\u4e50\u63a8\u8350",
                    isDefaultFocus = true
                )
            )
            map.put(
                "home_recommend_top",
                DesktopSlotItem(
                    id = "home_recommend_top",
                    type = "card",
                    title = "\u5e94\u7528\u89c6\u754c",
                    subtitle = "\u9ad8\u6548\u76f4\u8fbe \u5e38\u7528\u5de5\u5177"
                )
            )
            // Six app slots, then the all-apps entry.
            addAppSlots(map, 6, true)
        }

        "hotel_service", "hotel" -> {
            map.put(
                "home_recommend_top",
                DesktopSlotItem(
                    id = "home_recommend_top",
                    type = "banner",
                    title = "\u5ba2\u623f\u670d\u52a1",
                    hotelCardAlign = "left",
                    hotelCardStyle = "luxury_gold"
                )
            )
            map.put(
                "hotel_info",
                DesktopSlotItem(
                    id = "hotel_info",
                    type = "card",
                    hotelCardAlign = "left",
                    hotelCardStyle = "luxury_gold"
                )
            )
            map.put(
                "home_hero",
                DesktopSlotItem(
                    id = "home_hero",
                    type = "card",
                    title = "\u7cbe\u5f69\u7535\u89c6\u4e0e\u5ba2\u623f\u5f71\u97f3",
                    subtitle = "\u8d85\u6e05\u5927\u7247\u70b9\u64ad \u00b7 \u536b\u89c6\u9ad8\u6e05\u76f4\u64ad",
                    isDefaultFocus = true
                )
            )
            addAppSlots(map, 6, true)
        }

        "ktv_immersive", "ktv" -> {
            // Four cards keyed home_ktv_0 to home_ktv_3 with only the first featured; this layout
            // has no app slots.
            listOf("K\u6b4c", "\u77ed\u89c6\u9891", "\u620f\u66f2", "\u97f3\u4e50").forEachIndexed { index, title ->
                map.put(
                    "home_ktv_$index",
                    DesktopSlotItem(
                        id = "home_ktv_$index",
                        type = "card",
                        title = title,
                        isDefaultFocus = index == 0
                    )
                )
            }
        }

        "grid" -> {
            // Four fixed cards with icon and label hidden; the last card opens the all_apps
            // subpage in place of an all-apps slot.
            map.put(
                "home_grid_0",
                DesktopSlotItem(
                    id = "home_grid_0",
                    type = "card",
                    title = "\u5f71\u9662\u7cbe\u9009",
                    subtitle = "\u6d77\u91cf\u5927\u7247 \u9ad8\u6e05\u7545\u4eab",
                    showIcon = false,
                    showShortcutName = false,
                    isDefaultFocus = true
                )
            )
            map.put(
                "home_grid_1",
                DesktopSlotItem(
                    id = "home_grid_1",
                    type = "card",
                    title = "\u70ed\u95e8\u5e94\u7528",
                    subtitle = "\u7cbe\u9009\u8f6f\u4ef6 \u5feb\u6377\u76f4\u8fbe",
                    showIcon = false,
                    showShortcutName = false
                )
            )
            map.put(
                "home_grid_2",
                DesktopSlotItem(
                    id = "home_grid_2",
                    type = "card",
                    title = "\u5c11\u513f\u4e50\u56ed",
                    subtitle = "\u5bd3\u6559\u4e8e\u4e50 \u966a\u4f34\u6210\u957f",
                    showIcon = false,
                    showShortcutName = false
                )
            )
            map.put(
                "home_grid_3",
                DesktopSlotItem(
                    id = "home_grid_3",
                    type = "card",
                    title = "\u5168\u90e8\u5e94\u7528",
                    subtitle = "\u67e5\u770b\u5df2\u5b89\u88c5\u6240\u6709\u5e94\u7528",
                    showIcon = false,
                    showShortcutName = false,
                    allAppsAction = "all_apps"
                )
            )
        }

        "minimal_apps", "minimal" -> {
            map.put(
                "home_weather_clock",
                DesktopSlotItem(
                    id = "home_weather_clock",
                    type = "card",
                    weatherLayoutId = "light_card",
                    weatherColorId = "clean_white",
                    weatherShowWeather = true,
                    weatherShowClock = true,
                    weatherShowDate = true,
                )
            )
            // Six app slots plus the all-apps entry after the clock card.
            addAppSlots(map, 6, true)
        }

        "focus_carousel" -> {
            map.put(
                "home_focus_0",
                DesktopSlotItem(
                    id = "home_focus_0",
                    type = "card",
                    title = "\u5f71\u89c6\u4e2d\u5fc3",
                    subtitle = "\u5927\u7247\u70ed\u5267 \u5b9e\u65f6\u66f4\u65b0",
                    isDefaultFocus = true
                )
            )
            map.put(
                "home_focus_1",
                DesktopSlotItem(
                    id = "home_focus_1",
                    type = "card",
                    title = "\u5c11\u513f\u52a8\u753b",
                    subtitle = "\u542f\u8499\u76ca\u667a \u6b22\u5ea6\u65f6\u5149"
                )
            )
            map.put(
                "home_focus_2",
                DesktopSlotItem(
                    id = "home_focus_2",
                    type = "card",
                    title = "\u4e91\u6e38\u620f",
                    subtitle = "\u65e0\u9700\u4e3b\u673a \u7545\u73a9\u5927\u4f5c"
                )
            )
            // Five app slots and no all-apps entry.
            addAppSlots(map, 5, false)
        }

        "lingdong", "touch_floating" -> {
            map.put(
                "home_weather_clock",
                DesktopSlotItem(
                    id = "home_weather_clock",
                    type = "card",
                    weatherLayoutId = "light_card",
                    weatherColorId = "clean_white",
                    weatherShowWeather = true,
                    weatherShowClock = true,
                    weatherShowDate = true,
                )
            )
            // Builds the same six slots as addAppSlots(map, 6, false), so this layout also has no
            // all-apps entry.
            for (i in 0 until 6) {
                val slotId = "home_slot_$i"
                map.put(
                    slotId,
                    DesktopSlotItem(
                        id = slotId,
                        type = "app",
                        title = "\u6dfb\u52a0\u5e94\u7528",
                    )
                )
            }
        }

        else -> {
            map.put(
                "home_hero",
                DesktopSlotItem(
                    id = "home_hero",
                    type = "card",
                    title = "\u70ed\u64ad\u7cbe\u9009",
                    subtitle = "\u5168\u7f51\u9ad8\u5206\u5f71\u89c6\u4f73\u4f5c",
                    isDefaultFocus = true
                )
            )
            map.put(
                "home_sub_1",
                DesktopSlotItem(
                    id = "home_sub_1",
                    type = "card",
                    title = "\u70ed\u95e8\u5267\u573a",
                    subtitle = "\u70ed\u64ad\u5267\u96c6 \u5b9e\u65f6\u8ffd\u66f4"
                )
            )
            map.put(
                "home_sub_2",
                DesktopSlotItem(
                    id = "home_sub_2",
                    type = "card",
                    title = "\u7cbe\u5f69\u63a8\u8350",
                    subtitle = "\u4e2a\u6027\u5316\u63a8\u8350 \u61c2\u4f60\u6240\u60f3"
                )
            )
            // Six app slots plus the all-apps entry after the three cards.
            addAppSlots(map, 6, true)
        }
    }
    return map
}

fun endTraceSection() {
    // Same API 18 guard as beginTraceSection, so a pair on an older device is a no-op on both
    // sides.
    if (SdkInfo.sdkInt >= 18) {
        Trace.endSection()
    }
}

/** Returns the boxed Java class for primitive types, the class itself otherwise. */
fun KClass<*>.javaBoxedType(): Class<*> {
    // Non-primitive classes come back unchanged; a primitive such as Int::class resolves to int
    // and is mapped to java.lang.Integer below.
    var type: Class<*> = (this as ClassBasedDeclarationContainer).jClass
    if (!type.isPrimitive) {
        return type
    }
    // The switch keys on the JVM primitive names, and void maps to java.lang.Void.
    when (type.name) {
        "double" -> type = Double::class.javaObjectType
        "int" -> type = Int::class.javaObjectType
        "byte" -> type = Byte::class.javaObjectType
        "char" -> type = Char::class.javaObjectType
        "long" -> type = Long::class.javaObjectType
        "void" -> type = Void::class.java
        "boolean" -> type = Boolean::class.javaObjectType
        "float" -> type = Float::class.javaObjectType
        "short" -> type = Short::class.javaObjectType
    }
    return type
}

/** Cycles off (0) -> one (1) -> all (2), skipping modes not set in [enabledModes]. */
fun nextRepeatMode(currentMode: Int, enabledModes: Int): Int {
    // Tries the next two modes in the cycle. Mode 0 is always allowed, bit 1 enables mode 1 and
    // bit 2 enables mode 2: current 0 with enabledModes 2 skips 1 and returns 2, and current 2
    // with enabledModes 0 returns 0.
    for (offset in 1..2) {
        val proposedMode = (currentMode + offset) % 3
        val enabled = when (proposedMode) {
            0 -> true
            1 -> (enabledModes and 1) != 0
            2 -> (enabledModes and 2) != 0
            else -> false
        }
        if (enabled) {
            return proposedMode
        }
    }
    return currentMode
}

/** Returns the last element reached by a progression from [start] towards [end] with [step]. */
fun progressionLastElement(start: Int, end: Int, step: Int): Int {
    // An empty progression returns end unchanged. For example, start 1, end 10, step 4 gives
    // endMod 2, startMod 1, difference 1, so last is 9 (1, 5, 9).
    var last = end
    if (step > 0) {
        if (start < end) {
            val endRemainder = end % step
            // Kotlin's % takes the sign of the dividend, so adding step brings the result into 0
            // until step: -7 % 3 is -1, which becomes 2.
            val endMod = if (endRemainder < 0) endRemainder + step else endRemainder
            val startRemainder = start % step
            val startMod = if (startRemainder < 0) startRemainder + step else startRemainder
            val difference = (endMod - startMod) % step
            last -= if (difference < 0) difference + step else difference
        }
    } else {
        // A step of 0 ends up here and throws, because that progression never advances.
        if (step >= 0) {
            throw IllegalArgumentException("Step is zero.")
        }
        // Mirror case for descending steps: start 10, end 1, step -3 gives startMod 1, endMod 1,
        // difference 0, so last is 1 (10, 7, 4, 1).
        if (start > end) {
            val negatedStep = -step
            val startRemainder = start % negatedStep
            val startMod = if (startRemainder < 0) startRemainder + negatedStep else startRemainder
            val endRemainder = end % negatedStep
            val endMod = if (endRemainder < 0) endRemainder + negatedStep else endRemainder
            val difference = (startMod - endMod) % negatedStep
            last += if (difference < 0) difference + negatedStep else difference
        }
    }
    return last
}

/**
 * Only ContinuationImpl instances are passed through intercepted(); any other continuation, or a
 * null result, comes back as the receiver itself.
 */
fun <T> Continuation<T>.interceptedOrSelf(): Continuation<T> {
    @Suppress("UNCHECKED_CAST")
    return ((this as? ContinuationImpl)?.intercepted() as Continuation<T>?) ?: this
}

/**
 * Math.getExponent returns 1024 for NaN and infinities, so at most 1023 means finite; zero and
 * subnormals return -1023 and pass.
 */
fun isFiniteValue(value: Double): Boolean = Math.getExponent(value) <= 1023

fun isMediaStoreUri(uri: Uri?): Boolean =
    uri != null && "content" == uri.scheme && "media" == uri.authority

/** A file cache that stores nothing and a view callback that ignores every view. */
class NoOpFileCache : ViewCallback, FileCache {

    /**
     * Every lookup misses, so callers always take their uncached path.
     */
    override fun get(key: CacheKey): File? = null

    /**
     * Views are ignored, so registering this callback has no effect.
     */
    override fun onView(view: View) {}

    /**
     * The writer is never invoked, so nothing is stored and no data is produced.
     */
    override fun put(key: CacheKey, writer: CacheWriter) {}

    override fun clear() {}
}
