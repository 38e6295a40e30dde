/*
 * Contract for a desktop host that yields DesktopState results after applying a layout, preset or
 * weather style, exposes default and root configs with status flags, and manages listeners.
 */
package app.desktop;

import app.home.recommend.MultiActionLambda;

import weather.WeatherSnapshot;

public interface DesktopHost {

    DesktopState applyLayout(DesktopHomeSnapshot layout);

    DesktopState applyPreset(DesktopMarqueeSnapshot preset);

    DesktopState applyStyle(WeatherSnapshot weather);

    void addListener(MultiActionLambda listener);

    DesktopState getDefaultConfig();

    DesktopState getRootConfig();

    boolean isEnabled();

    boolean isLocked();

    boolean isReady();

    void removeListener(MultiActionLambda listener);

    boolean reloadFromCache();

    boolean restoreState();

    void resyncSlots();
}
