/*
 * Wraps single platform calls for starting foreground services, configuration and bitmap color
 * fields, releasing audio focus, and turning off default focus highlights.
 */
package app.platform;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.widget.FrameLayout;

import com.sydavex.launcher.ui.focus.FocusOutlineFrame;

public final class MiscApiHelper {
    public static void startForegroundCompat(Context context, Intent intent) {
        // startForegroundService needs API 26, and the started service must call startForeground
        // soon afterwards or the system treats it as an error.
        context.startForegroundService(intent);
    }

    public static void setColorMode(Configuration configuration, int i) {
        configuration.colorMode = i;
    }

    public static void clearOutColorSpace(BitmapFactory.Options options) {
        options.outColorSpace = null;
    }

    public static void abandonAudioFocus(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        // The request must be the same AudioFocusRequest object that was used to gain focus.
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
    }

    public static void disableFocusHighlight(FrameLayout frameLayout) {
        // With the default highlight off, the focused look must come from the view's own drawing.
        frameLayout.setDefaultFocusHighlightEnabled(false);
    }

    public static void disableFocusHighlightFrame(FocusOutlineFrame focusOutlineFrame) {
        focusOutlineFrame.setDefaultFocusHighlightEnabled(false);
    }
}
