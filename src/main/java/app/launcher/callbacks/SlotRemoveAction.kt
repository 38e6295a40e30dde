/*
 * Slot action whose mode is fixed by the constructor used. The Activity form opens the shortcut
 * picker for the slot through ShortcutReplacer. The String form removes the slot's shortcut and
 * shows a message ending with that string. Removing a slot in LINGDONG_MATRIX_SLOTS shifts the
 * following slots, up to 319, one step left instead of leaving a gap.
 */
package app.launcher.callbacks

import android.app.Activity
import com.sydavex.launcher.domain.LauncherSlotIds

class SlotRemoveAction private constructor(
    private val mode: Int,
    private val owner: ShortcutReplacer,
    private val slot: Int,
    private val payload: Any
) : () -> Unit {
    constructor(owner: ShortcutReplacer, activity: Activity, slot: Int) : this(0, owner, slot, activity)

    constructor(owner: ShortcutReplacer, slot: Int, payload: String) : this(1, owner, slot, payload)

    override fun invoke() {
        when (mode) {
            0 -> {
                owner.replaceShortcut(payload as Activity, slot)
            }

            else -> {
                val target = owner
                val templateId = target.host.state.desktopState.activeTemplateId
                var currentSlot = slot
                // Example: removing 305 when 306 and 307 hold custom shortcuts and 308 is empty
                // copies 306 to 305 and 307 to 306, clears 307, then stops at 308.
                if (currentSlot in LauncherSlotIds.LINGDONG_MATRIX_SLOTS) {
                    val store = target.host.preferences
                    var sourceSlot = currentSlot + 1
                    var targetSlot = currentSlot
                    // Shift the following custom shortcuts one slot to the left
                    while (sourceSlot <= 319) {
                        val sourcePackage = store.getShortcutPackage(sourceSlot, templateId)
                        val isLingdongShortcut = store.getShortcutMode(sourceSlot, templateId) == "custom"
                        // A filled slot whose mode is not custom is not moved; its target is
                        // cleared and the shift carries on past it.
                        if (sourcePackage != null && isLingdongShortcut) {
                            val title = store.getShortcutTitle(sourceSlot, templateId) ?: ""
                            store.setShortcut(targetSlot, sourcePackage, title, templateId)
                        } else {
                            store.clearShortcut(targetSlot, templateId)
                            if (sourcePackage == null) {
                                break
                            }
                        }
                        targetSlot++
                        sourceSlot++
                    }
                    if (sourceSlot > 319) store.clearShortcut(319, templateId)
                    val packageName = store.getShortcutPackage(currentSlot, templateId)
                    // Focus stays put if a shortcut moved into the slot. Otherwise the decrement
                    // moves focus one slot back, but never below 300, so removing the last
                    // shortcut from 310 focuses 309.
                    currentSlot = if (packageName == null && --currentSlot < 300) 300 else currentSlot
                    target.host.focusSlot(currentSlot)
                } else {
                    target.host.preferences.clearShortcut(currentSlot, templateId)
                    target.host.focusSlot(currentSlot)
                }
                owner.messenger.invoke("已移除" + (payload as String))
            }
        }
    }
}
