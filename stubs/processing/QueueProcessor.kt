/*
 * Stand-in for Glide's shrunk ActiveResources under the name app.iconloader.DelayedTask drains:
 * weakly held resources (Item) arrive on queue once collected, and process releases each one.
 */
package processing

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

open class QueueProcessor {
    val queue = ReferenceQueue<Any>()

    class Item(resource: Any, queue: ReferenceQueue<Any>) : WeakReference<Any>(resource, queue)

    open fun process(item: Item) {
        item.clear()
    }
}
