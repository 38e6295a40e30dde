/*
 * Tracks the Wi-Fi radio and the device's Wi-Fi connection, turns system broadcasts into snapshots
 * for one Listener, and carries out connect and forget requests. wifiReceiver handles each
 * broadcast. On enable or disable transitions it bumps scanGeneration and cancels pending handler
 * tasks; other broadcasts end in publishState, which hands work to the shared single-thread
 * executor. A connection attempt begins in startConnecting, which records targetSsid,
 * pendingNetworkId and the start time. The receiver ends the attempt with resetConnectionState on
 * a verified join, or with handleFailure. Scan results go into the process-wide scanCache, which
 * getVisibleNetworks ages and merges with the saved, connected, target and failed networks into
 * one sorted list.
 */
package com.sydavex.launcher.platform.network

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.boost.ShellExecutor
import app.cloudpush.NamedThreadFactory
import app.numeric.cleanSsid
import app.range.MathUtils
import app.settings.WifiResultCallback
import app.tasks.TaskRunnable
import app.wifi.connection.NetworkInfoProvider
import app.wifi.connection.ScanResultEntry
import app.wifi.connection.WifiAccessPoint
import app.wifi.connection.WifiDeferredAction
import app.wifi.connection.WifiNetworkSnapshot
import app.wifi.connection.WifiScanResultDispatcher
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class WifiConnectionController(context: Context) {

    /** Receives Wi-Fi state snapshots and error messages. */
    interface Listener {
        /**
         * Receives every state update: the radio-off snapshots built here and whatever the
         * background dispatcher produces.
         */
        fun onSnapshot(snapshot: WifiNetworkSnapshot)
        /**
         * handleFailure calls this only with a non-blank message; null or blank failure messages
         * produce no error callback.
         */
        fun onError(message: String)
    }

    /**
     * Only the application context is kept, so the controller never holds on to the context it was
     * built with.
     */
    val appContext: Context = context.applicationContext
    val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * All delayed tasks (scan timeout, retry, periodic scan) are posted here and run on the main
     * thread; removeCallbacks on this handler cancels them.
     */
    val handler = Handler(Looper.getMainLooper())

    /** Set once wifiReceiver is registered, so a page attach never registers it twice. */
    var receiverRegistered = false

    /**
     * Every emit goes through ?., so while this is null snapshots and errors are dropped silently.
     */
    var listener: Listener? = null

    /**
     * Gate for periodicScanTask: when false, a run that is already posted returns without scanning
     * or rescheduling.
     */
    var periodicScanEnabled = false
    /**
     * Non-null only while a connection attempt is active; the NETWORK_STATE and SUPPLICANT
     * branches of the receiver judge success or failure only when it is set.
     */
    var targetSsid: String? = null
    /**
     * Network id of the attempt, or -1 while unknown; connectNetwork fills it in once a config has
     * been saved or added, so the receiver can verify the join by id when the SSID is hidden.
     */
    var pendingNetworkId: Int = -1
    /**
     * elapsedRealtime at the start of the attempt; the receiver measures its 3500 ms and 4000 ms
     * grace windows from here.
     */
    var connectStartTime = 0L
    /**
     * When true, handleFailure removes the saved configs for the target after a failure that has a
     * message.
     */
    var forgetOnFailure = false
    /**
     * Keeps the receiver from posting retryTask again while a verified-but-not-current join is
     * already waiting on it.
     */
    var retryPending = false
    /**
     * SSID whose last attempt failed with a wrong password; getVisibleNetworks keeps showing it
     * flagged authFailed until a new attempt or a forget clears it.
     */
    var lastSsid: String? = null
    /**
     * Copy of forgetOnFailure at the time of that wrong-password failure; when true, the failed
     * SSID is listed as not saved.
     */
    var lastAutoJoin = false
    /**
     * SSIDs passed to removeSavedNetworks. They are left out of the saved set in
     * getVisibleNetworks even if the system still holds their configs, until connectNetwork
     * removes the SSID again.
     */
    val blockedSsids = mutableSetOf<String>()
    @Volatile var scanPaused = false
    /**
     * Tri-state view of the radio: true while enabling, false while disabling, null when
     * wifiManager.wifiState alone decides. Every "is Wi-Fi on" check here treats false as off,
     * whatever the manager reports.
     */
    @Volatile var wifiEnabledOverride: Boolean? = null

    /**
     * Posted 10 s after startScan is accepted, and cancelled when results arrive, on
     * publishScanResults, and on every radio state change.
     */
    val scanTimeoutTask = WifiDeferredAction(this, 0)
    /**
     * Posted 15 s after an attempt starts, and again when the receiver sees a verified but not yet
     * current join; resetConnectionState cancels it.
     */
    val retryTask = TaskRunnable(21, this)
    /**
     * Reschedules itself every 10 s while enabled and Wi-Fi reads on. The first off reading stops
     * the chain, and only the ENABLED branch of the receiver posts it again.
     */
    val periodicScanTask: Runnable = object : Runnable {
        override fun run() {
            if (!periodicScanEnabled) return
            val wifiOn = wifiEnabledOverride ?: (wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED)
            if (wifiOn) {
                requestScan()
                handler.postDelayed(this, 10_000L)
            }
        }
    }
    /**
     * Bumped on every radio state transition. publishState and requestScan pass the value read at
     * submission to their background tasks, so work queued before a transition carries an older
     * number than the current one.
     */
    val scanGeneration = AtomicLong(0L)

    /**
     * Dispatches on the intent action. Every branch that does not end in handleFailure finishes
     * with publishState, guarded so that nothing is published while Wi-Fi counts as off.
     */
    val wifiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val action = intent.action ?: return
            when (action) {
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, wifiManager.wifiState)
                    // A missing previous-state extra reads as UNKNOWN, so ENABLED is treated as a
                    // fresh transition and publishes full scan results.
                    val previous = intent.getIntExtra(
                        WifiManager.EXTRA_PREVIOUS_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN
                    )
                    when (state) {
                        // Enabling: the override makes Wi-Fi count as on before the system
                        // finishes. Pending scans are cancelled, and an empty snapshot marked on
                        // is sent at once.
                        WifiManager.WIFI_STATE_ENABLING -> {
                            wifiEnabledOverride = true
                            scanGeneration.incrementAndGet()
                            handler.removeCallbacks(scanTimeoutTask)
                            handler.removeCallbacks(periodicScanTask)
                            listener?.onSnapshot(
                                WifiNetworkSnapshot(true, isEthernetConnected(), true, emptyList())
                            )
                        }
                        // Enabled: the override is cleared so the real state rules, and the
                        // periodic scan restarts after 10 s. A real transition calls
                        // publishScanResults, which also starts a scan; a repeat ENABLED only
                        // republishes state.
                        WifiManager.WIFI_STATE_ENABLED -> {
                            wifiEnabledOverride = null
                            scanGeneration.incrementAndGet()
                            handler.removeCallbacks(scanTimeoutTask)
                            handler.removeCallbacks(periodicScanTask)
                            handler.postDelayed(periodicScanTask, 10_000L)
                            if (previous != WifiManager.WIFI_STATE_ENABLED) {
                                publishScanResults()
                            } else {
                                publishState()
                            }
                        }
                        // Disabling: the attempt is abandoned and the override forces "off".
                        // scanCache is emptied so networks from before the switch-off cannot
                        // reappear when the radio comes back.
                        WifiManager.WIFI_STATE_DISABLING -> {
                            resetConnectionState()
                            wifiEnabledOverride = false
                            scanGeneration.incrementAndGet()
                            handler.removeCallbacks(scanTimeoutTask)
                            handler.removeCallbacks(periodicScanTask)
                            synchronized(scanCache) { scanCache.clear() }
                            listener?.onSnapshot(
                                WifiNetworkSnapshot(false, isEthernetConnected(), false, emptyList())
                            )
                        }
                        // Disabled does the same cleanup but clears the override, since wifiState
                        // itself now reads disabled.
                        WifiManager.WIFI_STATE_DISABLED -> {
                            resetConnectionState()
                            wifiEnabledOverride = null
                            scanGeneration.incrementAndGet()
                            handler.removeCallbacks(scanTimeoutTask)
                            handler.removeCallbacks(periodicScanTask)
                            synchronized(scanCache) { scanCache.clear() }
                            listener?.onSnapshot(
                                WifiNetworkSnapshot(false, isEthernetConnected(), false, emptyList())
                            )
                        }
                        else -> {
                            if (wifiEnabledOverride != false &&
                                wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED
                            ) {
                                publishState()
                            }
                        }
                    }
                }
                // Cancels the scan timeout first. wifiManager.scanResults can throw, for example a
                // SecurityException without location permission, which is why the read is wrapped
                // and falls back to an empty list.
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                    handler.removeCallbacks(scanTimeoutTask)
                    if (wifiEnabledOverride != false &&
                        wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED
                    ) {
                        val results = runCatching { wifiManager.scanResults ?: emptyList() }.getOrDefault(emptyList())
                        updateScanCache(results)
                        publishState()
                    }
                }
                // Falls back to the connectivity manager's Wi-Fi NetworkInfo when the broadcast
                // carries none; detailedState is then null and no attempt logic runs.
                WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    @Suppress("DEPRECATION")
                    val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                        ?: runCatching {
                            @Suppress("DEPRECATION")
                            connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        }.getOrNull()
                    val detailedState = networkInfo?.detailedState
                    val target = targetSsid
                    if (target != null) {
                        when (detailedState) {
                            NetworkInfo.DetailedState.CONNECTED,
                            NetworkInfo.DetailedState.OBTAINING_IPADDR -> {
                                // The join counts as verified if any one check passes:
                                // getCurrentSsid, the raw connectionInfo or NetworkInfo extra
                                // SSID, isDiagnosticMatch, or the network id matching
                                // pendingNetworkId. Example: connectionInfo shows "<unknown ssid>"
                                // but networkId 4 equals pendingNetworkId 4, so verifiedPending
                                // alone ends the wait.
                                val current = getCurrentSsid()
                                val connInfo = runCatching { wifiManager.connectionInfo }.getOrNull()
                                @Suppress("DEPRECATION")
                                val connInfoSsid = cleanSsid(connInfo?.ssid)
                                @Suppress("DEPRECATION")
                                val networkInfoSsid = cleanSsid(networkInfo?.extraInfo)
                                val matchedNetworkId =
                                    connInfo?.networkId ?: WifiConfiguration.INVALID_NETWORK_ID
                                val verifiedCurrent = current == target
                                val verifiedExtra = connInfoSsid == target || networkInfoSsid == target
                                val verifiedDiag = isDiagnosticMatch(target)
                                val verifiedPending = pendingNetworkId != -1 &&
                                    matchedNetworkId == pendingNetworkId
                                val stillWaiting = !(verifiedCurrent || verifiedExtra ||
                                    verifiedDiag || verifiedPending)
                                if (stillWaiting) {
                                    // A wrong network is declared only if the state is CONNECTED,
                                    // more than 3.5 s have passed, and some other SSID is visible.
                                    // Example: start at 10000 ms and CONNECTED at 12500 ms gives
                                    // 2500 ms, so the attempt keeps waiting.
                                    if (detailedState == NetworkInfo.DetailedState.CONNECTED &&
                                        SystemClock.elapsedRealtime() - connectStartTime > 3500L &&
                                        (current.isNotBlank() || connInfoSsid.isNotBlank())
                                    ) {
                                        handleFailure("未能连接到 $target")
                                        // handleFailure already publishes state, so the branch
                                        // returns instead of publishing twice.
                                        return
                                    }
                                } else {
                                    // A verified join clears the wrong-password marker, so the
                                    // network stops showing as authFailed.
                                    lastSsid = null
                                    lastAutoJoin = false
                                    // The attempt ends only when getCurrentSsid agrees, which also
                                    // requires a completed supplicant and an IPv4 address.
                                    // Otherwise retryTask is scheduled once, 15 s out.
                                    if (current == target) {
                                        resetConnectionState()
                                    } else {
                                        if (!retryPending) {
                                            retryPending = true
                                            handler.removeCallbacks(retryTask)
                                            handler.postDelayed(retryTask, 15_000L)
                                        }
                                    }
                                }
                            }
                            NetworkInfo.DetailedState.FAILED -> {
                                // A FAILED state within the first 4 s of the attempt is ignored,
                                // and the attempt stays active.
                                if (SystemClock.elapsedRealtime() - connectStartTime > 4_000L) {
                                    handleFailure("连接失败")
                                    return
                                }
                            }
                            else -> Unit
                        }
                    }
                    if (wifiEnabledOverride != false &&
                        wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED
                    ) {
                        publishState()
                    }
                }
                WifiManager.SUPPLICANT_STATE_CHANGED_ACTION -> {
                    // The hasExtra check is needed because the default of -1 could not tell a
                    // missing extra apart from a real code. Only ERROR_AUTHENTICATING during an
                    // active attempt ends it as a wrong password.
                    val hasError = intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)
                    val err = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1)
                    if (hasError && err == WifiManager.ERROR_AUTHENTICATING) {
                        if (targetSsid != null) {
                            handleFailure("密码错误，连接失败")
                            return
                        }
                    }
                    if (wifiEnabledOverride != false &&
                        wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED
                    ) {
                        publishState()
                    }
                }
                else -> {
                    if (wifiEnabledOverride != false &&
                        wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED
                    ) {
                        publishState()
                    }
                }
            }
        }
    }

    init {
        // Every construction empties the wifi_scan_cache preferences file; scan data lives only in
        // the in-memory scanCache.
        runCatching {
            appContext.getSharedPreferences("wifi_scan_cache", Context.MODE_PRIVATE)
                .edit().clear().apply()
        }
    }

    @SuppressLint("MissingPermission")
    fun publishState() {
        // Off (override false, or a DISABLING or DISABLED state) sends an empty snapshot
        // immediately on the calling thread. Otherwise the current generation and Ethernet flag go
        // to a WifiScanResultDispatcher on the single-thread executor.
        val wifiState = wifiManager.wifiState
        val wifiOn = wifiEnabledOverride ?: (wifiState == WifiManager.WIFI_STATE_ENABLED)
        val ethernetConnected = isEthernetConnected()
        if (!wifiOn || wifiState == WifiManager.WIFI_STATE_DISABLING ||
            wifiState == WifiManager.WIFI_STATE_DISABLED
        ) {
            listener?.onSnapshot(WifiNetworkSnapshot(false, ethernetConnected, false, emptyList()))
            return
        }
        val gen = scanGeneration.get()
        executor.execute(WifiScanResultDispatcher(this, gen, ethernetConnected))
    }

    /**
     * Ends the active attempt and cancels the retry timer. lastSsid and lastAutoJoin are left
     * alone, so a wrong-password marker outlives the attempt.
     */
    fun resetConnectionState() {
        handler.removeCallbacks(retryTask)
        targetSsid = null
        pendingNetworkId = -1
        connectStartTime = 0L
        forgetOnFailure = false
        retryPending = false
    }

    /**
     * Begins an attempt and restarts the 15 s retry timer. Callers that do not know the id yet
     * pass -1 and set pendingNetworkId later; the wrong-password marker is cleared so the new
     * attempt is not shown as failed.
     */
    fun startConnecting(target: String, networkId: Int, forgetOnFail: Boolean) {
        targetSsid = target
        pendingNetworkId = networkId
        connectStartTime = SystemClock.elapsedRealtime()
        @Suppress("DEPRECATION")
        val currentSsid = normalizeSsid(runCatching { wifiManager.connectionInfo?.ssid }.getOrNull())
        if (currentSsid.isNotBlank() && currentSsid != target) {
            getLocalIpv4()
        }
        forgetOnFailure = forgetOnFail
        retryPending = false
        lastSsid = null
        lastAutoJoin = false
        handler.removeCallbacks(retryTask)
        handler.postDelayed(retryTask, 15_000L)
    }

    fun handleFailure(message: String?) {
        // Target and forget flag are read before resetConnectionState, because the reset clears
        // both.
        val target = targetSsid
        val shouldForget = forgetOnFailure
        resetConnectionState()
        if (target != null) {
            // The wrong-password message marks the SSID as failed and disables its saved config
            // through the system, so the system does not rejoin automatically with the rejected
            // key.
            if (message != null && message.contains("密码错误")) {
                lastSsid = target
                lastAutoJoin = shouldForget
                runCatching {
                    val old = wifiManager.configuredNetworks?.firstOrNull {
                        it.SSID?.trim('"') == target
                    }
                    if (old != null) {
                        wifiManager.disableNetwork(old.networkId)
                    }
                }
            }
            // Saved configs are removed only when the attempt asked for it and a message was
            // given; handleFailure(null) never forgets anything.
            if (shouldForget && !message.isNullOrBlank()) {
                removeSavedNetworks(target)
            }
        }
        if (!message.isNullOrBlank()) listener?.onError(message)
        publishState()
    }

    /** Checks the live connection (SSID, pending network id or saved config SSID) against [target]. */
    private fun isDiagnosticMatch(target: String): Boolean {
        // A blank target never matches. The saved-config lookup runs only for networkId >= 0,
        // because -1 means no current network.
        if (target.isBlank()) return false
        val info = runCatching { wifiManager.connectionInfo }.getOrNull() ?: return false
        @Suppress("DEPRECATION")
        if (normalizeSsid(info.ssid) == target ||
            pendingNetworkId != -1 && info.networkId == pendingNetworkId
        ) {
            return true
        }
        if (info.networkId >= 0) {
            val config = runCatching { wifiManager.configuredNetworks }.getOrNull()
                ?.firstOrNull { it.networkId == info.networkId }
            if (normalizeSsid(config?.SSID) == target) return true
        }
        return false
    }

    /** Strips quotes and spaces; placeholder SSIDs ("<unknown ssid>", "0x") become empty. */
    private fun normalizeSsid(raw: String?): String {
        // Example: "\"Home \"" becomes Home, and "<unknown ssid>" or "0x" becomes "", so callers
        // test only for emptiness.
        val trimmed = raw?.trim('"', ' ') ?: ""
        return if (trimmed.isBlank() || trimmed.equals("<unknown ssid>", ignoreCase = true) ||
            trimmed.equals("0x", ignoreCase = true)
        ) "" else trimmed
    }

    @SuppressLint("MissingPermission")
    fun getCurrentSsid(): String {
        // Returns a non-empty name only when every check passes: SSID resolved, link up, networkId
        // >= 0, supplicant COMPLETED and a non-zero IPv4 address. An SSID alone is never enough.
        var linkUp = true
        val info = runCatching { wifiManager.connectionInfo }.getOrNull() ?: return ""
        val networkId = runCatching { info.networkId }.getOrNull() ?: -1
        val supplicantState = runCatching { info.supplicantState?.name }.getOrNull()
        val ipAddress = getLocalIpv4()
        @Suppress("DEPRECATION")
        var ssid = normalizeSsid(info.ssid)
        // Name resolution falls through four sources: connectionInfo, the saved config with the
        // same id, the attempt target when the id equals pendingNetworkId, then the connectivity
        // manager's Wi-Fi extra info.
        if (ssid.isEmpty() && networkId >= 0) {
            val config = runCatching { wifiManager.configuredNetworks }.getOrNull()
                ?.firstOrNull { it.networkId == networkId }
            ssid = normalizeSsid(config?.SSID)
        }
        // Example: the system hides the SSID but networkId 3 equals pendingNetworkId 3 during an
        // attempt on "Cafe", so the name resolves to "Cafe".
        if (ssid.isEmpty() && networkId >= 0 && networkId == pendingNetworkId) {
            val target = targetSsid
            if (target != null && target.isNotBlank()) {
                ssid = target
            }
        }
        if (ssid.isEmpty()) {
            @Suppress("DEPRECATION")
            val extra = runCatching {
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.extraInfo
            }.getOrNull()
            ssid = normalizeSsid(extra)
        }
        @Suppress("DEPRECATION")
        val wifiConnected = runCatching {
            connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected
        }.getOrNull()
        // The link counts as down only if legacy NetworkInfo is not connected, no network passes
        // the Wi-Fi transport check on its capabilities, and there is no IP or no completed supplicant.
        if (wifiConnected != true) {
            val hasWifiNetwork = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && runCatching {
                connectivityManager.allNetworks.any { network ->
                    val caps = connectivityManager.getNetworkCapabilities(network)
                    caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                }
            }.getOrDefault(false)
            if (!hasWifiNetwork) {
                val hasIp = getLocalIpv4() != 0
                val completed = runCatching {
                    wifiManager.connectionInfo?.supplicantState == SupplicantState.COMPLETED
                }.getOrDefault(false)
                if (!hasIp || !completed) linkUp = false
            }
        }
        if (ssid.isBlank() || !linkUp || networkId < 0 ||
            !supplicantState.equals("COMPLETED", ignoreCase = true) || ipAddress == 0
        ) {
            return ""
        }
        return ssid
    }

    // ---- Connection --------------------------------------------------------

    @SuppressLint("MissingPermission")
    fun forgetNetwork(ssid: String): Boolean {
        // True when the SSID being forgotten is the wrong-password one; that marker is cleared so
        // the entry does not come back as authFailed.
        val isEapOrEnterprise = lastSsid == ssid
        if (isEapOrEnterprise) { lastSsid = null; lastAutoJoin = false }
        // Returns removeSavedNetworks' result. The attempt is ended if it targeted this SSID, and
        // the link is dropped if the device is on it now.
        val ok = removeSavedNetworks(ssid)
        if (targetSsid == ssid) resetConnectionState()
        @Suppress("DEPRECATION")
        val currentSsid = normalizeSsid(runCatching { wifiManager.connectionInfo?.ssid }.getOrNull())
        if (currentSsid == ssid) {
            runCatching { wifiManager.disconnect() }
        }
        publishState()
        return ok
    }

    @SuppressLint("MissingPermission")
    fun removeSavedNetworks(ssid: String): Boolean {
        var matchingConfigs: List<WifiConfiguration> = emptyList()
        try {
            // The SSID is blocked before any removal, so it disappears from the saved set in
            // getVisibleNetworks even if removal below fails.
            blockedSsids.add(ssid)
            val savedConfigs = wifiManager.configuredNetworks ?: emptyList()
            matchingConfigs = savedConfigs.filter { it.SSID?.trim('"') == ssid }
            if (matchingConfigs.isEmpty()) return true
            var allRemoved = true
            for (config in matchingConfigs) {
                // A config counts as removed if either the hidden forget call or removeNetwork
                // succeeds; disableNetwork also runs in case it lingers.
                val forgetOk = reflectForget(config.networkId)
                val removeOk = wifiManager.removeNetwork(config.networkId)
                wifiManager.disableNetwork(config.networkId)
                if (!forgetOk && !removeOk) allRemoved = false
            }
            wifiManager.saveConfiguration()
            if (allRemoved) return true
        } catch (e: Throwable) {
            // Continue with the root and suggestion fallbacks below.
        }
        try {
            // Root fallback: remove through the system service, cmd and wpa_cli.
            if (ShellExecutor.isRoot()) {
                for (config in matchingConfigs) {
                    ShellExecutor.runAsRoot(
                        2000L,
                        "su 1000 service call wifi 16 i32 ${config.networkId} s16 'com.android.settings'"
                    )
                    ShellExecutor.runAsRoot(
                        1000L,
                        "cmd -w wifi forget-network ${config.networkId}"
                    )
                    ShellExecutor.runAsRoot(
                        1000L,
                        "cmd wifi forget-network ${config.networkId}"
                    )
                }
                try {
                    val wpaResult = ShellExecutor.execute(
                        1000L,
                        "wpa_cli -i wlan0 list_networks",
                        true
                    )
                    if (wpaResult.exitCode == 0) {
                        // wpa_cli lists networks as tab-separated rows with the id first and the
                        // SSID second. Example: "2\tHome\tany\t[CURRENT]" for ssid Home removes
                        // network 2 and saves the config.
                        val lines = wpaResult.output.lineSequence().toList()
                        for (line in lines) {
                            val parts = line.split('\t')
                            if (parts.size >= 2 && parts[1].trim('"', ' ') == ssid) {
                                val idNum = parts[0].trim().toIntOrNull()
                                if (idNum != null) {
                                    ShellExecutor.runAsRoot(
                                        1000L,
                                        "wpa_cli -i wlan0 remove_network $idNum"
                                    )
                                    ShellExecutor.runAsRoot(
                                        1000L,
                                        "wpa_cli -i wlan0 save_config"
                                    )
                                }
                            }
                        }
                    }
                } catch (e: Throwable) { }
                wifiManager.saveConfiguration()
                // Re-reads the saved list; the function stops here only once no config for the
                // SSID remains, otherwise it goes on to suggestions.
                val remainingConfigs = (wifiManager.configuredNetworks ?: emptyList()).filter {
                    it.SSID?.trim('"') == ssid
                }
                if (remainingConfigs.isEmpty()) return true
            }
            // On Android 10 and later, suggestions for the same SSID (quotes trimmed) are also
            // withdrawn, since they can reconnect the network on their own.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    val suggestions = wifiManager.networkSuggestions
                    if (suggestions.isNotEmpty()) {
                        val matching = ArrayList(suggestions.filter { it.ssid?.trim('"') == ssid })
                        if (matching.isNotEmpty()) {
                            wifiManager.removeNetworkSuggestions(matching)
                        }
                    }
                } catch (e: Throwable) { }
            }
        } catch (e: Throwable) { }
        return true
    }

    @SuppressLint("MissingPermission")
    fun connectNetwork(ap: WifiAccessPoint, password: String, callback: WifiResultCallback) {
        val security = ap.security
        // Enterprise networks are refused with openSystemSettings = true, since this path builds no
        // EAP config.
        if (security == WifiSecurity.ENTERPRISE) {
            callback.invoke(
                Outcome.Failure(
                    "企业 Wi‑Fi 需要证书或账号，请使用系统网络设置", openSystemSettings = true
                )
            )
            return
        }
        // Anything other than open or WEP needs at least 8 characters, the WPA passphrase minimum;
        // the check runs before any attempt state is set.
        if (security !in listOf(WifiSecurity.OPEN, WifiSecurity.WEP) && password.length < 8) {
            callback.invoke(Outcome.Failure("Wi‑Fi 密码至少需要 8 位", openSystemSettings = false))
            return
        }
        val ssid = ap.ssid
        // The attempt is registered before the config is built, so the list shows the network as
        // connecting right away; the id is filled in later.
        startConnecting(ssid, -1, false)
        publishState()
        val success = runCatching {
            // Reconnecting to an SSID lifts the block set by an earlier forget, so it can show as
            // saved again.
            blockedSsids.remove(ssid)
            val config = WifiConfiguration().apply {
                SSID = "\"$ssid\""
                when (security) {
                    WifiSecurity.OPEN -> allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    WifiSecurity.WEP -> {
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                        allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                        allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
                        if (password.isNotEmpty()) {
                            val length = password.length
                            // Hex WEP keys of 40/104/128/232 bits go unquoted.
                            val isHex = (length == 10 || length == 26 || length == 32 || length == 58) &&
                                Regex("[0-9A-Fa-f]*").matches(password)
                            wepKeys[0] = if (isHex) password else "\"$password\""
                        }
                        // The key, if given, is always in slot 0, and slot 0 is the transmit key.
                        wepTxKeyIndex = 0
                    }
                    else -> {
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                        if (password.isNotEmpty()) {
                            // A 64-digit hex string is a raw PSK and goes unquoted.
                            val isHex = Regex("[0-9A-Fa-f]{64}").matches(password)
                            preSharedKey = if (isHex) password else "\"$password\""
                        }
                    }
                }
            }
            // When the hidden connect(config) call is accepted, the saved copy is looked up so its
            // id can verify the join. Without it, pendingNetworkId stays -1 and only SSID checks
            // apply.
            val reflectOk = reflectConnectConfig(config)
            if (reflectOk) {
                val saved = runCatching {
                    wifiManager.configuredNetworks?.firstOrNull {
                        it.SSID?.trim('"') == ssid
                    }
                }.getOrNull()
                if (saved != null) pendingNetworkId = saved.networkId
                wifiManager.saveConfiguration()
                return@runCatching true
            }
            // savedList is read once, before any update or add, and is reused by the last-resort
            // lookup below.
            val savedList = runCatching { wifiManager.configuredNetworks ?: emptyList() }
                .getOrDefault(emptyList())
            var found = savedList.firstOrNull {
                it.SSID?.trim('"') == ssid
            }
            var networkId = -1
            if (found != null) {
                if (found.networkId != -1) {
                    config.networkId = found.networkId
                    networkId = wifiManager.updateNetwork(config)
                    // updateNetwork returns -1 when the system rejects changing a config; the old
                    // one is then removed and the config is added fresh.
                    if (networkId == -1) {
                        val removed = wifiManager.removeNetwork(found.networkId)
                        if (removed) {
                            wifiManager.saveConfiguration()
                            networkId = wifiManager.addNetwork(config)
                        }
                    }
                } else {
                    networkId = wifiManager.addNetwork(config)
                }
            } else {
                networkId = wifiManager.addNetwork(config)
            }
            // Root fallback: drop stale entries through the system service, then add again.
            if (networkId == -1 && ShellExecutor.isRoot()) {
                val allSaved = runCatching {
                    wifiManager.configuredNetworks ?: emptyList()
                }.getOrDefault(emptyList())
                val matching = allSaved.filter {
                    it.SSID?.trim('"') == ssid
                }
                for (cfg in matching) {
                    ShellExecutor.runAsRoot(
                        2000L,
                        "su 1000 service call wifi 16 i32 ${cfg.networkId} s16 'com.android.settings'"
                    )
                }
                networkId = wifiManager.addNetwork(config)
            }
            // Last resort: reuse the id of the config saved before this call, even though its
            // credentials were not updated.
            if (networkId == -1) {
                found = savedList.firstOrNull {
                    it.SSID?.trim('"') == ssid
                }
                if (found != null && found.networkId != -1) {
                    networkId = found.networkId
                }
            }
            if (networkId == -1) return@runCatching false
            pendingNetworkId = networkId
            // The block's result is the hidden connect-by-id call, or else enableNetwork's result
            // after saving and reconnecting.
            val connectOk = reflectConnectById(networkId)
            if (connectOk) { wifiManager.saveConfiguration(); true } else {
                val enable = wifiManager.enableNetwork(networkId, true)
                wifiManager.saveConfiguration()
                runCatching { wifiManager.reconnect() }
                enable
            }
        }.getOrDefault(false)
        // success means the request was handed to the system, not that the join finished; the
        // receiver decides that later.
        if (success) {
            callback.invoke(Outcome.Success("正在连接中"))
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            security != WifiSecurity.WEP
        ) {
            // Suggestion fallback for Android 10 and later. WEP is excluded because the suggestion
            // builder has no WEP setter, and open networks get no passphrase. The old suggestion
            // is removed first so the new passphrase replaces it.
            val suggestion = WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setIsAppInteractionRequired(true)
            when (security) {
                WifiSecurity.WPA3 -> suggestion.setWpa3Passphrase(password)
                WifiSecurity.WPA2 -> suggestion.setWpa2Passphrase(password)
                else -> { }
            }
            val s = suggestion.build()
            runCatching { wifiManager.removeNetworkSuggestions(listOf(s)) }
            val status = runCatching {
                wifiManager.addNetworkSuggestions(listOf(s))
            }.getOrDefault(-1)
            if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                callback.invoke(Outcome.Success("已提交 $ssid，请确认系统连接授权"))
            } else {
                callback.invoke(
                    Outcome.Failure(
                        "系统未允许应用管理该 Wi‑Fi，请使用系统网络设置", openSystemSettings = true
                    )
                )
            }
        } else {
            // Passing null ends the attempt and republishes, but sends no onError and forgets
            // nothing; the message goes only through the callback.
            handleFailure(null)
            callback.invoke(
                Outcome.Failure(
                    "连接失败，请检查密码或使用系统设置",
                    openSystemSettings = true
                )
            )
        }
    }

    /** Calls the hidden WifiManager.connect(WifiConfiguration, listener). */
    fun reflectConnectConfig(config: WifiConfiguration): Boolean =
        try {
            val clazz = wifiManager.javaClass
            // Picks the first public two-argument connect whose first parameter is
            // WifiConfiguration and passes a null listener. True means the call did not throw, not
            // that the join worked; reflectConnectById and reflectForget follow the same pattern.
            val m = clazz.methods.firstOrNull { it.name == "connect" && it.parameterTypes.size == 2
                && it.parameterTypes[0] == WifiConfiguration::class.java }
            if (m != null) {
                m.isAccessible = true
                m.invoke(wifiManager, config, null)
                true
            } else false
        } catch (e: Throwable) { false }

    /** Calls the hidden WifiManager.connect(int, listener). */
    fun reflectConnectById(id: Int): Boolean =
        try {
            val clazz = wifiManager.javaClass
            val m = clazz.methods.firstOrNull { it.name == "connect" && it.parameterTypes.size == 2
                && it.parameterTypes[0] == Int::class.java }
            if (m != null) {
                m.isAccessible = true
                m.invoke(wifiManager, id, null)
                true
            } else false
        } catch (e: Throwable) { false }

    /** Calls the hidden WifiManager.forget(int, listener). */
    fun reflectForget(id: Int): Boolean =
        try {
            val clazz = wifiManager.javaClass
            val m = clazz.methods.firstOrNull { it.name == "forget" && it.parameterTypes.size == 2
                && it.parameterTypes[0] == Int::class.java }
            if (m != null) {
                m.isAccessible = true
                m.invoke(wifiManager, id, null)
                true
            } else false
        } catch (e: Throwable) { false }

    // ---- Scanning -----------------------------------------------------------

    @SuppressLint("MissingPermission")
    fun requestScan() {
        // Scans only while Wi-Fi counts as on. The timeout is armed only if startScan was
        // accepted, but the background load below is queued either way, with the current
        // generation.
        if (wifiEnabledOverride != false &&
            wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED
        ) {
            val ok = runCatching { wifiManager.startScan() }.getOrDefault(false)
            if (ok) handler.postDelayed(scanTimeoutTask, 10_000L)
            // The state is read again after startScan, so a switch-off during the call queues no
            // background load.
            if (wifiEnabledOverride != false &&
                wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED
            ) {
                val gen = scanGeneration.get()
                executor.execute(WifiScanResultDispatcher(this, gen, isEthernetConnected()))
            }
        }
    }

    /**
     * Starts tracking for the network settings page: the periodic scan and the background
     * dispatcher run only while periodicScanEnabled is set, and the current list is published at
     * once.
     */
    fun refreshNetworks() {
        periodicScanEnabled = true
        publishScanResults()
    }

    @SuppressLint("MissingPermission")
    fun publishScanResults() {
        // Unlike publishState, this builds the list synchronously on the calling thread and then
        // starts a new scan, so each call triggers another scan.
        handler.removeCallbacks(scanTimeoutTask)
        val wifiState = wifiManager.wifiState
        val wifiOn = wifiEnabledOverride ?: (wifiState == WifiManager.WIFI_STATE_ENABLED)
        if (!wifiOn || wifiState == WifiManager.WIFI_STATE_DISABLING ||
            wifiState == WifiManager.WIFI_STATE_DISABLED) {
            listener?.onSnapshot(WifiNetworkSnapshot(false, isEthernetConnected(), false, emptyList()))
            return
        }
        val results = getVisibleNetworks()
        // The third snapshot field is true when the list is empty.
        listener?.onSnapshot(WifiNetworkSnapshot(true, isEthernetConnected(), results.isEmpty(), results))
        requestScan()
    }

    @SuppressLint("MissingPermission")
    fun getVisibleNetworks(): List<WifiAccessPoint> {
        if (wifiEnabledOverride == false ||
            wifiManager.wifiState != WifiManager.WIFI_STATE_ENABLED) {
            return emptyList()
        }
        val target = targetSsid
        val current = getCurrentSsid()
        // effectiveTarget becomes null once the device is already on the target, so a finished
        // attempt is not listed as connecting.
        val effectiveTarget = target?.takeIf { current != it }

        val savedSsids = runCatching {
            (wifiManager.configuredNetworks ?: emptyList()).mapNotNull {
                it.SSID?.trim('"')
            }.filter { it.isNotBlank() && !blockedSsids.contains(it) }.toSet()
        }.getOrDefault(emptySet<String>())

        val lastSsidValue = lastSsid
        val lastAutoJoinValue = lastAutoJoin
        // Defaults to -70 when no RSSI is available; it is used only for the connected entry
        // below.
        val rssi = runCatching { wifiManager.connectionInfo?.rssi }.getOrNull() ?: -70
        val results = runCatching { wifiManager.scanResults ?: emptyList() }.getOrDefault(emptyList())
        if (results.isNotEmpty()) updateScanCache(results)

        val now = SystemClock.uptimeMillis()
        val map = linkedMapOf<String, WifiAccessPoint>()
        synchronized(scanCache) {
            // Entries not seen for more than 180 s are dropped. Example: lastSeen 1,000,000 ms and
            // now 1,200,000 ms differ by 200,000 ms, so the entry is removed. Both sides use
            // uptimeMillis, as updateScanCache does.
            scanCache.entries.removeAll { now - it.value.lastSeen > 180_000L }
            scanCache.values.forEach { entry ->
                val keyName = entry.ssid
                // The flags are exclusive in the order target, current, last failed. A network
                // shown as failed is listed as not saved when its failure came from an attempt
                // made with forgetOnFailure.
                val isTarget = effectiveTarget != null && effectiveTarget.isNotBlank() && keyName == effectiveTarget
                val isCurrent = !isTarget && keyName.isNotBlank() && keyName == current
                val isLast = !isTarget && !isCurrent && keyName == lastSsidValue
                val isSaved = keyName in savedSsids && (!isLast || !lastAutoJoinValue)
                map[keyName] = WifiAccessPoint(
                    ssid = keyName,
                    capabilities = entry.capabilities,
                    level = entry.rssiLevel,
                    connected = isCurrent,
                    saved = isSaved,
                    connecting = isTarget,
                    authFailed = isLast
                )
            }
        }
        // The connected network always ends up connected and saved, with its level from
        // connectionInfo RSSI. -127 or 0 means no reading and becomes -60, which is level 3; -70
        // gives level 2.
        if (current.isNotEmpty()) {
            val connRssi = if (rssi == -127 || rssi == 0) -60 else rssi
            val existing = map[current]
            if (existing != null) {
                map[current] = WifiAccessPoint(
                    existing.ssid, existing.capabilities, RssiLevel.toLevel(connRssi),
                    true, true, false, existing.authFailed
                )
            } else {
                map[current] = WifiAccessPoint(
                    current,
                    level = RssiLevel.toLevel(connRssi),
                    connected = true,
                    saved = true,
                    connecting = false
                )
            }
        }
        // The target stays visible at level 0 even when the scan has not seen it.
        if (effectiveTarget != null && effectiveTarget.isNotBlank() && map[effectiveTarget] == null) {
            map[effectiveTarget] = WifiAccessPoint(
                effectiveTarget,
                level = 0,
                connected = false,
                saved = effectiveTarget in savedSsids,
                connecting = true
            )
        }
        // A network whose password was rejected stays visible, flagged authFailed, even after
        // aging out of the cache.
        if (lastSsidValue != null && lastSsidValue.isNotBlank() && map[lastSsidValue] == null) {
            map[lastSsidValue] = WifiAccessPoint(
                lastSsidValue,
                capabilities = "",
                level = 0,
                connected = false,
                saved = lastSsidValue in savedSsids && !lastAutoJoinValue,
                connecting = false,
                authFailed = true
            )
        }
        // Connected first, then connecting, saved, stronger signal, then by name.
        val sorted = map.values.sortedWith(
            compareByDescending<WifiAccessPoint> { it.connected }
                .thenByDescending { it.connecting }
                .thenByDescending { it.saved }
                .thenByDescending { it.level }
                .thenBy { it.ssid.lowercase(Locale.ROOT) }
        )
        return sorted
    }

    /**
     * Returns the IPv4 address in WifiInfo.ipAddress byte order, first octet in the lowest byte,
     * or 0 when no source has one. The sources are tried in turn: connectionInfo, dhcpInfo, link
     * properties of Wi-Fi networks, then wlan, ra or mlan interfaces.
     */
    fun getLocalIpv4(): Int {
        val direct = runCatching { wifiManager.connectionInfo?.ipAddress }.getOrNull() ?: 0
        if (direct != 0) return direct
        @Suppress("DEPRECATION")
        val dhcp = runCatching { wifiManager.dhcpInfo?.ipAddress }.getOrNull() ?: 0
        if (dhcp != 0) return dhcp
        val netIp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            runCatching {
                connectivityManager.allNetworks.firstNotNullOfOrNull { network ->
                    val nc = connectivityManager.getNetworkCapabilities(network) ?: return@firstNotNullOfOrNull null
                    if (!nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) return@firstNotNullOfOrNull null
                    val props = connectivityManager.getLinkProperties(network) ?: return@firstNotNullOfOrNull null
                    props.linkAddresses?.firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }?.let { link ->
                        val b = link.address.address
                        (b[3].toInt() and 0xff shl 24) or (b[0].toInt() and 0xff) or
                            (b[1].toInt() and 0xff shl 8) or (b[2].toInt() and 0xff shl 16)
                    }
                }
            }.getOrNull() ?: 0
        } else 0
        if (netIp != 0) return netIp
        val ifaceIp = runCatching {
            val ifaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList()
            ifaces.filter {
                val name = it.name.lowercase(Locale.ROOT)
                name.startsWith("wlan") || name.startsWith("ra") || name.startsWith("mlan")
            }.firstNotNullOfOrNull { iface ->
                Collections.list(iface.inetAddresses).firstOrNull { addr -> addr is Inet4Address && !addr.isLoopbackAddress }
                    ?.let { addr -> val b = addr.address
                        (b[3].toInt() and 0xff shl 24) or (b[0].toInt() and 0xff) or
                            (b[1].toInt() and 0xff shl 8) or (b[2].toInt() and 0xff shl 16) }
            } ?: 0
        }.getOrDefault(0)
        return ifaceIp
    }

    // ---- Ethernet -----------------------------------------------------------

    fun isEthernetConnected(): Boolean = NetworkInfoProvider.isEthernetConnected(appContext)

    companion object {
        // One executor is shared by all instances, so background publish and scan tasks run one at
        // a time in submission order.
        @JvmField
        val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(9))
        // Shared by all instances and keyed by trimmed SSID, so several access points with one
        // name collapse into one entry. Every access in this file holds its lock.
        @JvmField
        val scanCache = linkedMapOf<String, ScanResultEntry>()

        @JvmStatic
        fun updateScanCache(results: List<ScanResult>) {
            // Blank SSIDs and ad-hoc ([IBSS]) networks are skipped, and an empty result list
            // leaves the cache and all lastSeen times untouched.
            if (results.isEmpty()) return
            val now = SystemClock.uptimeMillis()
            synchronized(scanCache) {
                results.forEach { result ->
                    val ssid = (result.SSID ?: "").trim('"', ' ')
                    if (ssid.isBlank() || result.capabilities?.contains("[IBSS]") == true) return@forEach
                    val existing = scanCache[ssid]
                    val level = RssiLevel.toLevel(result.level)
                    // Keep a recent entry unless the new reading is stronger.
                    if (existing != null && result.level <= existing.level && now - existing.lastSeen <= 5000L) {
                        existing.lastSeen = now
                        return@forEach
                    }
                    scanCache[ssid] = ScanResultEntry(
                        ssid = ssid,
                        capabilities = result.capabilities ?: "",
                        level = result.level,
                        rssiLevel = level,
                        lastSeen = now
                    )
                }
            }
        }
    }

    /** Maps an RSSI in dBm to a 0..3 signal level; values 0..3 are taken as levels already. */
    object RssiLevel {
        @JvmStatic
        fun toLevel(rssi: Int): Int {
            // Example: -70 gives (30 × 3 / 45) = 2. -85 gives 1, -50 gives 3, -100 or lower gives
            // 0, and any value of 4 or more gives 3.
            if (rssi < 0 || rssi >= 4) {
                if (rssi < 4) {
                    return if (rssi <= -100) 0
                    else if (rssi < -55) MathUtils.clamp(((rssi + 100).toFloat() * 3 / 45).toInt(), 0, 3)
                    else 3
                }
                return 3
            }
            return rssi
        }
    }
}
