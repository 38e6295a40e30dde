/*
 * Looks a key up in the desktop state's slots and, when that gives null, asks the screen's slot
 * source to resolve it.
 */
package com.sydavex.launcher.ui.home

import app.desktop.DesktopState

class DescriptorLookupLambda(
   val desktopState: DesktopState,
   val screen: HomeScreen
) : Function1<String, Any?> {
   override fun invoke(key: String): Any? {
      return desktopState.slots.get(key) ?: screen.slotSource.resolveSlot(key)
   }
}
