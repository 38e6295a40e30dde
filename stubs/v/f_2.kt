/*
 * Stand-in for androidx.core's shrunk font-request holder: a_2 keeps the FontCallback (c) that a
 * finished font load is handed to.
 */
package v

class f_2 {
    open class a_2(@JvmField var c: u.f_2.f_3?)
}
