/*
 * Storage volume entry; storageInfo starts empty and is the only field that can be reassigned
 * later.
 */
package app.storage.model

data class VolumeItem(
    val name: String,
    val path: String,
    val isUsb: Boolean,
    val iconRes: Int,
    var storageInfo: String = ""
)
