/*
 * Carries what register sends through the gateway: the hashed key, its seed source, app version,
 * install channel and capabilities.
 */
package app.device.identity

import com.sydavex.launcher.core.identity.DeviceIdentitySource

data class DeviceRegistrationRequest(
    val deviceKey: String,
    val installationId: String,
    val identitySource: DeviceIdentitySource,
    val packageName: String,
    val appVersionName: String,
    val appVersionCode: Long,
    val installChannel: String,
    val capabilities: DeviceCapabilities,
)
