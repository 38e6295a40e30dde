/*
 * Looks up a hardware serial, but only for callers holding one of two privileged permissions;
 * otherwise it returns null. getDeviceSerial first walks a fixed list of system property keys,
 * reading each by reflection on SystemProperties or, failing that, by running getprop. It then
 * falls back to the Build serial API. Each candidate must pass isValidSerial, so blank,
 * placeholder or all-zero values never come back.
 */
package app.device.identity

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * 设备ID解析器
 * 负责从系统属性和系统API中获取设备ID
 */
internal class DeviceIdResolver : DeviceIdSource {
    companion object {
        // 系统属性键列表
        private val propertyKeys = arrayOf(
            "ro.vendor.xile.device_id",
            "ro.xile.device_id",
            "ro.serialno",
            "ro.sn",
            "ro.deviceid",
            "ro.boot.serialno",
            "ro.product.serial"
        )

        // 序号允许的字符
        private val serialPattern = Regex("[A-Za-z0-9._:-]+")

        // 通过系统属性获取设备号id
        private fun getDeviceIdByProperty(context: Context): String? {
            // If either reflection lookup fails, the handle stays null and every key goes straight
            // to the getprop fallback.
            val systemProperties = runCatching { Class.forName("android.os.SystemProperties") }.getOrNull()
            val getMethod = runCatching {
                systemProperties?.getMethod("get", String::class.java, String::class.java)
            }.getOrNull()

            // Keys are tried in array order, and the first one yielding a valid serial wins; if
            // none does, the result is null.
            return propertyKeys.firstNotNullOfOrNull { key ->
                val value = runCatching {
                    // The empty default makes an unset property come back blank, which takeUnless
                    // turns into null so the getprop path runs.
                    getMethod?.invoke(null, key, "") as? String
                }.getOrNull().takeUnless { it.isNullOrBlank() }
                    ?: runCatching {
                        val process = Runtime.getRuntime().exec("getprop $key")
                        try {
                            process.outputStream.close()
                            process.errorStream.close()
                            // Only the first stdout line is kept, and the finally block destroys
                            // the child process even if reading throws.
                            BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8), 8192)
                                .use { it.readLine()?.trim() }
                        } finally {
                            process.destroy()
                        }
                    }.getOrNull()

                value.takeIf { candidate -> isValidSerial(candidate) }?.trim()
            }
        }


        /**
         * 验证序号是否有效
         */
        internal fun isValidSerial(value: String?): Boolean {
            // Values are trimmed before checking, so " R58M12345 " passes (9 chars, all allowed),
            // while "ABC12" (5 chars), "UNKNOWN", "000000" or a value containing a space is
            // rejected.
            val normalized = value?.trim().orEmpty()
            return normalized.length in 6..128 &&
                    !normalized.equals("unknown", ignoreCase = true) &&
                    !normalized.all { it == '0' } &&
                    normalized.matches(serialPattern)
        }
    }

    /**
     * 获取设备ID
     */
    override fun getDeviceSerial(context: Context): String? {
        // 检查是否有特权
        val canUseSystemApis =
            context.checkCallingOrSelfPermission("android.permission.READ_PRIVILEGED_PHONE_STATE") == PackageManager.PERMISSION_GRANTED ||
                    context.checkCallingOrSelfPermission("android.permission.FORCE_STOP_PACKAGES") == PackageManager.PERMISSION_GRANTED
        // 如果不支持则直接返回
        if (!canUseSystemApis) return null

        // 尝试通过系统属性获取
        val propertySerial = getDeviceIdByProperty(context)
        if (isValidSerial(propertySerial)) return propertySerial

        // 尝试通过 Build API 获取
        val hasPrivilegedPhoneState = context.checkCallingOrSelfPermission("android.permission.READ_PRIVILEGED_PHONE_STATE") == PackageManager.PERMISSION_GRANTED
        return if (hasPrivilegedPhoneState) {
            val buildSerial = runCatching {
                // On O and later getSerial may throw SecurityException, which runCatching turns
                // into null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else Build.SERIAL
            }.getOrNull()?.takeIf { value -> isValidSerial(value) }
            buildSerial.takeIf { value -> isValidSerial(value) }
        } else {
            null
        }
    }
}
