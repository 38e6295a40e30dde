/*
 * Returns the binder clock's current milliseconds each time it is invoked.
 */
package app.home.recommend

import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

class NowMillisReference(private val receiver: HomeRecommendationBinder) : Function0<Long> {
    override fun invoke(): Long = receiver.clock.currentMillis()
}
