/*
 * Stateless no-argument callback that does nothing and returns Unit.
 */
package app.home.recommend

private object UnitResultSupplier : () -> Unit {
    override fun invoke() = Unit
}
