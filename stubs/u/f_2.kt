/*
 * Stand-in for androidx.core's shrunk ResourcesCompat: f_3 is its FontCallback, whose b receives
 * the loaded Typeface.
 */
package u

import android.graphics.Typeface

class f_2 {
    abstract class f_3 {
        abstract fun b(typeface: Typeface)
    }
}
