/*
 * Wraps the boost manager; system and refreshWeather are constructor-only parameters, not stored.
 */
package app.launcher.callbacks

import apps.SystemController
import app.boost.BoostManager

class BoostActions(val boost: BoostManager, system: SystemController, refreshWeather: () -> Unit)
