/*
 * Stand-in for the Kotlin stdlib's shrunk one-argument function type under the name AppUtilsKt uses.
 */
package app.callbacks

typealias ResultCallback<R> = (Any?) -> R
