/*
 * Contract for resolving a ForegroundSnapshot from a Context.
 */
package app.boot;

import android.content.Context;

public interface PackageInfoProvider {
    ForegroundSnapshot resolve(Context context);
}
