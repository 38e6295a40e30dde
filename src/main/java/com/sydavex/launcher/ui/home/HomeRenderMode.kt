/*
 * Whether the home is drawn in its simplified form. The launcher reads it on each desktop state
 * change and rebuilds the decor when the reading differs from the one last applied.
 */
package com.sydavex.launcher.ui.home

object HomeRenderMode {
    /** Heaps of 96 MB or less (low-memory boxes) get the simplified home. */
    private const val SIMPLIFIED_MAX_HEAP = 96L * 1024 * 1024

    fun isSimplified(): Boolean = Runtime.getRuntime().maxMemory() <= SIMPLIFIED_MAX_HEAP
}
