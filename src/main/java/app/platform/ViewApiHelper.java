/*
 * Wraps single platform calls so callers pass only the varying arguments, while the fixed ones
 * stay here: letter spacing, elevations, write mode, render mode and seek offset.
 */
package app.platform;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.system.ErrnoException;
import android.system.Os;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import app.home.recommend.FocusHighlightView;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

public final class ViewApiHelper {
    public static void setTightLetterSpacing(TextView textView) {
        textView.setLetterSpacing(0.08f);
    }

    public static int writeBuffer(AudioTrack audioTrack, ByteBuffer byteBuffer, int i) {
        // Mode 1 is AudioTrack.WRITE_NON_BLOCKING, so the call may write fewer than i bytes and
        // returns the count written or a negative error code.
        return audioTrack.write(byteBuffer, i, 1);
    }

    public static AccessibilityNodeInfo.CollectionInfo obtainCollectionInfo(int i, int i2) {
        // Builds a flat, non-hierarchical collection with selection mode 0, meaning no selection.
        return AccessibilityNodeInfo.CollectionInfo.obtain(i, i2, false, 0);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo obtainCollectionItemInfo(int i, int i2, int i3, int i4) {
        return AccessibilityNodeInfo.CollectionItemInfo.obtain(i, i2, i3, i4, false, false);
    }

    public static void setSmallTranslationZ(FocusHighlightView focusHighlightView) {
        focusHighlightView.setTranslationZ(12.0f);
    }

    public static void renderPage(PdfRenderer.Page page, Bitmap bitmap) {
        // A null clip and transform render the whole page scaled to the bitmap; mode 1 is
        // RENDER_MODE_FOR_DISPLAY.
        page.render(bitmap, null, null, 1);
    }

    public static void enableTunneledPlayback(MediaFormat mediaFormat) {
        mediaFormat.setFeatureEnabled("tunneled-playback", true);
    }

    public static void clearNavigationBarColor(Window window) {
        window.setNavigationBarColor(0);
    }

    public static void setLargeElevation(TextView textView) {
        textView.setElevation(24.0f);
    }

    public static void seekFileDescriptor(FileDescriptor fileDescriptor, int i) throws ErrnoException {
        // Seeks to offset 0 relative to whence i; the resulting position is discarded, and a
        // failure surfaces as ErrnoException.
        Os.lseek(fileDescriptor, 0L, i);
    }
}
