/*
 * Wraps a regex Matcher that has just found a match in the input and presents it as a Kotlin
 * MatchResult. Group values are built lazily, and next searches again from the end of the current
 * match.
 */
package kotlin.text

import java.util.regex.Matcher

class g_2(
    matcher: Matcher,
    input: CharSequence
) : MatchResult {
    @JvmField
    val a: Matcher = matcher

    @JvmField
    val b: CharSequence = input

    @JvmField
    var c: kotlin.collections.List<String>? = null

    override val groupValues: kotlin.collections.List<String>
        get() {
            // The list is built once and cached in c. Its get reads the matcher on every call, and
            // its size counts the whole match (group 0) plus the capturing groups.
            if (c == null)
                c =
                    object : kotlin.collections.AbstractList<String>() {
                        override val size: Int
                            get() = a.groupCount() + 1

                        // A group that took no part in the match is reported as an empty string,
                        // not null.
                        override fun get(index: Int): String = a.group(index) ?: ""
                    }

            return c!!
        }

    override val groups: MatchGroupCollection
        get() = object : AbstractCollection<MatchGroup?>(), MatchGroupCollection {
            override val size: Int
                get() = a.groupCount() + 1

            override fun iterator(): Iterator<MatchGroup?> = (0 until size).map { get(it) }.iterator()

            override fun get(index: Int): MatchGroup? =
                if (a.start(index) < 0) null else MatchGroup(a.group(index), a.start(index)..<a.end(index))
        }

    override val range: IntRange
        get() = a.start()..<a.end()

    override val value: String
        get() = a.group()

    override fun next(): MatchResult? {
        // An empty match advances by one character so the search cannot repeat it.
        val nextIndex = a.end() + (if (a.end() == a.start()) 1 else 0)
        return if (nextIndex <= b.length) {
            // A fresh matcher is used so that this result's matcher keeps reporting the current
            // match.
            val nextMatcher = a.pattern().matcher(b)
            if (nextMatcher.find(nextIndex)) g_2(nextMatcher, b) else null
        } else null
    }
}
