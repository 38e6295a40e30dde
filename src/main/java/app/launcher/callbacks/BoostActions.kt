/*
 * Wraps a BoostComponent; system and refreshWeather are constructor-only parameters, not stored.
 */
package app.launcher.callbacks

import apps.SystemController
import app.launcher.callbacks.BoostComponent

class BoostActions(val boost: BoostComponent, system: SystemController, refreshWeather: () -> Unit)
