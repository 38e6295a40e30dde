/*
 * Persists a device identity snapshot as a small key=value text file in a fixed folder at the root
 * of external storage, so it can be read back later. The companion locates and reads the file
 * without a Context, while writeSnapshot needs one to check storage permission first.
 * SnapshotCodec converts between text and Snapshot. The file starts with a version line, which
 * parsing treats as an unused key.
 */
package app.device.identity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import java.io.File
import java.nio.charset.Charset

/**
 * 设备存储管理器
 * 负责设备标识、存储权限、读写数据文件
 */
internal class DeviceStorage(private val context: Context) {
    companion object {
        // 数据文件名
        const val FILE_NAME = "device.data"
        // 数据目录名
        const val DIR_NAME = "xileid"
        // 格式版本号
        const val FORMAT_VERSION = "v=1"
        // UTF-8 编码
        val utf8Charset: Charset = Charset.forName("UTF-8")

        // 获取数据文件目标
        internal fun getDataFile(): File? = runCatching {
            // Any failure resolving the path, including an unavailable storage directory, gives
            // null rather than throwing.
            val externalStorageDir = Environment.getExternalStorageDirectory() ?: return null
            File(File(externalStorageDir, DIR_NAME), FILE_NAME)
        }.getOrNull()
        // 读取快照
        internal fun readSnapshot(): Snapshot? {
            val file = getDataFile() ?: return null
            // A missing path or a directory of that name yields null, and read or parse errors
            // also yield null.
            if (!file.exists() || !file.isFile) return null
            return runCatching {
                file.readText(utf8Charset).let(SnapshotCodec::parseSnapshot)
            }.getOrNull()
        }
    }

    /**
     * 写入快照
     */
    fun writeSnapshot(snapshot: Snapshot) {
        // 验证
        if (snapshot.deviceKey.isNullOrBlank() ||
            snapshot.deviceId.isNullOrBlank() ||
            snapshot.deviceSn.isNullOrBlank()
            ) return
        // 不支持直接返回
        val canReadFile = when {
            // On R and later, either all-files access or the legacy write permission is accepted;
            // below M, storage permission is granted at install, so no check is made.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                runCatching { Environment.isExternalStorageManager() }.getOrDefault(false) || hasStoragePermission()
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> hasStoragePermission()
            else -> true
        }
        if (!canReadFile) return
        // 获取文件路径
        val file = getDataFile() ?: return
        // 写入文件
        runCatching {
            // The returns in this lambda leave writeSnapshot itself. A parent folder that cannot
            // be created skips the write, I/O errors are swallowed, and writeText replaces any
            // earlier content.
            val target = file.parentFile ?: return
            if (!target.exists() && !target.mkdirs()) return
            val content = SnapshotCodec.serializeSnapshot(snapshot)
            file.writeText(content, utf8Charset)
        }
    }

    // 是否有存储权限
    private fun hasStoragePermission(): Boolean {
        return runCatching {
            context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
    }

    // 设备状态快照数据类
    data class Snapshot(
        val deviceKey: String,
        val deviceId: String,
        val deviceSn: String,
        val installationId: String,
    )

    // 快照序列化工具
    private object SnapshotCodec {
        // 解析快照
        fun parseSnapshot(content: String): Snapshot? {
            val values = LinkedHashMap<String, String>()
            content.lineSequence().forEach { rawLine ->
                val line = rawLine.trim()
                if (line.isEmpty() || line.startsWith("#")) return@forEach
                val index = line.indexOf('=')
                // Lines without '=' or with an empty key are skipped. The split is at the first
                // '=', so "deviceId=a=b" stores "a=b", and a repeated key keeps its last value.
                if (index <= 0) return@forEach
                values[line.substring(0, index).trim()] = line.substring(index + 1).trim()
            }
            val snapshot = Snapshot(
                deviceKey = values["deviceKey"].orEmpty(),
                deviceId = values["deviceId"].orEmpty(),
                deviceSn = values["deviceSn"].orEmpty(),
                installationId = values["installationId"].orEmpty(),
            )
            // installationId may be absent and defaults to empty; the other three keys are
            // required, otherwise the result is null.
            return snapshot.takeUnless {
                it.deviceKey.isEmpty() ||
                        it.deviceId.isEmpty() ||
                        it.deviceSn.isEmpty()
            }
        }

        // 序列化快照
        fun serializeSnapshot(snapshot: Snapshot): String {
            return buildString {
                appendLine(FORMAT_VERSION)
                appendLine("deviceKey=${snapshot.deviceKey}")
                appendLine("deviceId=${snapshot.deviceId}")
                appendLine("deviceSn=${snapshot.deviceSn}")
                appendLine("installationId=${snapshot.installationId}")
            }
        }
    }
}
