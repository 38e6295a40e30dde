package app.device.identity

import com.sydavex.launcher.core.identity.DeviceIdentitySource

/**
 * 设备身份标识数据类
 * @property deviceKey 设备密钥
 * @property installationId 安装实例 ID
 * @property source 设备身份来源（[DeviceIdentitySource]）
 * @property deviceId 设备 ID
 * @property deviceSn 设备序列号
 */
data class DeviceIdentity(
    val deviceKey: String,
    val installationId: String,
    val source: DeviceIdentitySource,
    val deviceId: String,
    val deviceSn: String?,
)
