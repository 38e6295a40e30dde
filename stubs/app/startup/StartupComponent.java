/*
 * Stand-in for androidx.startup's Initializer under the shrunk name app/startup/AppInitializer
 * uses: a component that builds its value from the app context after its dependencies.
 */
package app.startup;

import android.content.Context;

import java.util.List;

public interface StartupComponent<T> {
    T create(Context context);

    List<Class<? extends StartupComponent<?>>> dependencies();
}
