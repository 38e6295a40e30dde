/*
 * Finds the writing-system script of a Locale after filling in its likely subtags, and picks the
 * mechanism by API level. API 24 and above use android.icu ULocale. API 21 to 23 call a hidden ICU
 * addLikelySubtags(Locale), found by reflection in the static initializer, and then read
 * Locale.getScript. Older releases pass locale strings through the hidden addLikelySubtags and
 * getScript methods. Loading the class runs the lookups, so they are always done before
 * getLocaleScript executes.
 */
package app.platform;

import android.icu.util.ULocale;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public final class LocaleScripts {
    /**
     * Set only below API 24; on API 21 to 23 a failed lookup aborts class initialization rather
     * than leaving this null, which is why getLocaleScript invokes it there without a null check.
     */
    public static Method addLikelySubtagsMethod;
    public static Method getScriptMethod;

    static {
        // Below API 21 both lookups share one try, so failing either one leaves both fields null
        // and getLocaleScript then returns null.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                Class<?> cls = Class.forName("libcore.icu.ICU");
                getScriptMethod = cls.getMethod("getScript", String.class);
                addLikelySubtagsMethod = cls.getMethod("addLikelySubtags", String.class);
            } catch (Exception e) {
                getScriptMethod = null;
                addLikelySubtagsMethod = null;
            }
        } else if (Build.VERSION.SDK_INT < 24) {
            try {
                addLikelySubtagsMethod = Class.forName("libcore.icu.ICU").getMethod("addLikelySubtags", Locale.class);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static String getLocaleScript(Locale locale) {
        if (Build.VERSION.SDK_INT >= 24) {
            return ULocaleHelper.getScriptName(ULocaleHelper.addLikelySubtags(ULocaleHelper.forLocale(locale)));
        }
        Method method = addLikelySubtagsMethod;
        String script = null;
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                return ScriptFromLocale.getScript2((Locale) method.invoke(null, locale));
            } catch (InvocationTargetException | IllegalAccessException e) {
                // A failed expansion falls back to the locale as given, so the result is only the
                // script the locale already carries.
                return ScriptFromLocale.getScript2(locale);
            }
        }
        // Before API 21 the hidden ICU methods work on locale strings.
        String localeName = locale.toString();
        if (method != null) {
            try {
                // A failed invoke keeps the unexpanded name; a null result skips the script lookup
                // below and leaves null.
                localeName = (String) method.invoke(null, localeName);
            } catch (IllegalAccessException | InvocationTargetException e) {
            }
        }
        if (localeName != null) {
            try {
                Method scriptMethod = getScriptMethod;
                if (scriptMethod != null) {
                    script = (String) scriptMethod.invoke(null, localeName);
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
            }
        }
        return script;
    }

    public static final class ScriptFromLocale {
        public static String getScript2(Locale locale) {
            return locale.getScript();
        }
    }

    public static final class ULocaleHelper {
        public static ULocale addLikelySubtags(Object obj) {
            return ULocale.addLikelySubtags((ULocale) obj);
        }

        public static ULocale forLocale(Locale locale) {
            return ULocale.forLocale(locale);
        }

        public static String getScriptName(Object obj) {
            return ((ULocale) obj).getScript();
        }
    }
}
