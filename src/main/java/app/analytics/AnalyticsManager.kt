/*
 * Sends the launcher's analytics events (app launches, shortcut clicks) off the caller's thread:
 * each event becomes a DispatchTask of kind 4, which hands it to the analytics SDK
 * (MobclickAgent.onEventObject).
 */
package app.analytics

import app.tasks.DispatchTask
import java.util.concurrent.Executors

class AnalyticsManager private constructor() {

    private val executor = Executors.newSingleThreadExecutor()

    fun logEvent(event: String, params: Map<String, Any>) {
        executor.execute(DispatchTask(null, event, params, 4))
    }

    fun logAppLaunch(packageName: String, title: String, launched: Boolean) {
        logEvent(
            "app_launch",
            mapOf("package_name" to packageName, "title" to title, "result" to if (launched) "success" else "failure"),
        )
    }

    companion object {
        val instance = AnalyticsManager()
        val tracker: AnalyticsManager get() = instance
    }
}
