/*
 * List callback that accepts any list and deliberately does nothing with it.
 */
package app.settings

object IgnoreListLambda : (List<*>) -> Unit {
    override fun invoke(it: List<*>) {}
}
