/*
 * Maps each weather condition to a JSON animation asset under "weather/" and an int fallback
 * drawable resource. Only clear and partly cloudy have separate day and night entries, so a caller
 * picking by time of day has to choose between those pairs itself.
 */
package com.sydavex.launcher.platform.weather;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum WeatherType {
    CLEAR_DAY("weather/clear-day.json", 2131230991),
    PARTLY_CLOUDY_DAY("weather/partly-cloudy-day.json", 2131230995),
    CLOUDY("weather/cloudy.json", 2131230993),
    RAIN("weather/rain.json", 2131230997),
    THUNDERSTORM("weather/thunderstorm.json", 2131230999),
    SNOW("weather/snow.json", 2131230998),
    FOG("weather/fog.json", 2131230994),
    CLEAR_NIGHT("weather/clear-night.json", 2131230992),
    PARTLY_CLOUDY_NIGHT("weather/partly-cloudy-night.json", 2131230996);

    private static final EnumEntries<WeatherType> $ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * The path is relative to the assets root, for example "weather/rain.json" for RAIN.
     */
    private final String asset;
    /**
     * A resource id kept for when the asset is not used; each constant has its own value.
     */
    private final int fallbackDrawable;

    private WeatherType(String asset, int fallbackDrawable) {
        this.asset = asset;
        this.fallbackDrawable = fallbackDrawable;
    }

    public static EnumEntries<WeatherType> getEntries() {
        return $ENTRIES;
    }

    public final String getAsset() {
        return this.asset;
    }

    public final int getFallbackDrawable() {
        return this.fallbackDrawable;
    }
}
