/*
 * Stand-in for the shrunk one-argument function interface that app.platform.AppHelpers
 * implements (apply).
 */
package D1

interface g_2 {
    fun apply(o: Any?): Any?
}
