/*
 * Contract for reporting which package is currently in the foreground.
 */
package app.boot;

import android.content.Context;

public interface ForegroundPackageSource {
    String getForegroundPackage(Context context);
}
