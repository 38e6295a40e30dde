/*
 * Stand-ins for shrunk kotlinx.coroutines select internals that app/concurrent names:
 * a_2 = a clause node that registers with a select, i_2 = the segment a registration lands in.
 */
package c3

open class a_2

open class i_2
