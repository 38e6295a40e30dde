/*
 * Opens an option screen for the PIN lock, whose choices depend on whether a PIN is already set.
 */
package com.sydavex.launcher.ui.tools;

import com.sydavex.launcher.app.LauncherActivity;

import app.numeric.AppUtilsKt;

import kotlin.collections.l_2;

public final class PinLockScreen extends OptionScreen {
    public PinLockScreen(LauncherActivity launcherActivity, boolean pinEnabled, OptionCallback optionCallback) {
        // With pinEnabled there are two choices, change PIN and turn off the lock; without it
        // there is a single choice to set a 4-digit PIN.
        super(launcherActivity, pinEnabled ? l_2.P(new String[]{"修改 4 位密码", "关闭密码锁"}) : AppUtilsKt.singletonOf("设置 4 位密码"), optionCallback);
    }
}
