/*
 * Gathers stateless static helpers that build string keys, configure Android views and log errors,
 * plus two instance predicates used as callbacks: a codec-name scorer for MediaCodecUtil and a
 * frame-id check for FrameDecoder. The only state is the codecType given to the constructor, and
 * it gates the frame check alone. The static helpers share nothing and may be called in any order.
 */
package app.platform;

import app.io.BuildInfo;
import app.io.CancelButtonListener;

import media.Player;
import media.Timeline;

import metadata.FrameDecoder;

import session.ActiveSessionInfo;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.B_2;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.umeng.commonsdk.debug.UMRTLog;
import com.sydavex.launcher.ui.settings.SettingsRow;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class AppReporter implements FrameDecoder.FramePredicate, MediaCodecUtil.f_2 {
    /**
     * Only the value 6 lets isCodecSupported accept anything; with any other value it rejects
     * every frame.
     */
    public final int codecType;

    public AppReporter(int i) {
        this.codecType = i;
    }

    public static void logSingleWindow(Player.ConfirmationSuccess confirmation, Timeline timeline, int i) {
        if (timeline.getWindowCount() == 1) {
            Object tag = timeline.getWindow(0, new Timeline.Window(), 0L).tag;
        }
    }

    public static void applyTrackSelection(ActiveSessionInfo activeSessionInfo, CancelButtonListener cancelButtonListener, int i) {
        activeSessionInfo.setListener(i, cancelButtonListener);
    }

    public static final void throwForType(int i) {
        int index = B_2.a(i);
        if (index == 0) {
            throw null;
        } else if (index == 1) {
            throw null;
        } else if (index == 2) {
            throw null;
        } else if (index == 3) {
            throw null;
        }
    }

    public static LinearLayout createLinearLayout(Context context, int i, int i2) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(i);
        linearLayout.setGravity(i2);
        return linearLayout;
    }

    public static SettingsRow createSettingsRow(Context context, String str) {
        SettingsRow settingsRow = new SettingsRow(context);
        settingsRow.setTitle(str);
        return settingsRow;
    }

    /**
     * Looks up str followed by the decimal i, so str "row" and i 3 read the key "row3".
     */
    public static Object getFromMapKey(Map map, int i, String str) {
        return map.get(new StringBuilder(str).append(i).toString());
    }

    public static String buildKey(int i, String str, String str2) {
        return new StringBuilder(str).append(i).append(str2).toString();
    }

    public static String appendViewState(RecyclerView recyclerView, StringBuilder sb) {
        sb.append(recyclerView.z());
        return sb.toString();
    }

    /**
     * The order is str, i, str2, i2: ("a", 1, 2, "-") gives "a1-2".
     */
    public static String buildKeyWithSuffix(String str, int i, int i2, String str2) {
        return new StringBuilder(str).append(i).append(str2).append(i2).toString();
    }

    /**
     * Appends to the caller's builder, so the builder keeps the added text after the call and the
     * return holds its full contents.
     */
    public static String appendIntAndChar(StringBuilder sb, int i, char c) {
        sb.append(i);
        sb.append(c);
        return sb.toString();
    }

    /**
     * Puts i under str, then i2 under str2; when both keys are equal the second put wins and only
     * i2 remains.
     */
    public static void putPair(int i, HashMap map, String str, int i2, String str2) {
        map.put(str, i);
        map.put(str2, i2);
    }

    public static void styleText(TextView textView, String str, int i, int i2, float f) {
        textView.setText(str);
        textView.setTextColor(i);
        // i2 is the unit passed to setTextSize and f is the size in that unit.
        textView.setTextSize(i2, f);
    }

    public static void logErrorMessage(Throwable th, StringBuilder sb, String str) {
        // A throwable with no message appends the text "null", as StringBuilder does for a null
        // String.
        sb.append(th.getMessage());
        UMRTLog.e(str, sb.toString());
    }

    public static boolean fileExists(String str) {
        return new File(str).exists();
    }

    @Override // com.google.android.exoplayer2.mediacodec.MediaCodecUtil.f_2
    public int b(Object obj) {
        String str = ((com.google.android.exoplayer2.mediacodec.a_2) obj).a;
        if (str.startsWith("OMX.google") || str.startsWith("c2.android")) {
            return 1;
        }
        return (BuildInfo.SDK_INT >= 26 || !str.equals("OMX.MTK.AUDIO.DECODER.RAW")) ? 0 : -1;
    }

    @Override // metadata.FrameDecoder.FramePredicate
    public boolean isCodecSupported(int i, int i2, int i3, int i4, int i5) {
        if (this.codecType != 6) {
            return false;
        }
        // Accepts the frame ids "COMM" and "MLLT".
        if (i2 != 67 || i3 != 79 || i4 != 77 || (i5 != 77 && i != 2)) {
            return i2 == 77 && i3 == 76 && i4 == 76 && (i5 == 84 || i == 2);
        }
        return true;
    }
}
