/*
 * Derives a stable per-device key by hashing a seed: a vendor serial, else ANDROID_ID, else a
 * per-install UUID. Once registration succeeds, it pairs that key with the server-assigned id and
 * serial. register sends a request through the gateway, checks the reply, commits it to the
 * preferences and mirrors it into a DeviceStorage snapshot. repairStoredIdentity copies the
 * snapshot back into the preferences when entries are lost but its key still matches the
 * recomputed one, so it runs before identity is read. getIdentity and the commit part of register
 * share the instance lock; the gateway call runs outside it.
 */
package app.device.identity

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import app.boost.ShellExecutor
import com.sydavex.launcher.core.identity.DeviceIdentitySource
import java.security.MessageDigest
import java.util.UUID

class DeviceIdentityManager(context: Context) {
    private val appContext = context.applicationContext
    internal val preferences = appContext.getSharedPreferences(
        "xile_device_identity",
        Context.MODE_PRIVATE,
    )
    private val store = DeviceStorage(appContext)
    private val idSource: DeviceIdSource = DeviceIdResolver()

    /**
     * Set by getIdentity and register and cleared by repairStoredIdentity, so the next getIdentity
     * rebuilds from the restored preferences.
     */
    @Volatile
    private var cachedIdentity: DeviceIdentity? = null

    /**
     * Set to true by register when the server's activation flag differs from the stored one;
     * nothing in this class resets it.
     */
    @Volatile
    var activationChanged: Boolean = false

    @Synchronized
    fun getIdentity(): DeviceIdentity {
        // Returns before any repair or preference read, so later preference changes show up only
        // after the cache is cleared or replaced.
        cachedIdentity?.let { return it }
        repairStoredIdentity()
        val installationId = loadInstallationId()
        val seed = resolveSeed(installationId)
        // A 64-character SHA-256 hex string, so the key changes whenever the chosen seed changes,
        // e.g. once a vendor serial becomes available.
        val deviceKey = sha256Hex("xile-device-v1:${seed.value}")
        val storedId = preferences.getString(KEY_SERVER_DEVICE_ID, null)?.trim()?.takeIf(String::isNotEmpty)
        val storedKey = preferences.getString(KEY_SERVER_DEVICE_KEY, null)
        val storedSn = preferences.getString(KEY_SERVER_DEVICE_SN, null)?.trim()?.takeIf(String::isNotEmpty)
        // Stored server values count only if they were saved against this exact key; otherwise the
        // id falls back to the first 32 hex characters of the key and the serial is null.
        val deviceId = if (storedKey == deviceKey && storedId != null) storedId else deviceKey.take(32)
        val deviceSn = if (storedKey == deviceKey && storedSn != null) storedSn else null
        // When the preferences hold a full match but the snapshot file is absent, it is recreated
        // so repairStoredIdentity has something to restore from later.
        if (storedKey == deviceKey && storedId != null && storedSn != null) {
            val snapshot = DeviceStorage.Snapshot(deviceKey, storedId, storedSn, installationId)
            if (DeviceStorage.getDataFile()?.exists() != true) {
                store.writeSnapshot(snapshot)
            }
        }
        return DeviceIdentity(
            deviceKey = deviceKey,
            installationId = installationId,
            source = seed.source,
            deviceId = deviceId,
            deviceSn = deviceSn,
        ).also { cachedIdentity = it }
    }

    /**
     * True only when the stored key equals the current key and a non-empty serial is stored.
     */
    fun isActivated(): Boolean {
        repairStoredIdentity()
        val key = preferences.getString(KEY_SERVER_DEVICE_KEY, null)
        val sn = preferences.getString(KEY_SERVER_DEVICE_SN, null)?.trim()
        return key == getIdentity().deviceKey && !sn.isNullOrEmpty()
    }

    fun register(gateway: DeviceRegistrationGateway): DeviceIdentity {
        val identity = getIdentity()
        // If the package lookup fails, the request carries an empty version name and version code
        // 0.
        val packageInfo = runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        }.getOrNull()
        // Submitted without holding the lock, so getIdentity can run on other threads while the
        // request is pending.
        val result = gateway.submit(
            DeviceRegistrationRequest(
                deviceKey = identity.deviceKey,
                installationId = identity.installationId,
                identitySource = identity.source,
                packageName = appContext.packageName,
                appVersionName = packageInfo?.versionName.orEmpty(),
                appVersionCode = packageInfo?.versionCode?.toLong() ?: 0L,
                installChannel = appContext.getSharedPreferences("xile_install_attribution", Context.MODE_PRIVATE)
                    .getString("install_channel", null)?.trim()?.takeIf(String::isNotEmpty) ?: "default",
                capabilities = appContext.applicationContext.let { permissionContext ->
                    val rootAccess = runCatching { ShellExecutor.isRoot() }.getOrDefault(false)
                    // Each flag comes from whether this app or its caller holds the named
                    // permission.
                    val canForceStop = permissionContext.checkCallingOrSelfPermission(
                        "android.permission.FORCE_STOP_PACKAGES",
                    ) == PackageManager.PERMISSION_GRANTED
                    val canInstall = permissionContext.checkCallingOrSelfPermission(
                        "android.permission.INSTALL_PACKAGES",
                    ) == PackageManager.PERMISSION_GRANTED
                    val canDelete = permissionContext.checkCallingOrSelfPermission(
                        "android.permission.DELETE_PACKAGES",
                    ) == PackageManager.PERMISSION_GRANTED
                    val canReboot = permissionContext.checkCallingOrSelfPermission(
                        "android.permission.REBOOT",
                    ) == PackageManager.PERMISSION_GRANTED
                    // Privilege level: system permissions win over root, root over a normal install
                    val privilegeLevel = when {
                        canForceStop -> "SYSTEM"
                        rootAccess -> "ROOT"
                        else -> "NORMAL"
                    }
                    // Root access counts as install, delete and reboot capability even when those
                    // permissions are not granted.
                    DeviceCapabilities(
                        privilegeLevel,
                        rootAccess,
                        rootAccess || canInstall,
                        rootAccess || canDelete,
                        rootAccess || canReboot,
                    )
                },
            ),
        )
        // Checks and commits run under the same monitor as getIdentity, which is re-entrant here.
        return synchronized(this) {
            val deviceId = result.deviceId.trim()
            val deviceSn = result.deviceSn.trim()
            // Every check runs before any write; a failed require throws IllegalArgumentException
            // and leaves the preferences, snapshot and cache unchanged.
            require(deviceId.isNotEmpty()) { "Server deviceId must not be blank" }
            require(deviceId.length <= 256) { "Server deviceId is too long" }
            require(deviceId.none(Char::isISOControl)) { "Server deviceId contains control characters" }
            require(deviceSnPattern.matches(deviceSn)) { "Server deviceSn is invalid" }
            val current = getIdentity()
            // Defaults to false, so the first reply with activated set to true marks
            // activationChanged.
            val previousActivated = preferences.getBoolean(KEY_SERVER_DEVICE_ACTIVATED, false)
            val committed = preferences.edit()
                .putString(KEY_SERVER_DEVICE_ID, deviceId)
                .putString(KEY_SERVER_DEVICE_SN, deviceSn)
                .putString(KEY_SERVER_DEVICE_KEY, current.deviceKey)
                .putBoolean(KEY_SERVER_DEVICE_ACTIVATED, result.activated)
                .commit()
            // commit returns false when the write fails, and then one more attempt is made with
            // the same values.
            if (!committed) {
                preferences.edit()
                    .putString(KEY_SERVER_DEVICE_ID, deviceId)
                    .putString(KEY_SERVER_DEVICE_SN, deviceSn)
                    .putString(KEY_SERVER_DEVICE_KEY, current.deviceKey)
                    .putBoolean(KEY_SERVER_DEVICE_ACTIVATED, result.activated)
                    .commit()
            }
            if (result.activated != previousActivated) {
                activationChanged = true
            }
            // The snapshot is written after the preferences so that repairStoredIdentity can
            // restore the same values later.
            store.writeSnapshot(
                DeviceStorage.Snapshot(
                    deviceKey = current.deviceKey,
                    deviceId = deviceId,
                    deviceSn = deviceSn,
                    installationId = current.installationId,
                ),
            )
            // Replacing the cache means later getIdentity calls return the server values without
            // rereading the preferences.
            DeviceIdentity(
                deviceKey = current.deviceKey,
                installationId = current.installationId,
                source = current.source,
                deviceId = deviceId,
                deviceSn = deviceSn,
            ).also { cachedIdentity = it }
        }
    }

    /**
     * The preference value comes first, then the snapshot's, then a new random UUID. Non-UUID
     * strings are rejected. Any recovered or new value is committed so it stays stable.
     */
    private fun loadInstallationId(): String {
        val existing = preferences.getString(KEY_INSTALLATION_ID, null)?.trim()
        if (!existing.isNullOrEmpty() && isUuid(existing)) {
            return existing
        }

        val fromDisk = DeviceStorage.readSnapshot()?.installationId?.trim()
            ?.takeIf(::isUuid)
        if (fromDisk != null) {
            preferences.edit().putString(KEY_INSTALLATION_ID, fromDisk).commit()
            return fromDisk
        }

        return UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY_INSTALLATION_ID, it).commit()
        }
    }

    /**
     * The first usable source wins. The seed value is hashed, and its source goes into the
     * request.
     */
    private fun resolveSeed(installationId: String): StableSeed {
        val vendorSerial = idSource.getDeviceSerial(appContext)?.trim()
        if (!vendorSerial.isNullOrBlank()) {
            return StableSeed(DeviceIdentitySource.OEM_PERSISTENT, vendorSerial)
        }
        val androidId = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim().orEmpty()
        // Skip the ANDROID_ID value shared by many devices and all-zero values
        if (androidId.isNotBlank() && androidId != "9774d56d682e549c" && androidId.any { it != '0' }) {
            return StableSeed(DeviceIdentitySource.ANDROID_ID, androidId)
        }
        // With this fallback the key follows the installation id, so it stays the same across
        // reinstalls only if the snapshot restores that id.
        return StableSeed(DeviceIdentitySource.INSTALLATION_ID, installationId)
    }

    private fun sha256Hex(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, e.g. byte -1
        // becomes "ff".
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    private fun isUuid(value: String): Boolean {
        return runCatching { UUID.fromString(value) }.isSuccess
    }

    /**
     * Does nothing when the id, serial and key are all present. Otherwise it restores only from a
     * snapshot whose key matches the recomputed one and whose id and serial pass the same checks
     * as register.
     */
    private fun repairStoredIdentity() {
        val hasId = !preferences.getString(KEY_SERVER_DEVICE_ID, null).isNullOrBlank()
        val hasSn = !preferences.getString(KEY_SERVER_DEVICE_SN, null).isNullOrBlank()
        val hasKey = !preferences.getString(KEY_SERVER_DEVICE_KEY, null).isNullOrBlank()
        if (hasId && hasSn && hasKey) return

        val fromDisk = DeviceStorage.readSnapshot() ?: return
        // The preference installation id is preferred over the snapshot's, and the chosen one is
        // written back together with the restored entries.
        val installationId = preferences.getString(KEY_INSTALLATION_ID, null)?.trim()
            ?.takeIf(::isUuid)
            ?: fromDisk.installationId.takeIf(::isUuid)
            ?: return
        val seed = resolveSeed(installationId)
        val expectedKey = sha256Hex("xile-device-v1:${seed.value}")
        if (fromDisk.deviceKey != expectedKey) return
        if (!deviceSnPattern.matches(fromDisk.deviceSn)) return
        if (fromDisk.deviceId.isBlank() || fromDisk.deviceId.length > 256) return
        if (fromDisk.deviceId.any(Char::isISOControl)) return

        preferences.edit()
            .putString(KEY_INSTALLATION_ID, installationId)
            .putString(KEY_SERVER_DEVICE_ID, fromDisk.deviceId)
            .putString(KEY_SERVER_DEVICE_SN, fromDisk.deviceSn)
            .putString(KEY_SERVER_DEVICE_KEY, fromDisk.deviceKey)
            .commit()
        // Cleared so the next getIdentity rebuilds from the restored entries rather than a value
        // computed before them.
        cachedIdentity = null
    }

    /**
     * Pairs the chosen source with the raw value that is hashed into the key.
     */
    private data class StableSeed(
        val source: DeviceIdentitySource,
        val value: String,
    )

    companion object {
        private const val KEY_INSTALLATION_ID = "installation_id"
        private const val KEY_SERVER_DEVICE_ID = "server_device_id"
        private const val KEY_SERVER_DEVICE_SN = "server_device_sn"
        private const val KEY_SERVER_DEVICE_KEY = "server_device_key"
        private const val KEY_SERVER_DEVICE_ACTIVATED = "server_device_activated"
        /**
         * A prefix of 1–64 characters followed either by an underscore and four hex groups, e.g.
         * "abc_1a2b-3c4d-5e6f-7a8b", or by a hyphen and four or five groups.
         */
        private val deviceSnPattern = Regex(
            "^[A-Za-z0-9._-]{1,64}_[A-Fa-f0-9]{4}(?:-[A-Fa-f0-9]{4}){3}$|" +
                "^[A-Za-z0-9._-]{1,64}-[A-Fa-f0-9]{4}(?:-[A-Fa-f0-9]{4}){3,4}$",
            RegexOption.IGNORE_CASE,
        )
    }
}
