/*
 * Finds the storage volumes the app can browse and turns them into VolumeItem tiles for a grid.
 * listStorageItems gathers candidates in a fixed order: StorageManager volumes on API 24+, then
 * the primary external storage directory, then matching /proc/mounts entries, then a /storage scan
 * when a USB mass-storage device is attached. All sources share one addedPaths set, so each
 * directory is listed once. Removable-volume titles come from getVolumeLabel, and StatFs supplies
 * each tile's used and total text before USB tiles are moved ahead of built-in ones.
 */
package app.filebrowser

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.StatFs
import app.storage.model.VolumeItem
import com.sydavex.launcher.R
import java.io.File

/**
 * Detects storage volumes and builds human-readable titles for them
 * (built-in storage vs removable USB drives).
 */
object StorageVolumes {

    /**
     * Returns null when the device is null, the API level is below 21 (where these getters don't
     * exist), or no usable product name exists. Both strings are trimmed, and the literal text
     * "null" counts as absent. The manufacturer is prefixed only when the product name doesn't
     * already contain it, ignoring case: manufacturer "Acme" with product "Acme Flash" gives "Acme
     * Flash", while product "Flash Drive" gives "Acme Flash Drive".
     */
    fun describeUsbDevice(device: UsbDevice?): String? {
        if (device == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null
        }
        val product = device.productName?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
        val manufacturer = device.manufacturerName?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
        if (product.isNullOrEmpty()) {
            return null
        }
        return if (manufacturer.isNullOrEmpty() || product.contains(manufacturer, ignoreCase = true)) {
            product
        } else {
            "$manufacturer $product"
        }
    }

    /** Whether any removable drive is currently listed. */
    fun hasRemovableStorage(context: Context): Boolean {
        // The USB check and the mount scan serve only as a quick gate; a true answer still depends
        // on the full listing below.
        val hasUsb = hasUsbMassStorage(context)
        val mountPaths = try {
            // The mount point is the second space-separated field of each line, with spaces and
            // backslashes escaped as \040 and \134; these are turned back into characters. Only
            // mount points containing a keyword, ignoring case, are kept, e.g.
            // "/mnt/media_rw/usb1" matches "usb".
            File("/proc/mounts")
                .readText()
                .lineSequence()
                .mapNotNull { line ->
                    line.split(" ")
                        .takeIf { it.size >= 2 }?.getOrNull(1)
                        ?.replace("\\040", " ")
                        ?.replace("\\134", "\\")
                        ?.takeIf { mountPath ->
                            listOf("usb", "ext_sd", "external_sd", "usb_storage", "vold").any {
                                mountPath.contains(it, ignoreCase = true)
                            }
                        }
                }
                .toList()
        } catch (_: Throwable) {
            // An unreadable /proc/mounts counts as no matching mounts rather than an error.
            emptyList()
        }
        // With neither an attached mass-storage device nor a matching mount, the costly
        // listStorageItems call is skipped.
        if (!hasUsb && mountPaths.isEmpty()) {
            return false
        }
        // Only report true when a removable volume was actually listed
        return listStorageItems(context).any { it.isUsb }
    }

    /**
     * True when UsbManager lists at least one device whose device class, or any of whose interface
     * classes, is mass storage; both are checked because the class may be declared only per
     * interface. A missing USB service or any exception yields false.
     */
    fun hasUsbMassStorage(context: Context): Boolean {
        return try {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            val devices = usbManager?.deviceList?.values
            !devices.isNullOrEmpty() && devices.any { device ->
                device.deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE ||
                    (0 until device.interfaceCount).any { index ->
                        device
                            .getInterface(index)
                            .interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
                    }
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * A directory counts only if it exists, is readable, is a directory and StatFs reports a
     * non-zero block count; if StatFs throws, the result is false.
     */
    fun isUsableDirectory(dir: File): Boolean {
        if (!dir.exists() || !dir.canRead() || !dir.isDirectory) {
            return false
        }
        return try {
            StatFs(dir.absolutePath).blockCountLong > 0
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Builds the ordered volume list for the storage grid.
     *
     * - [R.drawable.ic_usb] – removable drive, titled by the device name when known
     * - [R.drawable.ic_device] – built-in storage
     * - [VolumeItem.isUsb] – removable media; these are listed before built-in storage
     */
    fun listStorageItems(context: Context): ArrayList<VolumeItem> {
        // items keeps discovery order, and addedPaths records every listed path so that later
        // sources skip it.
        val items = mutableListOf<VolumeItem>()
        val addedPaths = linkedSetOf<String>()
        // Every candidate is compared against this path, so built-in storage is never shown as a
        // USB tile.
        val primaryPath = Environment.getExternalStorageDirectory().absolutePath
        // Computed once; it decides whether removable non-primary platform volumes are added and
        // whether the /storage scan runs.
        val hasUsbDevice = hasUsbMassStorage(context)

        // Below API 24, path-to-label pairs are gathered by reflection from the storage service's
        // getVolumeList and then from the mount service's extra infos. Those infos overwrite
        // same-path labels through putAll. Each source catches its own failures, so losing one
        // keeps the other. On API 24+ the map stays empty.
        val mountInfoMap = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val map = mutableMapOf<String, String>()
            try {
                val sm = context.getSystemService(Context.STORAGE_SERVICE)
                if (sm != null) {
                    val getVolumeList = sm.javaClass.getMethod("getVolumeList").invoke(sm) as? Array<*>
                    getVolumeList?.forEach {
                        // A failing entry is skipped without stopping the loop; a blank path or
                        // label adds nothing.
                        runCatching {
                            val path = it!!.javaClass.getMethod("getPath").invoke(it) as? String
                            val label = it.javaClass.getMethod("getUserLabel").invoke(it) as? String
                            if (!path.isNullOrBlank() && !label.isNullOrBlank()) map[path] = label.trim()
                        }
                    }
                }
            } catch (_: Throwable) {}
            
            // The hidden ServiceManager and IMountService stub are reached by name;
            // MountInfoLabels.fromExtraInfos converts the non-null infos into entries for the same
            // map.
            try {
                val svcs = Class.forName("android.os.ServiceManager")
                val getSvc = svcs.getMethod("getService", String::class.java)
                val mountSvc = getSvc.invoke(null, "mount") as? IBinder
                if (mountSvc != null) {
                    val stubCls = Class.forName("android.os.storage.IMountService\$Stub")
                    val asInterface = stubCls.getMethod("asInterface", IBinder::class.java)
                    val ms = asInterface.invoke(null, mountSvc)
                    val msCls = Class.forName("android.os.storage.IMountService")
                    val getAllExtraInfos = msCls.getMethod("getAllExtraInfos")
                    val infos = getAllExtraInfos.invoke(ms) as? List<*>
                    if (infos != null) {
                        map.putAll(MountInfoLabels.fromExtraInfos(infos.filterNotNull()))
                    }
                }
            } catch (_: Throwable) {}
            map
        } else emptyMap()

        // Each volume's path comes from getDirectory on API 30+ or from reflective getPath before
        // that. Only mounted or read-only-mounted volumes whose directory is usable and not yet
        // listed go further.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as? android.os.storage.StorageManager
                storageManager?.storageVolumes?.forEach { volume ->
                    val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        volume.directory?.absolutePath
                    } else {
                        runCatching {
                            @Suppress("DEPRECATION")
                            volume.javaClass.getMethod("getPath").invoke(volume) as? String
                        }.getOrNull()
                    }
                    if (path.isNullOrBlank()) return@forEach
                    val dir = File(path)
                    // The volume's own state is preferred; Environment.getStorageState on the
                    // directory is the fallback if that call throws.
                    val state = runCatching { volume.state }.getOrNull()
                        ?: runCatching { Environment.getStorageState(dir) }.getOrNull()
                    // These literals equal Environment.MEDIA_MOUNTED and MEDIA_MOUNTED_READ_ONLY,
                    // and a null state from two failed lookups also skips the volume.
                    if (state != "mounted" && state != "mounted_ro") return@forEach
                    if (!isUsableDirectory(dir) || containsPath(addedPaths, path)) return@forEach

                    val primary = runCatching { volume.isPrimary }.getOrDefault(false)
                    val vDesc = runCatching { volume.getDescription(context) }.getOrNull()
                    // When isRemovable can't be read, a non-primary volume is assumed removable.
                    val removable = runCatching { volume.isRemovable }.getOrDefault(!primary)
                    // A primary volume, or any path isExcludedPath treats as the primary storage,
                    // becomes the built-in tile.
                    if (primary || isExcludedPath(primaryPath, path)) {
                        addedPaths += path
                        items += VolumeItem(
                            R.drawable.ic_device,
                            "本地存储",
                            path,
                            isUsb = false
                        )
                    } else {
                        // Removable non-primary volumes from this source appear only while a
                        // mass-storage device is attached.
                        if (removable && hasUsbDevice) {
                            addedPaths += path
                            items += VolumeItem(
                                R.drawable.ic_usb,
                                getVolumeLabel(context, vDesc, volume.uuid, dir.name),
                                path,
                                isUsb = true
                            )
                        }
                    }
                }
            } catch (_: Throwable) {
            }
        }

        // Adds the built-in tile when the platform list failed or left out the primary path,
        // provided that directory exists.
        if (!containsPath(addedPaths, primaryPath) && File(primaryPath).exists()) {
            addedPaths += primaryPath
            items += VolumeItem(
                R.drawable.ic_device,
                "本地存储",
                primaryPath,
                isUsb = false
            )
        }

        // This is the same keyword filter as in hasRemovableStorage; unlike the /storage scan, it
        // runs whether or not a USB device is attached.
        val mounts = try {
            File("/proc/mounts")
                .readText()
                .lineSequence()
                .mapNotNull { line ->
                    line.split(" ")
                        .takeIf { it.size >= 2 }?.getOrNull(1)
                        ?.replace("\\040", " ")
                        ?.replace("\\134", "\\")
                        ?.takeIf { mountPath ->
                            listOf("usb", "ext_sd", "external_sd", "usb_storage", "vold").any {
                                mountPath.contains(it, ignoreCase = true)
                            }
                        }
                }
                .toList()
        } catch (_: Throwable) {
            emptyList()
        }

        mounts.forEach { mountPath ->
            val dir = File(mountPath)
            // Duplicates are matched by canonical path, so a symlinked spelling of a listed
            // directory isn't added twice; if canonicalization throws, the raw string is compared
            // instead.
            val canonPath = try { dir.canonicalPath } catch (_: Throwable) { mountPath }
            if (addedPaths.any { s ->
                val c = try { File(s).canonicalPath } catch (_: Throwable) { s }
                c == canonPath
            }) {
                return@forEach
            }

            if (isExcludedPath(primaryPath, mountPath)) {
                return@forEach
            }

            if (!isUsableDirectory(dir)) return@forEach
            addedPaths += mountPath

            items += VolumeItem(
                R.drawable.ic_usb,
                getVolumeLabel(context, mountInfoMap[mountPath], null, dir.name),
                mountPath,
                isUsb = true
            )
        }

        // Fall back to scanning /storage for mounted directories that are not listed yet
        if (hasUsbDevice) {
            try {
                val storageBases = listOf(File("/storage"))
                storageBases.forEach { base ->
                    if (!base.exists() || !base.canRead()) return@forEach
                    base.listFiles()?.forEach { dir ->
                        val path = dir.absolutePath
                        if (!isUsableDirectory(dir)) return@forEach
                        if (containsPath(addedPaths, path)) return@forEach
                        if (isExcludedPath(primaryPath, path)) return@forEach
                        val name = dir.name
                        if (name == "emulated" || name == "self" || name == "knox-emulated") return@forEach
                        if (name.startsWith(".")) return@forEach
                        val state = runCatching { Environment.getStorageState(dir) }.getOrNull()
                        // A null state from a failed lookup lets the directory through; only a
                        // known state other than mounted or read-only rejects it.
                        if (state != null && state != Environment.MEDIA_MOUNTED && state != Environment.MEDIA_MOUNTED_READ_ONLY) return@forEach

                        // The path is recorded before the label lookup, so a later failure can't
                        // leave it listable twice.
                        addedPaths += path

                        // The matching platform volume is found by path, or by its UUID equalling
                        // the directory name, as for /storage/1234-ABCD. Its description and UUID
                        // then take priority over mountInfoMap and the plain directory name.
                        val vol = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            val sm = context.getSystemService(Context.STORAGE_SERVICE) as? android.os.storage.StorageManager
                            runCatching {
                                sm?.storageVolumes?.find {
                                    val vPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) it.directory?.absolutePath
                                                else runCatching { it.javaClass.getMethod("getPath").invoke(it) as? String }.getOrNull()
                                    vPath == path || it.uuid == name
                                }
                            }.getOrNull()
                        } else null
                        
                        val vDesc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) runCatching { vol?.getDescription(context) }.getOrNull() else null
                        val vUuid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) runCatching { vol?.uuid }.getOrNull() else null
                        val rawLabel = vDesc ?: mountInfoMap[path]
                        val rawName = vUuid ?: name

                        items += VolumeItem(
                            R.drawable.ic_usb,
                            getVolumeLabel(context, rawLabel, rawName, name),
                            path,
                            isUsb = true
                        )
                    }
                }
            } catch (_: Throwable) {
            }
        }

        // Fill in used and total space for each volume
        items.forEach { item ->
            val p = item.path
            // Used space is total minus available, each being a block count times the block size,
            // clamped at zero. For example, 1,000,000 blocks of 4096 bytes with 250,000 available
            // gives 4,096,000,000 bytes total and 3,072,000,000 used. If StatFs throws, a fixed
            // ready text is shown instead.
            item.storageInfo = try {
                val stat = StatFs(p)
                val total = stat.blockCountLong * stat.blockSizeLong
                val avail = stat.availableBlocksLong * stat.blockSizeLong
                val used = maxOf(0L, total - avail)
                "已用${MediaUtils.formatFileSize(used)} 共 ${MediaUtils.formatFileSize(total)}"
            } catch (_: Throwable) {
                "存储就绪"
            }
        }

        // Sort: USB tiles first, then local
        val sorted = ArrayList<VolumeItem>()
        // The two filters keep discovery order within each group.
        sorted.addAll(items.filter { it.isUsb })
        sorted.addAll(items.filter { !it.isUsb })
        return sorted
    }

    /**
     * Both sides pass through PathUtils.normalizeDirectoryPath before comparing, and an empty set
     * returns false at once.
     */
    fun containsPath(paths: LinkedHashSet<String>, path: String): Boolean {
        if (paths.isEmpty()) return false

        // Compare paths in normalized form
        val norm = PathUtils.normalizeDirectoryPath(path)
        return paths.any { PathUtils.normalizeDirectoryPath(it) == norm }
    }

    /**
     * A path is excluded when it normalizes to the primary path. It is also excluded when both it
     * and the primary path, with trailing slashes trimmed, appear in PathUtils.primaryPathAliases.
     */
    fun isExcludedPath(primaryPath: String, mountPath: String): Boolean {
        if (PathUtils.normalizeDirectoryPath(mountPath) == PathUtils.normalizeDirectoryPath(primaryPath)) {
            return true
        }
        // Two different spellings of the primary storage path count as the same volume
        val aliases = PathUtils.primaryPathAliases
        return aliases.contains(mountPath.trimEnd('/')) && aliases.contains(primaryPath.trimEnd('/'))
    }

    fun getVolumeLabel(context: Context, rawLabel: String?, rawName: String?, dirName: String?): String {
        // Strips a leading drive letter with an ASCII or full-width colon and a trailing bracketed
        // drive letter, so "E: Backup" and "Backup (E:)" both become "Backup". An empty or literal
        // "null" result becomes null.
        val cleanLabel = rawLabel?.trim()
            ?.replace(Regex("^[A-Za-z]\\s*[:：]\\s*"), "")
            ?.replace(Regex("\\s*[（(]\\s*[A-Za-z]\\s*[:：]\\s*[）)]\$"), "")
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it != "null" }

        // A missing label, or one of these generic USB titles, lets the attached device's name
        // take over.
        val isGeneric = cleanLabel == null || cleanLabel.isEmpty() ||
                        cleanLabel == "U盘存储" || cleanLabel == "USB 驱动器" || cleanLabel == "USB drive" ||
                        cleanLabel == "USB 存储设备" || cleanLabel == "USB存储设备" || cleanLabel == "U盘" ||
                        cleanLabel.equals("usb", ignoreCase = true)

        if (isGeneric) {
            val usbName = try {
                val usbService = context.getSystemService(Context.USB_SERVICE) as? UsbManager
                val deviceList = usbService?.deviceList
                // The first choice is a mass-storage device that describeUsbDevice can name.
                // Failing that, on API 21+, it takes any device whose product name doesn't mention
                // mouse, keyboard or remote. find returns the first match only, so with several
                // drives every generic-labelled volume gets the same name.
                val usbDevice = deviceList?.values?.find { device ->
                    val isMassStorage = (0 until device.interfaceCount).any { i ->
                        device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
                    } || device.deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE
                    isMassStorage && describeUsbDevice(device)?.isNotEmpty() == true
                } ?: run {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        deviceList?.values?.find { device ->
                            val name = device.productName?.trim()
                            name != null && name != "null" && name.isNotEmpty() &&
                                !name.contains("mouse", ignoreCase = true) &&
                                !name.contains("keyboard", ignoreCase = true) &&
                                !name.contains("remote", ignoreCase = true)
                        }
                    } else null
                }
                describeUsbDevice(usbDevice)
            } catch (_: Throwable) {
                null
            }

            // A device name beats a generic label; when none is found, the generic label is still
            // returned just below if it isn't empty.
            if (!usbName.isNullOrEmpty()) return usbName
        }

        if (!cleanLabel.isNullOrEmpty()) return cleanLabel

        // rawName is preferred over dirName, and a directory named "emulated" is ignored. For
        // example, rawName null with dirName "usbotg" gives a title with "usbotg" in parentheses.
        val lowerName = rawName?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
        val finalName = lowerName ?: dirName?.trim()?.takeIf { it.isNotEmpty() && it != "null" }?.takeIf { it != "emulated" }
        
        if (!finalName.isNullOrEmpty()) {
            return "U盘 ($finalName)"
        }

        // This fixed default is used when there is no label, no device name and no usable name.
        return "U盘存储"
    }
}
