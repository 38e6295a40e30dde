/*
 * Singleton with two fixed flags: capture protection always reports true, and verbose logging
 * always reports false.
 */
package com.sydavex.launcher.core;

public final class RuntimeSwitches {

    public static final RuntimeSwitches INSTANCE = new RuntimeSwitches();

    private RuntimeSwitches() {
    }

    public final boolean getCAPTURE_PROTECTION_ENABLED() {
        return true;
    }

    public final boolean getVERBOSE_LOG() {
        return false;
    }
}
