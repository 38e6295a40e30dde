package net.pelnemex

/** A wall clock in epoch milliseconds; ClockAdjuster corrects it by the server time offset. */
interface Clock {
    fun now(): Long
}
