/*
 * Sub-screen content made of banners, featured slots and flags, from which it works out the
 * featured slots to show.
 */
package app.desktop

data class DesktopSubScreenSnapshot(
    val version: Long = 1L,
    val enabled: Boolean = true,
    val notModified: Boolean = false,
    val banners: List<DesktopSubBannerItem> = emptyList(),
    val featuredSlots: List<DesktopSubFeaturedSlot> = emptyList(),
    /** 是否为 Pro 用户；为 true 时不展示锁定的精选位 */
    val isPro: Boolean = false,
    val policyKnown: Boolean = false,
) {
    /**
     * Computed again on every read. When disabled the list is empty. A Pro user loses locked
     * slots, so three slots with one locked leave two. Other users see every slot.
     */
    val visibleFeaturedSlots: List<DesktopSubFeaturedSlot>
        get() = when {
            !enabled -> emptyList()
            isPro -> featuredSlots.filter { !it.isLocked }
            else -> featuredSlots
        }
}
