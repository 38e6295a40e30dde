/*
 * Declares an empty Android Activity subclass, so every lifecycle callback keeps Activity's
 * default behavior.
 */
package com.sydavex.launcher.app

import android.app.Activity

class LauncherActivity : Activity()
