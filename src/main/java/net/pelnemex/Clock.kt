/*
 * A source of the current wall-clock time in milliseconds.
 */
package net.pelnemex

interface Clock {
    fun now(): Long
}
