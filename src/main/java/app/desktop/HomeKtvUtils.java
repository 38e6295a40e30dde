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
            for (String str : entry) {
                if (HOME_KTV_PATTERN.matches(str)) {
                    linkedHashSet.add(str);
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
            public final int compare(Object obj, Object obj2) {
                // Each key's Integer is toIntOrNull of the key with the "home_ktv_" prefix removed; a
                // null result ranks the key as 0, and compareNullable orders the pair.
                Integer numB = StringsKt.toIntOrNull(StringsKt.removePrefix((String) obj, "home_ktv_"));
                int iIntValue = numB != null ? numB.intValue() : 0;
                Integer numB2 = StringsKt.toIntOrNull(StringsKt.removePrefix((String) obj2, "home_ktv_"));
                return ComparisonsKt.compareValues(Integer.valueOf(iIntValue), Integer.valueOf(numB2 != null ? numB2.intValue() : 0));
            }
        }), 20);
    }

    /**
     * Keys come only from map's keySet; with none matching an empty list is returned, otherwise
     * one KtvModule per key in sorted order.
     */
    public static final List toShortcuts(LinkedHashMap<String, DesktopSlotItem> map) {
        List listSortedHomeKtvKeys = sortedHomeKtvKeys(map.keySet());
        if (listSortedHomeKtvKeys.isEmpty()) {
            return EmptyList.INSTANCE;
        }
        ArrayList arrayList = new ArrayList(listSortedHomeKtvKeys.size());
        Iterator it = listSortedHomeKtvKeys.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            // A key can map to null, in which case every resolved field becomes "".
            DesktopSlotItem desktopSlotItem = map.get(str);
            // The label is the slot title, replaced by targetApp when the title is blank.
            String strN = (desktopSlotItem == null || desktopSlotItem.getTitle() == null) ? null : StringsKt.trim((CharSequence) desktopSlotItem.getTitle()).toString();
            if (strN == null) {
                strN = "";
            }
            if (StringsKt.isBlank(strN)) {
                strN = (desktopSlotItem == null || desktopSlotItem.getTargetApp() == null) ? null : StringsKt.trim((CharSequence) desktopSlotItem.getTargetApp()).toString();
                if (strN == null) {
                    strN = "";
                }
            }
            String strN2 = (desktopSlotItem == null || desktopSlotItem.getPackageName() == null) ? null : StringsKt.trim((CharSequence) desktopSlotItem.getPackageName()).toString();
            if (strN2 == null) {
                strN2 = "";
            }
            // A non-blank local copy wins over the remote image
            String strN3 = (desktopSlotItem == null || desktopSlotItem.getLocalImagePath() == null) ? null : StringsKt.trim((CharSequence) desktopSlotItem.getLocalImagePath()).toString();
            // A blank local path is dropped so the remote image is used instead.
            if (strN3 != null && StringsKt.isBlank(strN3)) {
                strN3 = null;
            }
            if (strN3 == null) {
                strN3 = (desktopSlotItem == null || desktopSlotItem.getImage() == null) ? null : StringsKt.trim((CharSequence) desktopSlotItem.getImage()).toString();
                if (strN3 == null) {
                    strN3 = "";
                }
            }
            // Background follows the same rule: localBgPath unless it is blank, else
            // backgroundImage, else "".
            String strN4 = (desktopSlotItem == null || desktopSlotItem.getLocalBgPath() == null) ? null : StringsKt.trim((CharSequence) desktopSlotItem.getLocalBgPath()).toString();
            if (strN4 != null && StringsKt.isBlank(strN4)) {
                strN4 = null;
            }
            if (strN4 == null) {
                String strN5 = (desktopSlotItem == null || desktopSlotItem.getBackgroundImage() == null) ? null : StringsKt.trim((CharSequence) desktopSlotItem.getBackgroundImage()).toString();
                if (strN5 == null) {
                    strN5 = "";
                }
                strN4 = strN5;
            }
            // KtvModule receives key, label, package, image and background in that order.
            arrayList.add(new KtvModule(str, strN, strN2, strN3, strN4));
        }
        return arrayList;
    }
}
