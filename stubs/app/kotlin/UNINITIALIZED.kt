/*
 * Stand-in for the Kotlin stdlib's internal UNINITIALIZED_VALUE marker that the lazy copies in
 * app/kotlin compare against: a lazy holds it until its value is computed.
 */
package app.kotlin

internal object UNINITIALIZED
