/*
 * Stand-ins for the Kotlin stdlib's shrunk function types: a_2 is a function of no argument,
 * ResultCallback one of one argument.
 */
package T2

typealias a_2<R> = () -> R

typealias ResultCallback<P, R> = (P) -> R
