/*
 * Sets ImageDecoder allocators, display-cutout layout modes and the spot shadow color of
 * FocusOutlineFrame.
 */
package app.platform;

import android.graphics.ImageDecoder;
import android.view.WindowManager;

import com.sydavex.launcher.ui.focus.FocusOutlineFrame;

public final class DisplayApiHelper {
    public static void setHardwareAllocator(ImageDecoder imageDecoder) {
        // Allocator 3 is ImageDecoder.ALLOCATOR_HARDWARE, so decoded bitmaps are hardware bitmaps
        // whose pixels software cannot read or modify.
        imageDecoder.setAllocator(3);
    }

    public static void setShortEdgesCutoutMode(WindowManager.LayoutParams layoutParams) {
        // Value 1 is LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, while setCutoutMode takes any mode
        // from the caller.
        layoutParams.layoutInDisplayCutoutMode = 1;
    }

    public static void setCutoutMode(WindowManager.LayoutParams layoutParams, int i) {
        layoutParams.layoutInDisplayCutoutMode = i;
    }

    public static void clearOutlineSpotShadow(FocusOutlineFrame focusOutlineFrame) {
        focusOutlineFrame.setOutlineSpotShadowColor(0);
    }

    public static void setDefaultAllocator(ImageDecoder imageDecoder) {
        imageDecoder.setAllocator(ImageDecoder.ALLOCATOR_DEFAULT);
    }
}
