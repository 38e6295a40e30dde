/*
 * Turns home_ktv_ slot entries of a desktop layout map into an ordered list of KtvModule
 * shortcuts. sortedHomeKtvKeys selects and orders the matching keys, and toShortcuts looks up each
 * key's DesktopSlotItem and resolves its label, package, image and background with fallbacks.
 */
package app.desktop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.comparisons.ComparisonsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class HomeKtvUtils {

    /**
     * Accepts only home_ktv_ followed by one or more digits, such as home_ktv_12; home_ktv_ alone
     * or home_ktv_1a do not match.
     */
    public static final Regex HOME_KTV_PATTERN = new Regex("^home_ktv_\\d+$");

    // Uses the first iterable that holds any matching key; result is sorted by the numeric suffix and capped at 20
    public static final List sortedHomeKtvKeys(Iterable<String>... entries) {
        // Insertion-ordered set drops duplicate keys before sorting.
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        for (Iterable<String> entry : entries) {
            for (String key : entry) {
                if (HOME_KTV_PATTERN.matches(key)) {
                    linkedHashSet.add(key);
                }
            }
            // Later iterables are consulted only while nothing has matched, so they act as
            // fallbacks.
            if (!linkedHashSet.isEmpty()) {
                break;
            }
        }
        if (linkedHashSet.isEmpty()) {
            return EmptyList.INSTANCE;
        }
        return CollectionsKt.take(CollectionsKt.sortedWith(linkedHashSet, new Comparator() {
            @Override // java.util.Comparator
            public final int compare(Object first, Object second) {
                // Each key's Integer is toIntOrNull of the key with the "home_ktv_" prefix removed; a
                // null result ranks the key as 0, and compareNullable orders the pair.
                Integer firstNumber = StringsKt.toIntOrNull(StringsKt.removePrefix((String) first, "home_ktv_"));
                int firstValue = firstNumber != null ? firstNumber.intValue() : 0;
                Integer secondNumber = StringsKt.toIntOrNull(StringsKt.removePrefix((String) second, "home_ktv_"));
                return ComparisonsKt.compareValues(Integer.valueOf(firstValue), Integer.valueOf(secondNumber != null ? secondNumber.intValue() : 0));
            }
        }), 20);
    }

    /**
     * Keys come only from slots' keySet; with none matching an empty list is returned, otherwise
     * one KtvModule per key in sorted order.
     */
    public static final List toShortcuts(LinkedHashMap<String, DesktopSlotItem> slots) {
        List listSortedHomeKtvKeys = sortedHomeKtvKeys(slots.keySet());
        if (listSortedHomeKtvKeys.isEmpty()) {
            return EmptyList.INSTANCE;
        }
        ArrayList arrayList = new ArrayList(listSortedHomeKtvKeys.size());
        Iterator it = listSortedHomeKtvKeys.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            // A key can map to null, in which case every resolved field becomes "".
            DesktopSlotItem desktopSlotItem = slots.get(key);
            // The label is the slot title, replaced by targetApp when the title is blank.
            String title = (desktopSlotItem == null || desktopSlotItem.getTitle() == null) ? null : StringsKt.trim((CharSequence) desktopSlotItem.getTitle()).toString();
            if (title == null) {
                title = "";
            }
            if (StringsKt.isBlank(title)) {
                title = (desktopSlotItem == null || desktopSlotItem.getTargetApp() == null) ? null : StringsKt.trim((CharSequence) desktopSlotItem.getTargetApp()).toString();
                if (title == null) {
                    title = "";
                }
            }
            String packageName = (desktopSlotItem == null || desktopSlotItem.getPackageName() == null) ? null : StringsKt.trim((CharSequence) desktopSlotItem.getPackageName()).toString();
            if (packageName == null) {
                packageName = "";
            }
            // A non-blank local copy wins over the remote image
            String cardPath = (desktopSlotItem == null || desktopSlotItem.getLocalImagePath() == null) ? null : StringsKt.trim((CharSequence) desktopSlotItem.getLocalImagePath()).toString();
            // A blank local path is dropped so the remote image is used instead.
            if (cardPath != null && StringsKt.isBlank(cardPath)) {
                cardPath = null;
            }
            if (cardPath == null) {
                cardPath = (desktopSlotItem == null || desktopSlotItem.getImage() == null) ? null : StringsKt.trim((CharSequence) desktopSlotItem.getImage()).toString();
                if (cardPath == null) {
                    cardPath = "";
                }
            }
            // Background follows the same rule: localBgPath unless it is blank, else
            // backgroundImage, else "".
            String backgroundPath = (desktopSlotItem == null || desktopSlotItem.getLocalBgPath() == null) ? null : StringsKt.trim((CharSequence) desktopSlotItem.getLocalBgPath()).toString();
            if (backgroundPath != null && StringsKt.isBlank(backgroundPath)) {
                backgroundPath = null;
            }
            if (backgroundPath == null) {
                String backgroundImage = (desktopSlotItem == null || desktopSlotItem.getBackgroundImage() == null) ? null : StringsKt.trim((CharSequence) desktopSlotItem.getBackgroundImage()).toString();
                if (backgroundImage == null) {
                    backgroundImage = "";
                }
                backgroundPath = backgroundImage;
            }
            // KtvModule receives key, label, package, image and background in that order.
            arrayList.add(new KtvModule(key, title, packageName, cardPath, backgroundPath));
        }
        return arrayList;
    }
}
