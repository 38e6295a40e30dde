/*
 * Holds the settings of one desktop slot as an immutable value: its type and display mode,
 * optional carousel slides with an interval, text and button labels, remote and local image
 * sources, the jump target with package and download data, and options for weather and hotel
 * cards. Every field except id and type has a default, so a slot can be built from just those two.
 * Changes go through the data class copy.
 */
package app.desktop

/** 桌面槽位数据（支持直接应用和轮播应用） */
data class DesktopSlotItem(
    val id: String,
    val type: String,
    val displayMode: String = "single_app",
    val isCarousel: Boolean = false,
    val carouselInterval: Int = 0,
    val carouselItems: List<CarouselSlideItem> = emptyList(),
    val title: String = "",
    val subtitle: String = "",
    val actionButtonText: String = "",
    val actionButtonIcon: String = "",
    val showInfo: Boolean = true,
    val showShortcutName: Boolean = true,
    val image: String = "",
    val localImagePath: String = "",
    val backgroundImage: String = "",
    val localBgPath: String = "",
    val icon: String = "",
    val localIconPath: String = "",
    val showIcon: Boolean = false,
    val showTitle: Boolean = false,
    val showSubtitle: Boolean = false,
    val jumpType: String = "none",
    val targetApp: String = "",
    val packageName: String = "",
    val downloadUrl: String = "",
    val versionCode: Long = 0,
    val isDefaultFocus: Boolean = false,
    val isLocked: Boolean = false,
    val cmsLocked: Boolean = false,
    val allAppsAction: String = "",
    val weatherLayoutId: String = "light_card",
    val weatherColorId: String = "clean_white",
    val weatherCity: String = "",
    val weatherShowWeather: Boolean = true,
    val weatherShowClock: Boolean = true,
    val weatherShowDate: Boolean = true,
    val weatherShowLocation: Boolean = true,
    val weatherCardWidth: String = "60%",
    val weatherSlotAlign: String = "left",
    val hotelWelcomeTitle: String = "",
    val hotelRoomSubtitle: String = "",
    val hotelWifiSsid: String = "",
    val hotelWifiPassword: String = "",
    val hotelFrontDeskPhone: String = "",
    val hotelCardAlign: String = "left",
    val hotelCardStyle: String = "luxury_gold",
    val versionName: String = "",
    /** The template's own images; an image equal to these is not custom content. */
    val defaultImage: String = "",
    val defaultBackgroundImage: String = "",
) {
    // Read from the current fields on each access and not stored, so it stays out of equals,
    // hashCode and copy; isLocked false with cmsLocked true gives true.
    val isLockedOrCmsLocked: Boolean get() = isLocked || cmsLocked
}
