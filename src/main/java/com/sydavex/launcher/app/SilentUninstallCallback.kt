/*
 * String callback that hands each received value straight to the InputHandler's
 * onSilentUninstallCompleted.
 */
package com.sydavex.launcher.app

import app.launcher.callbacks.InputHandler

internal class SilentUninstallCallback(private val receiver: InputHandler) : (String) -> Unit {
    override fun invoke(idOrFailureKey: String) = receiver.onSilentUninstallCompleted(idOrFailureKey)
}
