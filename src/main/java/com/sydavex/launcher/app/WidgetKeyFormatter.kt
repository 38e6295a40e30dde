/*
 * Joins widget fields with | in a fixed order. Config is copied into a TreeMap, so sorted key
 * order, not insertion order, decides its text.
 */
package com.sydavex.launcher.app

import app.desktop.DesktopWidgetInstance

/** 把桌面 widget 实例字段按顺序拼成稳定签名字符串。 */
internal object WidgetKeyFormatter : (DesktopWidgetInstance) -> String {
    override fun invoke(w: DesktopWidgetInstance): String =
        "${w.instanceId}|${w.widgetType}|${w.x}|${w.y}|${w.width}|${w.height}|${w.zIndex}|${java.util.TreeMap(w.config)}"
}
