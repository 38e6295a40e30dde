/*
 * Default focus-restoring action for enqueueInstall that does nothing.
 */
package app.install

internal val NoOpRestoreFocus: () -> Unit = {}
