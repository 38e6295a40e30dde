/*
 * Keeps one static copy-on-write list of focus listeners and an enabled flag that every caller
 * shares.
 */
package com.sydavex.launcher.ui.focus;

import java.util.concurrent.CopyOnWriteArrayList;

public final class FocusListenerRegistry {
    /**
     * Iterating the list sees a snapshot, so listeners can be added or removed while others are
     * being notified.
     */
    public static final CopyOnWriteArrayList<FocusListener> listeners = new CopyOnWriteArrayList<>();
    public static boolean enabled;

    public interface FocusListener {
        void onFocusChanged();
    }
}
