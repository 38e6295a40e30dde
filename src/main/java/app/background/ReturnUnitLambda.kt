/*
 * Shared no-op callback that does nothing and returns Unit.
 */
package app.background

object ReturnUnitLambda : Function0<Unit> {
    override fun invoke(): Unit {
        return Unit
    }
}
