/*
 * Default focus-remembering action for enqueueInstall that does nothing.
 */
package app.install

internal val NoOpAction: () -> Unit = {}
