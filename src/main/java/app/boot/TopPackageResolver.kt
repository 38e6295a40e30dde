/*
 * Resolves the top package through ForegroundResolver, giving null for a null context.
 */
package app.boot

import android.content.Context

object TopPackageResolver : (Context?) -> String? {
    override fun invoke(context: Context?): String? =
        context?.let { ForegroundResolver().resolve(it).packageName }
}
