/*
 * Stand-in for the shrunk host whose animation ProgressAnimListener (kind 0) redraws through:
 * OwnerRef points at the owning host, and the parent of its container is invalidated each frame.
 */
package widget

import android.view.View

class ContainerHost(val container: View) {
    class OwnerRef(val owner: ContainerHost)
}
