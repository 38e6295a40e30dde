/*
 * Walks a list on the executing thread and calls one IconLoader method per item. Batch 0 builds
 * cards, 1 caches icons, and any other value treats the items as package names.
 */
package app.iconloader

import com.sydavex.launcher.domain.AppItem

class BatchTask(
    val items: List<Any>,
    val owner: IconLoader,
    val batch: Int
) : Runnable {
    override fun run() {
        when (batch) {
            // The casts are unchecked: an element of the wrong type throws when the loop reaches
            // it.
            0 -> for (app in items as List<AppItem>) owner.buildCard(app)
            1 -> for (app in items as List<AppItem>) owner.cacheAppIcon(app)
            else -> for (packageName in items as List<String>) owner.getIconForPackage(packageName)
        }
    }
}
