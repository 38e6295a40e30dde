/*
 * Gathers stateless static helpers that build string keys, configure Android views and log errors.
 * The static helpers share nothing and may be called in any order.
 */
package app.platform;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydavex.launcher.ui.settings.SettingsRow;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class MediaCodecFilter {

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
        Log.e(str, sb.toString());
    }

    public static boolean fileExists(String str) {
        return new File(str).exists();
    }
}
