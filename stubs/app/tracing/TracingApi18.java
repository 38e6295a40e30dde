/*
 * Stand-in for androidx.tracing's TraceApi18Impl under the shrunk name app/startup/AppInitializer
 * uses: opens a named trace section through the served androidx.tracing.
 */
package app.tracing;

public final class TracingApi18 {
    public static void beginSection(String name) { androidx.tracing.Trace.beginSection(name); }
}
