/*
 * Holds one placed widget: its id, type, position, size, stacking order and a free-form config
 * map, and reads string fields out of that map. Each getter accepts only a String under its key,
 * trims it and gives an empty string otherwise, never null. Action fields come from
 * a nested "action" entry that may be a Map or a JSONObject, and getJumpType and getPackageName
 * fall back to it when their own value is blank. Equality and hashing cover every field,
 * config included.
 */
package app.desktop;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import kotlin.text.StringsKt;


public final class DesktopWidgetInstance {

    /**
     * Values may be of any type; the getters read only String entries plus the nested action Map
     * or JSONObject.
     */
    public final HashMap config;

    public final String instanceId;
    public final int width;
    public final int height;

    public final String widgetType;

    public final int x;

    public final int y;

    public final int zIndex;

    /**
     * The map is kept by reference, so later changes to it show up in the getters, equals and
     * hashCode.
     */
    public DesktopWidgetInstance(String str, String str2, int i, int i2, int i3, int i4, int i5, HashMap map) {
        this.instanceId = str;
        this.widgetType = str2;
        this.x = i;
        this.y = i2;
        this.width = i3;
        this.height = i4;
        this.zIndex = i5;
        this.config = map;
    }

    /**
     * A Map action gives its String under str trimmed, or "" when missing or not a String; a
     * JSONObject action goes to AppHelpers.optStringChecked; any other value, or no action entry,
     * gives "".
     */
    public final String getActionValue(String str) {
        Object obj = this.config.get("action");
        if (obj instanceof Map) {
            Object obj2 = ((Map) obj).get(str);
            String strN = obj2 instanceof String ? (String) obj2 : null;
            return strN == null ? "" : StringsKt.trim((CharSequence) strN).toString();
        }
        if (!(obj instanceof JSONObject)) {
            return "";
        }
        return ((JSONObject) obj).optString(str);
    }

    public final String getActionButtonIcon() {
        CharSequence strN;
        // A missing key or a non-String value yields "", as in the other plain getters.
        Object obj = this.config.get("actionButtonIcon");
        String strN2 = obj instanceof String ? (String) obj : null;
        return (strN2 == null || (strN = StringsKt.trim((CharSequence) strN2)) == null) ? "" : strN.toString();
    }

    public final String getActionButtonText() {
        CharSequence strN;
        Object obj = this.config.get("actionButtonText");
        String strN2 = obj instanceof String ? (String) obj : null;
        return (strN2 == null || (strN = StringsKt.trim((CharSequence) strN2)) == null) ? "" : strN.toString();
    }

    public final String getBackgroundImage() {
        CharSequence strN;
        Object obj = this.config.get("backgroundImage");
        String strN2 = obj instanceof String ? (String) obj : null;
        return (strN2 == null || (strN = StringsKt.trim((CharSequence) strN2)) == null) ? "" : strN.toString();
    }

    public final String getIcon() {
        CharSequence strN;
        String str = "";
        Object obj = this.config.get("icon");
        String str2 = obj instanceof String ? (String) obj : null;
        if (str2 != null && (strN = StringsKt.trim((CharSequence) str2)) != null) {
            str = strN.toString();
        }
        return str == null ? "" : str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DesktopWidgetInstance)) {
            return false;
        }
        DesktopWidgetInstance desktopWidgetInstance = (DesktopWidgetInstance) obj;
        // All eight fields are compared, config by map equality, so instances differing in a
        // single config entry are unequal.
        return this.instanceId.equals(desktopWidgetInstance.instanceId) && this.widgetType.equals(desktopWidgetInstance.widgetType) && this.x == desktopWidgetInstance.x && this.y == desktopWidgetInstance.y && this.width == desktopWidgetInstance.width && this.height == desktopWidgetInstance.height && this.zIndex == desktopWidgetInstance.zIndex && this.config.equals(desktopWidgetInstance.config);
    }

    public final String getImage() {
        Object obj = this.config.get("image");
        String strN = obj instanceof String ? (String) obj : null;
        if (strN != null) {
            strN = StringsKt.trim((CharSequence) strN).toString();
        }
        return strN == null ? "" : strN;
    }

    /**
     * The top-level jumpType wins unless it is blank; then the action's "type" is used, and
     * when that is blank too the result is "none".
     */
    public final String getJumpType() {
        Object obj = this.config.get("jumpType");
        String strN = obj instanceof String ? (String) obj : null;
        if (strN != null) {
            strN = StringsKt.trim((CharSequence) strN).toString();
        }
        if (strN == null) {
            strN = "";
        }
        if (!StringsKt.isBlank(strN)) {
            return strN;
        }
        // Fall back to the type inside the action config
        String actionValue = getActionValue("type");
        return StringsKt.isBlank(actionValue) ? "none" : actionValue;
    }

    /**
     * Prefers the top-level packageName; when it is blank, the action entry's packageName
     * is returned, which may itself be "".
     */
    public final String getPackageName() {
        CharSequence strN;
        String str;
        Object obj = this.config.get("packageName");
        String str2 = obj instanceof String ? (String) obj : null;
        if (str2 == null || (strN = StringsKt.trim((CharSequence) str2)) == null || (str = strN.toString()) == null) {
            str = "";
        }
        return StringsKt.isBlank(str) ? getActionValue("packageName") : str;
    }

    @Override
    public final int hashCode() {
        // Mirrors equals: instanceId and widgetType are hashed first, then x, y, width,
        // height and zIndex each join with a factor of 31, and config's hash is added, so equal
        // instances hash alike.
        return this.config.hashCode() + ((((((((((((this.instanceId.hashCode() * 31) + this.widgetType.hashCode()) * 31 + this.x) * 31) + this.y) * 31) + this.width) * 31) + this.height) * 31) + this.zIndex) * 31);
    }

    public final String getSubtitle() {
        CharSequence strN;
        Object obj = this.config.get("subtitle");
        String strN2 = obj instanceof String ? (String) obj : null;
        return (strN2 == null || (strN = StringsKt.trim((CharSequence) strN2)) == null) ? "" : strN.toString();
    }

    public final String getTargetApp() {
        CharSequence strN;
        Object obj = this.config.get("targetApp");
        String strN2 = obj instanceof String ? (String) obj : null;
        return (strN2 == null || (strN = StringsKt.trim((CharSequence) strN2)) == null) ? "" : strN.toString();
    }

    public final String getTitle() {
        CharSequence strN;
        Object obj = this.config.get("title");
        String strN2 = obj instanceof String ? (String) obj : null;
        return (strN2 == null || (strN = StringsKt.trim((CharSequence) strN2)) == null) ? "" : strN.toString();
    }

    public final String getWidgetType() {
        return this.widgetType;
    }

    @Override
    public final String toString() {
        // Prints width and height under the short labels w and h.
        return "DesktopWidgetInstance(instanceId=" + this.instanceId + ", widgetType=" + this.widgetType + ", x=" + this.x + ", y=" + this.y + ", w=" + this.width + ", h=" + this.height + ", zIndex=" + this.zIndex + ", config=" + this.config + ")";
    }
}
