/*
 * A two-level comparator whose kind selects the element type: 0 compares AppItems, and any other
 * value compares Files. The delegate gives the main order, and a name comparison breaks ties.
 */
package app.home.recommend

import app.filebrowser.FileNameComparator
import app.install.AppOrderComparator
import app.numeric.compareNullable
import com.sydavex.launcher.domain.AppItem
import java.io.File
import java.util.Comparator
import java.util.Locale

class SortComparator(
    private val delegate: Comparator<*>,
    private val kind: Int
) : Comparator<Any?> {
    override fun compare(p1: Any?, p2: Any?): Int = when (kind) {
        0 -> {
            val byName = (delegate as AppOrderComparator).compare(p1 as AppItem, p2 as AppItem)
            // Apps that AppOrderComparator ranks equal are ordered by title through
            // compareNullable.
            if (byName != 0) byName else compareNullable((p1 as AppItem).title, (p2 as AppItem).title)
        }
        else -> {
            val byType = (delegate as FileNameComparator).compare(p1 as File, p2 as File)
            // Names are lowercased with Locale.ROOT, so the result does not depend on the device
            // locale. For example, "Readme" and "readme" compare as 0.
            if (byType != 0) byType else compareNullable((p1 as File).name.lowercase(Locale.ROOT), (p2 as File).name.lowercase(Locale.ROOT))
        }
    }
}
