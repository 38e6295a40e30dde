/*
 * Holds restored saved state and a registry of providers keyed by string. Restored bundles are
 * handed out once per key through consumeRestoredStateForKey, which is allowed only after
 * isCreated is set. Providers are appended in registration order to a linked map, and each key may
 * be registered only once.
 */
package app.lifecycle;

import android.annotation.SuppressLint;
import android.os.Bundle;

import app.collection.LinkedEntryMap;

@SuppressLint({"RestrictedApi"})
public final class SavedStateRegistry {
    public boolean isActive;
    // Bundle of per-key bundles from the last restore; null when nothing was restored or every key
    // has been consumed.
    public Bundle restoredState;
    // Providers in insertion order, kept as a doubly linked list with head, tail and size.
    public final LinkedEntryMap<String, SavedStateProvider> keyToProviders = new LinkedEntryMap<>();
    public boolean isCreated = false;

    public interface SavedStateProvider {
        Bundle saveState();
    }

    public final Bundle consumeRestoredStateForKey(String key) {
        if (!this.isCreated) {
            throw new IllegalStateException("You can consumeRestoredStateForKey only after super.onCreate of corresponding component");
        }
        // Each key can be consumed only once: its entry is removed after reading, so a second call
        // for the same key returns null.
        Bundle restored = this.restoredState;
        if (restored == null) {
            return null;
        }
        Bundle state = restored.getBundle(key);
        Bundle current = this.restoredState;
        if (current != null) {
            current.remove(key);
        }
        Bundle remaining = this.restoredState;
        // Once the last key is taken, the whole bundle is dropped: with keys a and b, consuming a
        // leaves b, and consuming b then sets restoredState to null.
        if (remaining != null && remaining.isEmpty()) {
            this.restoredState = null;
        }
        return state;
    }

    public final void registerSavedStateProvider(String key, SavedStateProvider provider) {
        LinkedEntryMap<String, SavedStateProvider> map = this.keyToProviders;
        LinkedEntryMap.Node<String, SavedStateProvider> existing = map.getNode(key);
        SavedStateProvider existingProvider = null;
        if (existing != null) {
            existingProvider = (SavedStateProvider) existing.value;
        } else {
            // A new key is linked at the tail by hand; when the map was empty, head and tail both
            // point at the new node.
            LinkedEntryMap.Node newNode = new LinkedEntryMap.Node<>(key, provider);
            map.size++;
            LinkedEntryMap.Node<String, SavedStateProvider> last = map.tail;
            if (last == null) {
                map.head = newNode;
                map.tail = newNode;
            } else {
                last.next = newNode;
                newNode.previous = last;
                map.tail = newNode;
            }
        }
        // For a duplicate key the existing provider stays in place and the method then throws.
        if (existingProvider != null) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
    }

    public interface OnRecreateListener {
        void onRecreate(DefaultFocusVisual defaultFocusVisual);
    }
}
