/*
 * Menu action bound to one desktop slot. Mode 1 calls host.swapSlots with this slot and 1. Every
 * other mode removes the slot's shortcut for the current template, focuses the slot again and
 * shows a message.
 */
package app.launcher.callbacks

class DesktopResetAction(
    private val owner: ShortcutReplacer,
    private val slot: Int,
    private val mode: Int
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                val target = owner
                // The template id is read when the action runs, so the removal applies to
                // whichever template is active at that time.
                val templateId = target.host.state.desktopState.activeTemplateId
                target.host.preferences.removeShortcut(slot, templateId)
                target.host.focusSlot(slot)
                target.messenger.invoke("已恢复为默认配置")
                return
            }

            1 -> {
                owner.host.swapSlots(slot, 1)
                owner.messenger.invoke("已向右移动")
            }

            else -> {
                val target = owner
                val templateId = target.host.state.desktopState.activeTemplateId
                target.host.preferences.removeShortcut(slot, templateId)
                target.host.focusSlot(slot)
                target.messenger.invoke("已恢复为默认配置")
                return
            }
        }
    }
}
