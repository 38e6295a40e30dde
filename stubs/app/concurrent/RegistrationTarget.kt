/*
 * Stand-ins for the kotlinx.coroutines select internals that ResumeSelector builds on:
 * RegistrationTarget = the select instance a clause registers with, SelectorStates = its state markers.
 */
package app.concurrent

import c3.a_2

interface RegistrationTarget {
    fun tryRegister(passingNode: a_2, registration: Any?): Boolean

    fun cancel(cause: Throwable?)
}

object SelectorStates {
    val REGISTERING = Any()
    val COMPLETED = Any()
    val CANCELLED = Any()
}
