package app.home.recommend

import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

/**
 * A home recommendation layout that a theme names: build creates its tiles on the host, bindFocus
 * links their D-pad neighbours, getRecommendKey names the key that takes focus first (null leaves
 * the choice to the host) and resolveStoredKey maps a focus key saved under another theme onto one
 * of this layout's keys.
 */
interface RecommendationLayout {
    fun getRecommendKey(): String?
    fun resolveStoredKey(storedKey: String): String?
    fun build(host: HomeRecommendationBinder)
    fun bindFocus(host: HomeRecommendationBinder)
}

/** The same layout type under the name the older layouts use. */
typealias HomeOpsBinding = RecommendationLayout
