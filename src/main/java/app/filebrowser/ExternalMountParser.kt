/*
 * Parses lines in the mount table format and keeps mount points that look like removable drives,
 * by name or by backing device together with a /storage path.
 */
package app.filebrowser

// Takes one mount table line and returns its mount point when it looks like removable storage.
object ExternalMountParser : (String) -> String? {
    override fun invoke(line: String): String? {
        val clean = line.trim()
        // Fields are device, mount point and filesystem type; fewer than three means a malformed
        // line.
        val parts = clean.split(Regex("\\s+"))
        if (parts.size < 3) return null
        val device = parts[0]
        // Mount points encode space, tab and backslash as octal escapes, decoded here.
        val mountPoint = parts[1]
            .replace("\\040", " ")
            .replace("\\011", "\t")
            .replace("\\134", "\\")
        val fsType = parts[2]
        val allowedFs = listOf("vfat", "exfat", "ntfs", "tntfs", "ntfs-3g", "fuseblk", "fuse", "ext4", "ext3", "ext2")
        if (fsType !in allowedFs) return null
        // Names such as /mnt/sdb/sdb1 or /storage/usb0 qualify on their own.
        val suspiciousName = Regex("^/mnt/sd[a-z](?:/sd[a-z]\\d+)?$").matches(mountPoint) ||
            Regex("^/(?:mnt|storage)/(?:usb[^/]*|udisk[^/]*)(?:/[^/]+)*$", RegexOption.IGNORE_CASE).matches(mountPoint)
        val isUsbOrBlockDevice = device.startsWith("/dev/block/vold/8:") ||
            Regex("^/dev/(?:block/)?sd[a-z]\\d*$").matches(device)
        // For example /dev/block/sda1 at /storage/ABCD-1234 is returned, while /storage/emulated/0
        // never is by this branch.
        if (suspiciousName || (isUsbOrBlockDevice && mountPoint.startsWith("/storage/") && !mountPoint.startsWith("/storage/emulated"))) {
            return mountPoint
        }
        return null
    }
}
