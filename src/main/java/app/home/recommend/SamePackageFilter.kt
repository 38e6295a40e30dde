/*
 * A predicate that is true only for apps whose package name equals the hosting activity's own
 * package name.
 */
package app.home.recommend

import android.app.Activity
import com.sydavex.launcher.domain.AppItem

class SamePackageFilter : (AppItem) -> Boolean {
    private val activity: Activity

    constructor(activity: Activity) {
        this.activity = activity
    }

    override fun invoke(app: AppItem): Boolean = app.packageName == activity.packageName
}
