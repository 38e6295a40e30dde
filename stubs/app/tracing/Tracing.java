/*
 * Stand-in for androidx.tracing's Trace under the shrunk name app/startup/AppInitializer uses:
 * whether tracing is on, and the end of a section; it hands both to the served androidx.tracing.
 */
package app.tracing;

public final class Tracing {
    public static boolean isEnabled() { return androidx.tracing.Trace.isEnabled(); }

    public static void endSection() { androidx.tracing.Trace.endSection(); }
}
