/*
 * Sets an ImageDecoder memory policy and clears the ambient shadow color of FocusOutlineFrame.
 */
package app.platform;

import android.graphics.ImageDecoder;

import com.sydavex.launcher.ui.focus.FocusOutlineFrame;

public final class ImageApiHelper {
    public static void setLowRamMemoryPolicy(ImageDecoder imageDecoder) {
        // Policy 0 is MEMORY_POLICY_LOW_RAM, which lets the decoder trade quality for lower memory
        // use.
        imageDecoder.setMemorySizePolicy(0);
    }

    public static void clearOutlineAmbientShadow(FocusOutlineFrame focusOutlineFrame) {
        focusOutlineFrame.setOutlineAmbientShadowColor(0);
    }

    public static void checkImageSource(Object obj) {
        ImageDecoder.Source source = (ImageDecoder.Source) obj;
    }
}
