/*
 * Reads the volume labels out of the mount service's extra infos (older TV firmware), whose
 * classes differ between vendors: each info is searched by reflection for a mount-point field and
 * a label field, and pairs with both are returned as path to label.
 */
package app.filebrowser

object MountInfoLabels {
    private val pathFields = listOf("mMountPoint", "mountPoint", "mPath", "path")
    private val labelFields = listOf("mDiskLabel", "mLabel", "label", "mDescription", "mUserLabel")

    fun fromExtraInfos(infos: List<Any>): Map<String, String> {
        val labels = LinkedHashMap<String, String>()
        for (info in infos) {
            val path = readField(info, pathFields)?.trimEnd('/') ?: continue
            val label = readField(info, labelFields) ?: continue
            labels[path] = label
        }
        return labels
    }

    private fun readField(target: Any, names: List<String>): String? {
        for (name in names) {
            var type: Class<*>? = target.javaClass
            while (type != null) {
                val value = runCatching {
                    type!!.getDeclaredField(name).apply { isAccessible = true }.get(target)
                }.getOrNull()
                val text = value?.toString()?.trim()
                if (!text.isNullOrEmpty() && text != "null") return text
                type = type.superclass
            }
        }
        return null
    }
}
