/*
 * Default completion callback for enqueueInstall that ignores the result.
 */
package app.install

internal val NoOpCallback: (Boolean) -> Unit = {}
