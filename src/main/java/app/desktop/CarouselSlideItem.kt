/*
 * Immutable value for one slide, holding image, title text, action button and jump-target fields;
 * every field has a default, with jumpType set to "app" and versionCode to 0.
 */
package app.desktop

data class CarouselSlideItem(
    val id: String = "",
    val image: String = "",
    val localImagePath: String = "",
    val title: String = "",
    val subtitle: String = "",
    val actionButtonText: String = "",
    val actionButtonIcon: String = "",
    val jumpType: String = "app",
    val targetApp: String = "",
    val packageName: String = "",
    val downloadUrl: String = "",
    val versionCode: Long = 0L,
    val icon: String = "",
    val versionName: String = ""
)
