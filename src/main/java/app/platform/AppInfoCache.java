/*
 * Holds one-line platform setters with fixed constants: rounded outlines, translation Z, bar
 * colors, track volume, and a transport check on NetworkCapabilities.
 */
package app.platform;

import android.graphics.Outline;
import android.media.AudioTrack;
import android.net.NetworkCapabilities;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.TextView;

public final class AppInfoCache {
    public static void setRoundRectOutline(Outline outline, int i, int i2) {
        // The rectangle spans from the origin to width i and height i2, with corner radius 16.
        outline.setRoundRect(0, 0, i, i2, 16.0f);
    }

    public static void setTrackVolume(AudioTrack audioTrack, float f) {
        audioTrack.setVolume(f);
    }

    public static void setAnimatorTranslationZ(ViewPropertyAnimator viewPropertyAnimator, float f) {
        viewPropertyAnimator.translationZ(f);
    }

    public static void clearStatusBarColor(Window window) {
        window.setStatusBarColor(0);
    }

    public static void setTextTranslationZ(TextView textView) {
        textView.setTranslationZ(24.0f);
    }

    public static boolean hasWifiAwareTransport(NetworkCapabilities networkCapabilities) {
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE);
    }
}
