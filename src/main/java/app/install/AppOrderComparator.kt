/*
 * Sorts by title, and kind fixes the element type: 0 for AppRemoteInfo, 1 for AppItem, and any
 * other value for AppItem compared after Locale.ROOT lowercasing. Elements of the wrong type throw
 * ClassCastException.
 */
package app.install

import com.sydavex.launcher.domain.AppItem
import java.util.Comparator
import java.util.Locale

class AppOrderComparator(val kind: Int) : Comparator<Any> {
    override fun compare(left: Any, right: Any): Int {
        return when (kind) {
            0 -> compareValues((left as AppDownloadCoordinator.AppRemoteInfo).title, (right as AppDownloadCoordinator.AppRemoteInfo).title)
            1 -> compareValues((left as AppItem).title, (right as AppItem).title)
            else -> compareValues((left as AppItem).title.lowercase(Locale.ROOT), (right as AppItem).title.lowercase(Locale.ROOT))
        }
    }
}
