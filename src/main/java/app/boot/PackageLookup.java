/*
 * Contract for looking up a package by name and producing a StartResult.
 */
package app.boot;

import android.content.Context;

public interface PackageLookup {
    StartResult lookup(Context context, String packageName);
}
