/*
 * Stand-in for the shrunk owner type that app.lifecycle.ForegroundObserver is built with (the
 * object whose foreground state it watches); the observer reads nothing from it.
 */
package X

open class b_2
