/*
 * Orders modules by the number after the last underscore in their id, in ascending order.
 */
package app.network

import app.desktop.KtvModule

// ── KeyOrderComparator ─────────────────────────────────────────────────
class KeyOrderComparator : Comparator<KtvModule> {
    override fun compare(a: KtvModule, b: KtvModule): Int {
        // An id without '_' is parsed whole, and unparsable ids such as "home" or "key_x" count as
        // 0.
        val aOrder = a.id.substringAfterLast('_', a.id).toIntOrNull() ?: 0
        val bOrder = b.id.substringAfterLast('_', b.id).toIntOrNull() ?: 0
        return aOrder.compareTo(bOrder)
    }
}
