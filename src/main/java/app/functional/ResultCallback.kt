/*
 * A callback that receives whether an operation succeeded.
 */
package app.functional

typealias ResultCallback = (Boolean) -> Unit
