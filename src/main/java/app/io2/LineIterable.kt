/*
 * Exposes a BufferedReader's lines as a lazy Sequence: hasNext reads one line ahead into nextLine,
 * and next hands it out. Each iterator() call wraps the same reader, so lines taken by one
 * iterator are gone for every other.
 */
package app.io2

import java.io.BufferedReader
import java.util.NoSuchElementException

class LineIterable(private val reader: BufferedReader) : Sequence<String> {
    override fun iterator(): Iterator<String> {
        return object : Iterator<String> {
            private var nextLine: String? = null
            private var done = false

            override fun hasNext(): Boolean {
                if (nextLine == null && !done) {
                    nextLine = reader.readLine()
                    if (nextLine == null) {
                        done = true
                    }
                }
                return nextLine != null
            }

            override fun next(): String {
                if (!hasNext()) {
                    throw NoSuchElementException()
                }
                val line = nextLine
                // Clearing the buffered line makes the following hasNext read a fresh line instead
                // of returning this one again.
                nextLine = null
                return line!!
            }
        }
    }
}
