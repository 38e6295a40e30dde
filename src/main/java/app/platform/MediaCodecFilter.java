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

    public static LinearLayout createLinearLayout(Context context, int orientation, int gravity) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(orientation);
        linearLayout.setGravity(gravity);
        return linearLayout;
    }

    public static SettingsRow createSettingsRow(Context context, String title) {
        SettingsRow settingsRow = new SettingsRow(context);
        settingsRow.setTitle(title);
        return settingsRow;
    }

    /**
     * Looks up prefix followed by the decimal index, so prefix "row" and index 3 read the key "row3".
     */
    public static Object getFromMapKey(Map map, int index, String prefix) {
        return map.get(new StringBuilder(prefix).append(index).toString());
    }

    public static String buildKey(int index, String prefix, String suffix) {
        return new StringBuilder(prefix).append(index).append(suffix).toString();
    }

    /**
     * The order is prefix, first, separator, second: ("a", 1, 2, "-") gives "a1-2".
     */
    public static String buildKeyWithSuffix(String prefix, int first, int second, String separator) {
        return new StringBuilder(prefix).append(first).append(separator).append(second).toString();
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
     * Puts firstValue under firstKey, then secondValue under secondKey; when both keys are equal
     * the second put wins and only secondValue remains.
     */
    public static void putPair(int firstValue, HashMap map, String firstKey, int secondValue, String secondKey) {
        map.put(firstKey, firstValue);
        map.put(secondKey, secondValue);
    }

    public static void styleText(TextView textView, String text, int color, int unit, float size) {
        textView.setText(text);
        textView.setTextColor(color);
        // unit is the unit passed to setTextSize and size is the size in that unit.
        textView.setTextSize(unit, size);
    }

    public static void logErrorMessage(Throwable th, StringBuilder sb, String tag) {
        // A throwable with no message appends the text "null", as StringBuilder does for a null
        // String.
        sb.append(th.getMessage());
        Log.e(tag, sb.toString());
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }
}
