/*
 * Keeps the application context of the given context, not the context itself.
 */
package app.cleanup

import android.content.Context

class AppContextHolder(context: Context) {
    var appContext: Context = context.applicationContext
}
