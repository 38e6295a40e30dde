/*
 * Resolves a device hardware serial by trying a fixed chain of sources in order (a reflective
 * system property lookup, a getprop child process, getprop through a root shell, /proc/cpuinfo,
 * sysfs nodes, then the Build API) and stops at the first value that passes isValidSerial.
 * readSerial drives the chain and keeps the winner in a volatile cache, so later calls skip all
 * probing. Each strategy helper catches its own exceptions and returns an empty string, which the
 * validator rejects, so control falls through to the next source. The root step runs only when
 * ShellExecutor reports root.
 */
package app.device

import android.os.Build
import app.boost.ShellExecutor
import java.io.File

/**
 * 设备硬件序列号读取工具
 *
 * 按优先级展开以下策略，任一成功即缓存并返回：
 *   1. SystemProperties.get via 反射：10 个候选属性键
 *   2. getprop 子进程：3 个候选属性键
 *   3. ShellExecutor.runAsRoot("getprop ...")：有 root 时直调
 *   4. /proc/cpuinfo Serial 字段
 *   5. 常见硬件节点：4 个候选文件路径
 *   6. Build.getSerial()：API 26+，否则回退 Build.SERIAL
 *
 * 策略 1、2、4、5、6 抛异常（反射被 hidden API 限制、文件不可读等）均中止该策略、
 * 落到下一个；全部失败返回空字符串。
 *
 * 所有策略的返回值统一通过 [isValidSerial] 过滤占位值。
 */
object DeviceSerial {

    /** SystemProperties.get 候选属性键全集 */
    private val SERIAL_PROPERTIES = arrayOf(
        "ro.serialno",
        "ro.boot.serialno",
        "ro.hardware.serial",
        "ro.deviceid",
        "ro.serial",
        "sys.serialno",
        "ro.vendor.serialno",
        "ro.kernel.android.boot.serialno",
        "ril.serialnumber",
        "gsm.sn1",
    )

    /** 常见硬件序列号节点 */
    private val SERIAL_FILES = arrayOf(
        "/sys/devices/soc0/serial_number",
        "/sys/class/android_usb/android0/iSerial",
        "/sys/class/dmi/id/product_serial",
        "/sys/class/dmi/id/board_serial",
    )

    /**
     * Volatile makes a stored serial visible to other threads, but no lock guards the probing, so
     * concurrent first calls can each run the full chain before one of them stores its result.
     */
    @Volatile
    private var cachedSerial: String? = null

    /**
     * 读取设备序列号——按上述 6 层策略依次尝试，任一成功即缓存并返回。
     * 全部失败返回空字符串。
     */
    fun readSerial(): String {
        // Only a non-empty cached value short-circuits, and nothing is cached on total failure, so
        // a device with no readable serial re-runs every strategy on each call.
        cachedSerial?.takeIf { it.isNotEmpty() }?.let { return it }

        // 1. SystemProperties 反射
        val propValue = readViaSystemPropertiesGet()
        // The strategies already validate, but this check means only values passing isValidSerial
        // are ever assigned to the cache.
        if (isValidSerial(propValue)) {
            cachedSerial = propValue
            return propValue
        }

        // 2. getprop 子进程
        val shellValue = readViaGetpropShell()
        if (isValidSerial(shellValue)) {
            cachedSerial = shellValue
            return shellValue
        }

        // 3. ShellExecutor.runAsRoot 兜底（仅 root 可用时）
        if (ShellExecutor.isRoot()) {
            val rootValue = readViaRootGetprop()
            if (isValidSerial(rootValue)) {
                cachedSerial = rootValue
                return rootValue
            }
        }

        // 4. /proc/cpuinfo
        val cpuinfoValue = readCpuinfoSerial()
        if (isValidSerial(cpuinfoValue)) {
            cachedSerial = cpuinfoValue
            return cpuinfoValue
        }

        // 5. 硬件节点
        val fileValue = readHardwareFileSerial()
        if (isValidSerial(fileValue)) {
            cachedSerial = fileValue
            return fileValue
        }

        // 6. Build.getSerial()（API 26+）
        val buildValue = readBuildSerial()
        if (isValidSerial(buildValue)) {
            cachedSerial = buildValue
            return buildValue
        }

        // An empty string signals that every strategy failed; it is not cached.
        return ""
    }

    /** 策略 1：SystemProperties.get 反射（hidden API） */
    private fun readViaSystemPropertiesGet(): String = runCatching {
        // The class is looked up by name, so if reflective access is blocked the exception is
        // caught by runCatching and this strategy yields an empty string.
        val cls = Class.forName("android.os.SystemProperties")
        val method = cls.getMethod("get", String::class.java, String::class.java)
        for (key in SERIAL_PROPERTIES) {
            // An empty default makes a missing property fail validation, so the loop moves on to
            // the next key in SERIAL_PROPERTIES order.
            val value = method.invoke(null, key, "") as? String
            // Validation runs on the raw value, and the returned value is trimmed, which matches
            // what isValidSerial itself tested.
            if (isValidSerial(value)) return value!!.trim()
        }
        ""
    }.getOrDefault("")

    /** 策略 2：getprop 子进程——直接执行，不经 sh -c */
    private fun readViaGetpropShell(): String {
        // Each key spawns its own process, and the first valid value ends the loop, so later keys
        // are queried only when earlier ones fail.
        for (key in arrayOf("ro.serialno", "ro.boot.serialno", "ro.deviceid")) {
            val value = runCatching {
                // The key is passed as a separate argument, not through a shell. Stderr is merged
                // into stdout, so any error text is read as the value and must be rejected by
                // isValidSerial.
                val process = ProcessBuilder("getprop", key).redirectErrorStream(true).start()
                // Stdout is read to the end before waitFor, and the exit code is ignored.
                val text = process.inputStream.bufferedReader().use { it.readText() }.trim()
                process.waitFor()
                text
            }.getOrDefault("")
            if (isValidSerial(value)) return value
        }
        return ""
    }

    /** 策略 3：通过 ShellExecutor 以 root 执行 getprop——调用方已用 isRoot() 判断 */
    private fun readViaRootGetprop(): String {
        for (key in arrayOf("ro.serialno", "ro.boot.serialno", "ro.deviceid")) {
            // Here the key is interpolated into a command string. Unlike strategy 2, the exit code
            // is checked below, so output from a non-zero exit is discarded.
            val result = ShellExecutor.runAsRoot(1_000L, "getprop $key")
            val value = result.output.trim()
            if (result.exitCode == 0 && isValidSerial(value)) return value
        }
        return ""
    }

    /** 策略 4：/proc/cpuinfo Serial 字段 */
    private fun readCpuinfoSerial(): String {
        return runCatching {
            val file = File("/proc/cpuinfo")
            // This return sits inside runCatching's inline lambda, so it returns from
            // readCpuinfoSerial directly.
            if (!file.exists() || !file.canRead()) return ""
            file.bufferedReader().use { reader ->
                reader.lineSequence().forEach { line ->
                    val trimmed = line.trim()
                    // For the line "Serial : 00000000abcd1234", substringAfter(':') gives
                    // "00000000abcd1234", which is valid. The line "Serial : 0000000000000000" is
                    // rejected as all zeros, and the scan continues.
                    if (trimmed.startsWith("Serial", ignoreCase = true) && trimmed.contains(':')) {
                        val value = trimmed.substringAfter(':').trim()
                        // return@use leaves the use block with the value, which closes the reader
                        // and becomes the runCatching result.
                        if (isValidSerial(value)) return@use value
                    }
                }
                ""
            }
        }.getOrDefault("")
    }

    /** 策略 5：常见硬件节点——候选文件存在且可读即解析 */
    private fun readHardwareFileSerial(): String {
        for (path in SERIAL_FILES) {
            val value = runCatching {
                val file = File(path)
                // The whole file content is taken and trimmed, so a trailing newline does not
                // count toward the value.
                if (file.exists() && file.canRead()) file.readText().trim() else ""
            }.getOrDefault("")
            if (isValidSerial(value)) return value
        }
        return ""
    }

    /** 策略 6：Build.getSerial() API 26+ 回退 Build.SERIAL */
    private fun readBuildSerial(): String {
        // getSerial can throw without the required permission; runCatching turns that into null,
        // and the method falls through to Build.SERIAL.
        if (Build.VERSION.SDK_INT >= 26) {
            val serial = runCatching { Build.getSerial() }.getOrNull()
            if (isValidSerial(serial)) return serial!!.trim()
        }
        val serial = Build.SERIAL
        return if (isValidSerial(serial)) serial!!.trim() else ""
    }

    /** 序列号校验——空白/占位值/过短过长均判无效 */
    fun isValidSerial(s: String?): Boolean {
        // After this check s is smart-cast to non-null.
        if (s.isNullOrBlank()) return false
        val v = s.trim()
        // Bounds apply to the trimmed value: "abc" is rejected, "abcd" is accepted, and anything
        // over 128 characters is rejected.
        if (v.length < 4 || v.length > 128) return false
        // Placeholder words compare case-insensitively, so "Unknown" and "NULL" are rejected.
        if (v.equals("unknown", ignoreCase = true)) return false
        if (v.equals("null", ignoreCase = true)) return false
        if (v.equals("none", ignoreCase = true)) return false
        // 全 0 判占位
        if (v.all { it == '0' }) return false
        return true
    }
}
