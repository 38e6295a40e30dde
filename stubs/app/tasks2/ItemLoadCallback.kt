/*
 * Stand-in for the player library's shrunk audio event dispatcher (ExoPlayer's
 * AudioRendererEventListener.EventDispatcher) under the name the tasks2 runnables cast to:
 * ShortcutBinding.listener = the audio event listener it posts to, whose onValue takes the
 * skip-silence flag (CallbackTask 0) and onIndex the audio session id (UiActionTask 0).
 */
package app.tasks2

class ItemLoadCallback {
    class ShortcutBinding(@JvmField val listener: Listener) {
        interface Listener {
            fun onValue(enabled: Boolean)

            fun onIndex(index: Int)
        }
    }
}
