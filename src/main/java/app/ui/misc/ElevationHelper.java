/*
 * Applies fixed elevation, translation-Z, outline and clipping values to launcher views, one
 * setter per method, so callers choose a level by method instead of passing a number. The lift
 * methods raise views by different fixed amounts (24, 32 and 64), and the reset methods set
 * translation-Z or elevation back to 0, or to 1 for a frame. Elevation and translation-Z add up to
 * the rendered Z, so resetting one leaves the other in effect. The methods keep no state and touch
 * only the view passed in.
 */
package app.ui.misc;

import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sydavex.launcher.ui.focus.FocusOutlineFrame;
import com.sydavex.launcher.ui.home.MarqueeBannerView;

/**
 * Small helpers for elevation, translation-Z, outline and clipping settings
 * of launcher views.
 */
public final class ElevationHelper {

    // ── Drawing and outline ─────────────────────────────────────────────────────

    /**
     * Draw a round rect whose top-left corner is inset by 2.5px.
     */
    public static void drawInsetRoundRect(Canvas canvas, float right, float bottom,
                                          float radiusX, float radiusY, Paint paint) {
        // Only left and top are fixed at 2.5. Right and bottom come straight from the caller, so
        // with right = 100 the shape is 97.5 wide.
        canvas.drawRoundRect(2.5F, 2.5F, right, bottom, radiusX, radiusY, paint);
    }

    /**
     * Set a round-rect outline with a 24px corner radius.
     */
    public static void setRoundOutline(Outline outline, int width, int height) {
        // The outline spans the full width by height from the origin, and the radius of 24 is raw
        // pixels with no density scaling.
        outline.setRoundRect(0, 0, width, height, 24f);
    }

    /**
     * Enable outline clipping on a view so content is clipped to the outline.
     */
    public static void enableClipToOutline(View view) {
        // Clipping follows the outline from the view's provider, so it has an effect only when
        // that provider supplies an outline.
        view.setClipToOutline(true);
    }

    // ── Lifting ─────────────────────────────────────────────────────────────────

    /**
     * Lift a FrameLayout to translation-Z 24.
     */
    public static void liftFrameLayout(FrameLayout frameLayout) {
        frameLayout.setTranslationZ(24f);
    }

    /**
     * Lift a LinearLayout to translation-Z 64.
     */
    public static void liftLinearLayout(LinearLayout linearLayout) {
        linearLayout.setTranslationZ(64f);
    }

    /**
     * Disable outline clipping on the focus outline frame.
     */
    public static void disableClipToOutline(FocusOutlineFrame frame) {
        frame.setClipToOutline(false);
    }

    /**
     * Lift the marquee banner to translation-Z 32.
     */
    public static void liftMarqueeBanner(MarqueeBannerView view) {
        view.setTranslationZ(32f);
    }

    // ── Resetting ───────────────────────────────────────────────────────────────

    /**
     * Reset translation-Z on a view to zero.
     */
    public static void resetViewTranslationZ(View view) {
        view.setTranslationZ(0f);
    }

    /**
     * Set a frame's translation-Z to the minimal value 1.
     */
    public static void minimizeFrameTranslationZ(FrameLayout frame) {
        // A value of 1 rather than 0 still draws the frame above siblings that sit at Z 0.
        frame.setTranslationZ(1f);
    }

    /**
     * Reset the focus outline frame's translation-Z to zero.
     */
    public static void resetFocusFrameTranslationZ(FocusOutlineFrame frame) {
        frame.setTranslationZ(0f);
    }

    /**
     * Reset the marquee banner's elevation to zero.
     */
    public static void resetMarqueeElevation(MarqueeBannerView view) {
        // Only elevation is cleared here, so any translation-Z set by liftMarqueeBanner still
        // counts toward the view's Z.
        view.setElevation(0f);
    }

    /**
     * Reset a frame's elevation to zero.
     */
    public static void resetFrameElevation(FrameLayout frame) {
        frame.setElevation(0f);
    }

    /**
     * Remove the outline provider from a frame.
     */
    public static void clearFrameOutlineProvider(FrameLayout frame) {
        // With no provider the frame has no outline, so it casts no shadow and outline clipping
        // has nothing to clip to.
        frame.setOutlineProvider(null);
    }

}
