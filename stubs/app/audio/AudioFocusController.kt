/*
 * Stand-in for the player library's audio focus manager (ExoPlayer's AudioFocusManager, which the
 * served library keeps package-private) as MainThreadTask tag 3 uses it: Listener = its focus
 * change listener, owner = the manager, which records the focus state, hands a play command to
 * its player and gives up focus.
 */
package app.audio

abstract class AudioFocusController {
    abstract fun setFocusState(state: Int)

    abstract fun executeCommand(command: Int)

    abstract fun abandonFocus()

    class Listener(@JvmField val owner: AudioFocusController)
}
