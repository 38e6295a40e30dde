/*
 * Stand-in for the shrunk value type that app.platform.AppHelpers.apply passes through.
 */
package P0

open class j_2
