/*
 * Holds a fixed palette of ARGB color ints, computed once when the class is initialized, and
 * builds state-dependent backgrounds for focusable views. createFocusSelector makes two
 * GradientDrawables that share one corner radius and registers them in a StateListDrawable. The
 * view then switches between a left-to-right gradient and a solid fill as its drawable state
 * changes. Each call returns new drawable instances, so a selector set on one view shares no
 * drawable state with selectors on other views.
 */
package app.ui.misc;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Shared color palette and a focus/press selector helper.
 * All values are runtime-computed Color ints.
 */
public final class ThemeColors {

    // ── Glass surface shades (semi-transparent white overlays) ──────────────

    /** ~24% white */
    public static final int glassLight   = Color.argb(60, 255, 255, 255);
    /** ~16% white */
    public static final int glassMedium  = Color.argb(40, 255, 255, 255);
    /** ~30% white */
    public static final int glassBright  = Color.argb(77, 255, 255, 255);
    /** ~14% white */
    public static final int glassFaint   = Color.argb(35, 255, 255, 255);

    // ── Overlay / darkening layers ──────────────────────────────────────────

    /** ~30% black */
    public static final int overlayDark       = Color.argb(77, 0, 0, 0);
    /** ~30% black, second overlay */
    public static final int overlayDarkSecondary = Color.argb(77, 0, 0, 0);

    // ── Accent / status colors (as Color ints) ──────────────────────────────

    /** Green */
    public static final int colorSuccess = Color.parseColor("#10B981");
    /** Cyan */
    public static final int colorInfo    = Color.parseColor("#38B6FF");
    /** Red */
    public static final int colorDanger  = Color.parseColor("#EF4444");
    /** Blue */
    public static final int colorPrimary = Color.parseColor("#1C76F6");
    /** Cyan, second accent */
    public static final int colorAccent  = Color.parseColor("#38B6FF");

    /** Navy */
    public static final int backgroundNavy = Color.rgb(18, 22, 34);

    static {
        // Palette values that are evaluated but not kept in a field.
        Color.rgb(24, 30, 44);
        Color.argb(25, 255, 255, 255);
        Color.argb(16, 255, 255, 255);
        Color.argb(20, 255, 255, 255);
        Color.parseColor("#F59E0B");
        Color.argb(90, 0, 0, 0);
    }

    // ── Helper: create a Selector StateListDrawable for TV focus/press ──

    /**
     * Creates a StateListDrawable with focus and pressed states:
     *   - focused / pressed → horizontal gradient (leftColor → rightColor)
     *   - default          → solid rounded rect filled with defaultStrokeColor
     *
     * @param cornerRadiusPx corner radius in pixels
     * @param defaultStrokeColor fill color for the default state
     * @param leftAccentColor   left side of focus gradient
     * @param rightAccentColor  right side of focus gradient
     */
    public static StateListDrawable createFocusSelector(float cornerRadiusPx,
                                                        int defaultStrokeColor,
                                                        int leftAccentColor,
                                                        int rightAccentColor) {
        StateListDrawable selector = new StateListDrawable();

        // The two-entry color array makes a linear blend that starts at leftAccentColor on the
        // left edge and ends at rightAccentColor on the right edge.
        GradientDrawable focus = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{leftAccentColor, rightAccentColor});
        focus.setCornerRadius(cornerRadiusPx);

        // A GradientDrawable made with no arguments is a rectangle, and setColor gives it a solid
        // fill, so defaultStrokeColor paints the whole shape rather than an outline.
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(defaultStrokeColor);
        // The radius matches the focus drawable, so the shape keeps its corners when the state
        // switches.
        normal.setCornerRadius(cornerRadiusPx);

        // StateListDrawable uses the first entry whose states all match, so the order of these
        // addState calls matters.
        selector.addState(new int[]{android.R.attr.state_focused}, focus);
        // Pressed reuses the same focus instance, so pressed and focused look identical.
        selector.addState(new int[]{android.R.attr.state_pressed}, focus);
        // An empty state set matches every state, so this fallback must stay last or it would hide
        // the focus and pressed entries.
        selector.addState(new int[]{}, normal);

        return selector;
    }
}
