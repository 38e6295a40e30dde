/*
 * Lets one class play several unrelated roles by storing everything in three untyped slots whose
 * meaning is fixed by the constructor used, with each method casting them back to what it expects.
 * The no-argument constructor makes a fragment store, a list of added fragments plus a map of
 * state managers keyed by who. The ExtractorRegistry constructor picks and keeps a stream
 * extractor. The DesktopConfigStore constructor gates and starts the boot startup app. The
 * three-argument constructor serves reflective socket calls and Drawable transcoding. Calling a
 * method that expects another role makes its cast fail at runtime.
 */
@file:Suppress("UNCHECKED_CAST")

package app.boot

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStateManager
import app.common.AppUtils
import app.io.Assertions
import app.io.MimeTypeUtil
import app.launcher.DesktopConfigStore
import bitmap.BitmapResource
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException
import com.sydavex.launcher.core.log.Logger
import engine.Resource
import extractor.Extractor
import extractor.ExtractorInput
import extractor.ExtractorRegistry
import gif.GifContainer
import options.Options
import pool.BitmapPool
import transcode.BitmapEncoder
import transcode.ResourceTranscoder
import upstream.DataSource2
import java.io.EOFException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import javax.net.ssl.SSLSocket

/**
 * Tag for the Logger calls in launchBootStartupApp.
 */
private const val TAG = "BootStartupCoordinator"

class BootStartupCoordinator : ResourceTranscoder<Drawable, ByteArray> {

    /**
     * Set by every constructor and never reassigned; holds the fragment list, extractor registry,
     * config store, expected return type or bitmap pool, depending on the role.
     */
    @JvmField
    val addedFragments: Any?

    @JvmField
    var activeFragments: Any? = null

    /**
     * Stays null after the no-argument and registry constructors until selectExtractor stores its
     * input.
     */
    @JvmField
    var lastValue: Any? = null

    constructor(addedFragments: Any?, activeFragments: Any?, lastValue: Any?) {
        this.addedFragments = addedFragments
        this.activeFragments = activeFragments
        this.lastValue = lastValue
    }

    /**
     * Keeps the application context rather than the one passed in; activeFragments later runs as a
     * () -> Boolean network check.
     */
    constructor(preferences: DesktopConfigStore, context: Context) {
        val isNetworkConnected = NetworkCheck(context, 0)
        addedFragments = preferences
        activeFragments = isNetworkConnected
        lastValue = context.applicationContext
    }

    constructor() {
        addedFragments = ArrayList<Fragment>()
        activeFragments = HashMap<String, FragmentStateManager?>()
    }

    /**
     * activeFragments starts null, so the first selectExtractor call chooses and initializes an
     * extractor.
     */
    constructor(extractorRegistry: ExtractorRegistry) {
        addedFragments = extractorRegistry
    }

    val activeFragmentsList: ArrayList<FragmentStateManager>
        get() {
            // The map may hold null values; they are skipped, so a map with three entries, one
            // null, gives a list of two.
            val stateManagers = ArrayList<FragmentStateManager>()

            for (stateManager in (activeFragments as HashMap<String, FragmentStateManager?>).values) {
                if (stateManager != null) {
                    stateManagers.add(stateManager)
                }
            }

            return stateManagers
        }

    val addedFragmentsList: List<Fragment>
        get() {
            val added = addedFragments as ArrayList<Fragment>
            // An empty list returns a shared empty list without locking; otherwise the copy is
            // made under the list's lock and the caller gets a snapshot.
            if (added.isEmpty()) {
                return emptyList()
            } else {
                synchronized(added) {
                    return ArrayList(added)
                }
            }
        }

    fun addFragment(fragment: Fragment) {
        val added = addedFragments as ArrayList<Fragment>
        // The duplicate check runs outside the lock; a fragment added twice throws, and mAdded is
        // set only after the insert.
        if (added.contains(fragment)) {
            throw IllegalStateException("Fragment already added: $fragment")
        } else {
            synchronized(added) {
                added.add(fragment)
            }

            fragment.mAdded = true
        }
    }

    /**
     * Returns null both for an unknown who and for a key whose stored manager is null.
     */
    fun getActiveFragment(str: String): Fragment? {
        val stateManager = (activeFragments as HashMap<String, FragmentStateManager?>)[str]
        return stateManager?.fragment
    }

    /**
     * Checks each active fragment, then searches its child manager's store recursively, returning
     * the first match at any depth.
     */
    fun findFragmentByWho(str: String): Fragment? {
        for (stateManager in (activeFragments as HashMap<String, FragmentStateManager?>).values) {
            if (stateManager != null) {
                var fragment: Fragment? = stateManager.fragment
                if (str != fragment!!.mWho) {
                    fragment = fragment.mChildFragmentManager.mFragmentStore.findFragmentByWho(str)
                }

                if (fragment != null) {
                    return fragment
                }
            }
        }

        return null
    }

    fun makeFragmentActive(stateManager: FragmentStateManager) {
        val fragment = stateManager.fragment
        val active = activeFragments as HashMap<String, FragmentStateManager?>
        // The first manager registered for a who wins; later ones for the same who are ignored.
        if (active[fragment.mWho] != null) {
            return
        }
        active[fragment.mWho] = stateManager
    }

    /**
     * -1 until selectExtractor has created an input.
     */
    fun getPosition(): Long {
        val input = lastValue as ExtractorInput?
        return if (input != null) input.position else -1L
    }

    /**
     * Builds and stores a new input on every call, but returns early once an extractor is chosen,
     * so init runs only on the choosing call. Candidates follow inferred type order; a single
     * candidate is taken without sniffing, otherwise the first whose sniff succeeds is kept and
     * none succeeding throws.
     */
    @Throws(UnrecognizedInputFormatException::class)
    fun selectExtractor(
        dataSource: DataSource2,
        uri: Uri,
        format: Map<String, List<String>>,
        position: Long,
        streamLength: Long,
        outputPlayer: com.google.android.exoplayer2.source.k_2
    ) {
        val input = ExtractorInput(dataSource, position, streamLength)
        lastValue = input
        if (activeFragments as Extractor? != null) {
            return
        }

        // Acquire extractor instances.
        val extractors: Array<Extractor> =
            synchronized(
                addedFragments as ExtractorRegistry
            ) {
                // Capacity 14 is only a starting size; the list grows if more are added.
                val extractorList: MutableList<Extractor> = ArrayList(14)

                // If the Content-Type header is present, insert the corresponding extractor at the front.
                val formatList = format["Content-Type"]
                // Only the first Content-Type value counts; a missing or empty header gives null.
                val formatContentType =
                    if (formatList != null && !formatList.isEmpty()) formatList[0] else null
                val formatInferredType = MimeTypeUtil.typeFromMimeType(formatContentType)
                // -1 means no type could be inferred.
                if (formatInferredType != -1) {
                    ExtractorRegistry.addExtractorsForType(formatInferredType, extractorList)
                }
                val uriInferredType: Int = MimeTypeUtil.typeFromUri(uri)
                // The URI type is skipped when it equals the header type, so those extractors are
                // not added twice.
                if (uriInferredType != -1 && uriInferredType != formatInferredType) {
                    ExtractorRegistry.addExtractorsForType(uriInferredType, extractorList)
                }
                // Add default extractors after checking the inferred content type.
                for (extractorType in ExtractorRegistry.DEFAULT_EXTRACTOR_ORDER) {
                    // Defaults exclude both inferred types; with header type A, URI type B and
                    // default order A, B, C, the list is A's, then B's, then C's extractors.
                    if (extractorType != formatInferredType && extractorType != uriInferredType) {
                        ExtractorRegistry.addExtractorsForType(extractorType, extractorList)
                    }
                }
                extractorList.toTypedArray()
            }
        // Select the first extractor for which the player is able to consume the stream.
        if (extractors.size == 1) {
            // A lone candidate is trusted without sniffing.
            activeFragments = extractors[0]
        } else {
            for (extractor: Extractor in extractors) {
                try {
                    if (extractor.sniff(input)) {
                        activeFragments = extractor
                        // Rewinds peeking so the chosen extractor reads from the start.
                        input.peekBufferPosition = 0
                        break
                    }
                } catch (eofException: EOFException) {
                    // Do nothing.
                } catch (throwable: Throwable) {
                    // Before rethrowing, checks that a failed sniff did not advance the read
                    // position and rewinds the peek.
                    Assertions.checkState(
                        activeFragments != null || input.position == position
                    )
                    input.peekBufferPosition = 0
                    throw throwable
                }
                // A sniff may peek but must not consume input unless an extractor was chosen; the
                // rewind lets the next candidate see the same bytes.
                Assertions.checkState(
                    activeFragments != null || input.position == position
                )
                input.peekBufferPosition = 0
            }

            // Lists every candidate's simple class name in the message.
            if (activeFragments == null) {
                throw UnrecognizedInputFormatException(
                    "None of the available extractors ("
                            + extractors.joinToString(", ") { it.javaClass.simpleName }
                            + ") could read the stream.",
                    uri
                )
            }
        }
        (activeFragments as Extractor).init(outputPlayer)
    }

    /**
     * Uses activeFragments as the method name and lastValue as parameter types, none when null.
     * Gives null when the method is missing, not public, or its return type cannot be assigned to
     * addedFragments when that is set; for example expected Boolean against a void method gives
     * null.
     */
    fun getMethod(clazz: Class<*>): Method? {
        val methodName = activeFragments as String?
        val parameterTypes = lastValue as Array<Class<*>>?
        var method: Method? = null
        try {
            method = clazz.getMethod(methodName, *(parameterTypes ?: emptyArray<Class<*>>()))
            // Only public methods can be called.
            if (method.modifiers and Modifier.PUBLIC == 0) {
                method = null
            }
        } catch (nsme: NoSuchMethodException) {
            // The class has no such method.
        }

        val returnType = addedFragments as Class<*>?
        if (method != null && returnType != null && !returnType.isAssignableFrom(method.returnType)) {
            return null
        }
        return method
    }

    /**
     * A method that cannot be found throws AssertionError; an InvocationTargetException from the
     * call passes through unwrapped.
     */
    fun invoke(socket: SSLSocket, vararg params: Any?): Any? {
        val method: Method =
            getMethod(socket.javaClass)
                ?: throw AssertionError(
                    "Method " + (activeFragments as String?) + " not supported for object " + socket
                )
        try {
            return method.invoke(socket, *params)
        } catch (e2: IllegalAccessException) { // Should not get here as method should be public.
            val error = AssertionError("Unexpectedly could not call: $method")
            error.initCause(e2)
            throw error
        }
    }

    /**
     * A missing method is silently skipped. Checked exceptions thrown by the method are wrapped in
     * AssertionError, while runtime ones are rethrown as they are.
     */
    fun invokeOptionalWithoutCheckedException(socket: SSLSocket, vararg params: Any?) {
        try {
            val method: Method? = getMethod(socket.javaClass)
            if (method != null) {
                try {
                    method.invoke(socket, *params)
                } catch (e: IllegalAccessException) { // Fail silently. Should not get here as method should be public.
                }
            }
        } catch (e: InvocationTargetException) { // We don't expect any exceptions
            val target = e.targetException
            if (target is RuntimeException) {
                throw target
            }
            val error = AssertionError("Unexpected exception")
            error.initCause(target)
            throw error
        }
    }

    /**
     * Launches the configured boot startup app while its pending flag is set.
     */
    fun launchBootStartupApp() {
        val prefs = addedFragments as DesktopConfigStore
        
        // In-app reboot recovery should never auto-open boot startup app.
        val launchedByInAppReboot = prefs.launcherPrefs.getBoolean("scheduled_reboot_recover_desktop", false)
        // The reboot flag is cleared at once so it affects only this one call.
        if (launchedByInAppReboot) {
            prefs.launcherPrefs.edit().putBoolean("scheduled_reboot_recover_desktop", false).apply()
        }

        // After an in-app reboot the pending launch is consumed and never performed.
        if (launchedByInAppReboot) {
            prefs.consumeBootStartupPending()
            return
        }

        val bootStartupPackage = prefs.getBootStartupPackage()
        // Nothing to launch when unset or when it names this app, so the pending state is
        // consumed.
        if (bootStartupPackage.isBlank() || bootStartupPackage == (lastValue as Context).packageName) {
            prefs.consumeBootStartupPending()
            return
        }
        // No pending launch means return without touching any state.
        if (!prefs.launcherPrefs.getBoolean("boot_startup_pending", false)) {
            return
        }
        // Offline returns without consuming the pending state, so a later call can still launch.
        if (!(activeFragments as () -> Boolean).invoke()) {
            Logger.d(TAG) { "Skip boot startup app for now: network not connected (offline)" }
            return
        }

        // Verify the app is installed
        val launchIntent = (lastValue as Context).packageManager.getLaunchIntentForPackage(bootStartupPackage)

        // A package with no launch intent is treated as not installed and the pending state is
        // consumed.
        if (launchIntent == null) {
            Logger.w(TAG) { "Launch intent for $bootStartupPackage not found, clearing pending flag" }
            prefs.consumeBootStartupPending()
            return
        }

        // Launch goes ahead only when consumeBootStartupPending returns true, and that call comes
        // before startActivity.
        if (!prefs.consumeBootStartupPending()) {
            return
        }

        // NEW_TASK is needed to start an activity from a non-activity context; runCatching
        // swallows any start failure and the result is discarded.
        runCatching {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            (lastValue as Context).startActivity(launchIntent)
            Logger.i(TAG) { "Successfully launched boot startup app: $bootStartupPackage" }
            true
        }.getOrDefault(false)
    }

    /**
     * A BitmapDrawable's bitmap is wrapped with the pool in addedFragments and encoded by
     * activeFragments; a GifContainer is handed to lastValue; any other drawable gives null.
     */
    override fun transcode(resource: Resource<Drawable>, options: Options): Resource<ByteArray>? {
        val drawable = resource.get() as Drawable

        return when {
            drawable is BitmapDrawable -> {
                val drawableBitmap = drawable.bitmap
                val bitmapResource = BitmapResource.obtain(drawableBitmap, addedFragments as BitmapPool)
                (activeFragments as BitmapEncoder).transcode(bitmapResource, options)
            }
            drawable is GifContainer -> {
                (lastValue as AppUtils).transcode(resource as Resource<GifContainer>, options)
            }
            else -> null
        }
    }
}
