/*
 * List callback that ignores the list it receives.
 */
package app.launcher.callbacks

object EmptyListConsumer : (List<*>) -> Unit {
    override fun invoke(list: List<*>) = Unit
}
