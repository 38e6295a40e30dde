/*
 * Stand-in for Glide's shrunk ResourceTranscoder: l turns one resource into another.
 */
package u0

interface ResourceTranscoder {
    fun l(toTranscode: i0.Resource, options: g0.Options): i0.Resource
}
