/*
 * Stand-in for the shrunk fixed-capacity list that R/MultiSourceHolder holds for kind 4.
 */
package container

class SizedContainer(val capacity: Int) : ArrayList<Any?>(capacity)
