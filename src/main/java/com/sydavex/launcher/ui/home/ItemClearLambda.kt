package com.sydavex.launcher.ui.home

import com.sydavex.launcher.app.LauncherActivity

class ItemClearLambda(val launcher: HomeScreen.Listener, val index: Int) : Function0<Unit> {
    override fun invoke() { launcher.restoreFocusAfterDownload(index) }
}
