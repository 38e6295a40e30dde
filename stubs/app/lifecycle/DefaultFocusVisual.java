/*
 * Stand-in for androidx.savedstate's SavedStateRegistryOwner under the shrunk name that
 * app/lifecycle/SavedStateRegistry's OnRecreateListener receives: the component being recreated.
 */
package app.lifecycle;

public interface DefaultFocusVisual {
}
