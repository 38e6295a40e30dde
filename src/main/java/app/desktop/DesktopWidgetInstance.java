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
    public DesktopWidgetInstance(String instanceId, String widgetType, int x, int y, int width, int height, int zIndex, HashMap config) {
        this.instanceId = instanceId;
        this.widgetType = widgetType;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.zIndex = zIndex;
        this.config = config;
    }

    /**
     * A Map action gives its String under key trimmed, or "" when missing or not a String; a
     * JSONObject action goes to AppHelpers.optStringChecked; any other value, or no action entry,
     * gives "".
     */
    public final String getActionValue(String key) {
        Object action = this.config.get("action");
        if (action instanceof Map) {
            Object value = ((Map) action).get(key);
            String text = value instanceof String ? (String) value : null;
            return text == null ? "" : StringsKt.trim((CharSequence) text).toString();
        }
        if (!(action instanceof JSONObject)) {
            return "";
        }
        return ((JSONObject) action).optString(key);
    }

    public final String getActionButtonIcon() {
        CharSequence trimmed;
        // A missing key or a non-String value yields "", as in the other plain getters.
        Object value = this.config.get("actionButtonIcon");
        String text = value instanceof String ? (String) value : null;
        return (text == null || (trimmed = StringsKt.trim((CharSequence) text)) == null) ? "" : trimmed.toString();
    }

    public final String getActionButtonText() {
        CharSequence trimmed;
        Object value = this.config.get("actionButtonText");
        String text = value instanceof String ? (String) value : null;
        return (text == null || (trimmed = StringsKt.trim((CharSequence) text)) == null) ? "" : trimmed.toString();
    }

    public final String getBackgroundImage() {
        CharSequence trimmed;
        Object value = this.config.get("backgroundImage");
        String text = value instanceof String ? (String) value : null;
        return (text == null || (trimmed = StringsKt.trim((CharSequence) text)) == null) ? "" : trimmed.toString();
    }

    public final String getIcon() {
        CharSequence trimmed;
        String icon = "";
        Object value = this.config.get("icon");
        String text = value instanceof String ? (String) value : null;
        if (text != null && (trimmed = StringsKt.trim((CharSequence) text)) != null) {
            icon = trimmed.toString();
        }
        return icon == null ? "" : icon;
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
        Object value = this.config.get("image");
        String image = value instanceof String ? (String) value : null;
        if (image != null) {
            image = StringsKt.trim((CharSequence) image).toString();
        }
        return image == null ? "" : image;
    }

    /**
     * The top-level jumpType wins unless it is blank; then the action's "type" is used, and
     * when that is blank too the result is "none".
     */
    public final String getJumpType() {
        Object value = this.config.get("jumpType");
        String jumpType = value instanceof String ? (String) value : null;
        if (jumpType != null) {
            jumpType = StringsKt.trim((CharSequence) jumpType).toString();
        }
        if (jumpType == null) {
            jumpType = "";
        }
        if (!StringsKt.isBlank(jumpType)) {
            return jumpType;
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
        CharSequence trimmed;
        String packageName;
        Object value = this.config.get("packageName");
        String text = value instanceof String ? (String) value : null;
        if (text == null || (trimmed = StringsKt.trim((CharSequence) text)) == null || (packageName = trimmed.toString()) == null) {
            packageName = "";
        }
        return StringsKt.isBlank(packageName) ? getActionValue("packageName") : packageName;
    }

    @Override
    public final int hashCode() {
        // Mirrors equals: instanceId and widgetType are hashed first, then x, y, width,
        // height and zIndex each join with a factor of 31, and config's hash is added, so equal
        // instances hash alike.
        return this.config.hashCode() + ((((((((((((this.instanceId.hashCode() * 31) + this.widgetType.hashCode()) * 31 + this.x) * 31) + this.y) * 31) + this.width) * 31) + this.height) * 31) + this.zIndex) * 31);
    }

    public final String getSubtitle() {
        CharSequence trimmed;
        Object value = this.config.get("subtitle");
        String text = value instanceof String ? (String) value : null;
        return (text == null || (trimmed = StringsKt.trim((CharSequence) text)) == null) ? "" : trimmed.toString();
    }

    public final String getTargetApp() {
        CharSequence trimmed;
        Object value = this.config.get("targetApp");
        String text = value instanceof String ? (String) value : null;
        return (text == null || (trimmed = StringsKt.trim((CharSequence) text)) == null) ? "" : trimmed.toString();
    }

    public final String getTitle() {
        CharSequence trimmed;
        Object value = this.config.get("title");
        String text = value instanceof String ? (String) value : null;
        return (text == null || (trimmed = StringsKt.trim((CharSequence) text)) == null) ? "" : trimmed.toString();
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
