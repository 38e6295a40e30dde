/*
 * Holds the action that an app item starts: DispatchRunnable kind 0 calls onItemAction with the
 * item's package name; with no action set nothing runs.
 */
package app.dispatch

class AppItemHost(var onItemAction: ((String) -> Unit)? = null)
