/*
 * Keeps a badge's await-content state in step with a ready flag, whichever of registration or
 * readiness happens first.
 */
package app.ui.misc;

import com.sydavex.launcher.ui.common.AppStatusBadgeView;

/**
 * Shares a "content ready" flag with a badge view. {@link #bindBadge}
 * registers the badge; {@link #markContentReady} flags the content as
 * resolved. Both may be called in either order — the badge stops awaiting
 * content once the content is ready.
 */
public final class BadgeBinder {

    /**
     * Declared volatile so a ready flag set on one thread is seen by a later bindBadge on another.
     */
    public volatile boolean contentReady;

    /** The badge registered for this binding. */
    public AppStatusBadgeView badgeView;

    /**
     * Register the badge view; it awaits content unless the content is
     * already ready.
     */
    public final void bindBadge(AppStatusBadgeView badge) {
        badgeView = badge;
        if (contentReady) {
            // Content already ready — show immediately.
            badge.setAwaitContent(false);
        } else {
            badge.setAwaitContent(true);
        }
    }

    /**
     * Flag that the content has been resolved and update the registered badge.
     */
    public final void markContentReady() {
        contentReady = true;
        // Reads the field once into a local, so the null check and the call use the same view even
        // if it is rebound meanwhile.
        AppStatusBadgeView v = badgeView;
        if (v != null) {
            v.setAwaitContent(false);
        }
    }
}
