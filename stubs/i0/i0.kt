/*
 * Stand-ins for shrunk Glide engine types: Resource (get = the held value) and r_2, the Resource
 * form that Java resources implement (c = size in bytes, d = resource class, e = recycle).
 */
package i0

interface Resource {
    fun get(): Any
}

interface r_2 {
    fun c(): Int
    fun d(): Class<*>
    fun e()
    fun get(): Any
}
