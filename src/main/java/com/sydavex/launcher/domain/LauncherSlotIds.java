/*
 * Fixed numeric slot ids for launcher areas. Each block is given as a start and a count, and is
 * also held as a range. The blocks stay apart: each start plus its count is below the next start,
 * for example 220 + 50 = 270 < 300. Weather app slots convert to and from a zero-based index.
 */
package com.sydavex.launcher.domain;

import app.range.IntRange;
import app.range.MathUtils;

public final class LauncherSlotIds {

    public static final LauncherSlotIds INSTANCE = new LauncherSlotIds();
    public static final int LINGDONG_MATRIX_SLOT_COUNT = 20;
    public static final int LINGDONG_MATRIX_SLOT_START = 300;
    public static final int MINIMAL_DOCK_SLOT_COUNT = 50;
    public static final int MINIMAL_DOCK_SLOT_START = 220;
    public static final int MINIMAL_MID_SLOT_COUNT = 7;
    public static final int MINIMAL_MID_SLOT_START = 210;
    public static final int MINIMAL_TOP_SLOT_COUNT = 4;
    public static final int MINIMAL_TOP_SLOT_START = 200;
    public static final int WEATHER_APP_SLOT_COUNT = 4;
    public static final int WEATHER_APP_SLOT_START = 100;

    /**
     * Each range repeats its START constant and START plus COUNT as literals, so changing a
     * constant means changing the matching call too.
     */
    private static final IntRange weatherAppSlots = MathUtils.until(100, 104);

    private static final IntRange MINIMAL_TOP_SLOTS = MathUtils.until(200, 204);

    private static final IntRange MINIMAL_MID_SLOTS = MathUtils.until(210, 217);

    private static final IntRange MINIMAL_DOCK_SLOTS = MathUtils.until(220, 270);

    private static final IntRange LINGDONG_MATRIX_SLOTS = MathUtils.until(300, 320);

    private LauncherSlotIds() {
    }

    public final IntRange getLINGDONG_MATRIX_SLOTS() {
        return LINGDONG_MATRIX_SLOTS;
    }

    public final IntRange getMINIMAL_DOCK_SLOTS() {
        return MINIMAL_DOCK_SLOTS;
    }

    public final IntRange getMINIMAL_MID_SLOTS() {
        return MINIMAL_MID_SLOTS;
    }

    public final IntRange getMINIMAL_TOP_SLOTS() {
        return MINIMAL_TOP_SLOTS;
    }

    public final IntRange getWeatherAppSlots() {
        return weatherAppSlots;
    }

    /**
     * Subtracts the weather base 100 and returns the index only when it falls in 0..3, otherwise
     * null. For example, 102 gives 2, while 99 (−1) and 104 (4) give null.
     */
    public final Integer weatherAppIndex(int slotId) {
        Integer index = Integer.valueOf(slotId - 100);
        int value = index.intValue();
        if (value < 0 || value >= 4) {
            return null;
        }
        return index;
    }

    /**
     * Inverse of weatherAppIndex for indexes 0..3. The index is not checked, so 5 yields 105,
     * which weatherAppIndex maps back to null.
     */
    public final int weatherAppSlot(int index) {
        return index + 100;
    }
}
