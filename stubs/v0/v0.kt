/*
 * Stand-ins for Glide's shrunk request-manager lifecycle types: e_2 = Lifecycle (b adds a
 * listener, a removes it), f_2 = the application lifecycle marker, g_2 = LifecycleListener (l = onStart).
 */
package v0

interface e_2 {
    fun a(resource: g_2)
    fun b(resource: g_2)
}

interface f_2

interface g_2 {
    fun l()
}
