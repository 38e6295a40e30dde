/*
 * A sequence-builder extension in which a root that is not a ViewGroup contributes only itself,
 * since only a ViewGroup has descendants.
 */
package ui.views

import android.view.View
import android.view.ViewGroup
import androidx.core.view.descendants
import kotlin.sequences.SequenceScope

// Yields the view itself, then all of its descendants
suspend fun SequenceScope<View>.ViewTreeSequence(root: View) {
    yield(root)
    if (root is ViewGroup) {
        yieldAll(root.descendants)
    }
}
