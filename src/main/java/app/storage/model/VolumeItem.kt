/*
 * Storage volume entry; storageInfo starts empty and is the only field that can be reassigned
 * later.
 */
package app.storage.model

data class VolumeItem(
    val iconRes: Int,
    val name: String,
    val path: String,
    val isUsb: Boolean,
    var storageInfo: String = ""
) {
    val label: String get() = name
    val isRemovable: Boolean get() = isUsb
}
