/*
 * Install-completion callback that restores focus first, then forwards the result.
 */
package app.install

internal class CompleteCallback(
    private val restoreFocus: () -> Unit,
    private val onComplete: (Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(completed: Boolean) {
        restoreFocus()
        onComplete(completed)
    }
}
