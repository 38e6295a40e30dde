/*
 * Opens an option screen for the PIN lock, whose choices depend on whether a PIN is already set.
 */
package com.sydavex.launcher.ui.tools;

import com.sydavex.launcher.app.LauncherActivity;

import kotlin.collections.CollectionsKt;

public final class PinLockScreen extends OptionScreen {
    public PinLockScreen(LauncherActivity launcherActivity, boolean pinEnabled, OptionCallback optionCallback) {
        // With pinEnabled there are two choices, change PIN and turn off the lock; without it
        // there is a single choice to set a 4-digit PIN.
        super(launcherActivity, pinEnabled ? CollectionsKt.listOf(new String[]{"修改 4 位密码", "关闭密码锁"}) : CollectionsKt.listOf("设置 4 位密码"), optionCallback);
    }
}
