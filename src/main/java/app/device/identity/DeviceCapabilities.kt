package app.device.identity

/**
 * 设备能力数据类
 * @property boostPrivilegeMode 权限提升模式
 * @property rootSupported 是否支持 Root
 * @property silentInstallSupported 是否支持静默安装
 * @property silentUninstallSupported 是否支持静默卸载
 * @property rebootSupported 是否支持重启
 */
data class DeviceCapabilities(
    val boostPrivilegeMode: String,
    val rootSupported: Boolean,
    val silentInstallSupported: Boolean,
    val silentUninstallSupported: Boolean,
    val rebootSupported: Boolean,
)
