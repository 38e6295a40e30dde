/*
 * Stand-in for the Kotlin stdlib's shrunk two-argument function type.
 */
package J2

typealias _f = (Any?, Any?) -> Any?
