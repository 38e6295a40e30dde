/*
 * One row of the shortcut action menu: the label shown and the action its click runs.
 */
package app.boost.overlay

data class ShortcutAction(val label: String, val action: () -> Unit)
