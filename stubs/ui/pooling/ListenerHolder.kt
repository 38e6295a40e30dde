/*
 * Stand-in for androidx customview-poolingcontainer's PoolingContainerListenerHolder: the
 * listeners kept on a view (under a tag) that run when the view leaves its pooling container.
 */
package ui.pooling

class ListenerHolder {
    val listeners: ArrayList<Listener> = ArrayList()

    fun interface Listener {
        fun onDetach()
    }
}
