/*
 * Lists one-hour auto-sync slots. For each slot, spinnerIndex equals hourOfDayLowerBound in
 * 24-hour form, for example PM3to4 is 15. NONE uses -1 for both.
 */
package com.renratro.android.common;

public enum AutoSyncTimeOfDay {
    NONE(-1, -1),
    AM12to1(0, 0),
    AM1to2(1, 1),
    AM2to3(2, 2),
    AM3to4(3, 3),
    AM4to5(4, 4),
    AM5to6(5, 5),
    AM6to7(6, 6),
    AM7to8(7, 7),
    AM8to9(8, 8),
    AM9to10(9, 9),
    AM10to11(10, 10),
    AM11to12(11, 11),
    PM12to1(12, 12),
    PM1to2(13, 13),
    PM2to3(14, 14),
    PM3to4(15, 15),
    PM4to5(16, 16),
    PM5to6(17, 17),
    PM6to7(18, 18),
    PM7to8(19, 19),
    PM8to9(20, 20),
    PM9to10(21, 21),
    PM10to11(22, 22),
    PM11to12(23, 23),

    ;

    public final int spinnerIndex;
    public final int hourOfDayLowerBound;

    private AutoSyncTimeOfDay(int spinnerIndex, int hourOfDayLowerBound) {
        this.spinnerIndex = spinnerIndex;
        this.hourOfDayLowerBound = hourOfDayLowerBound;
    }

    /**
     * Returns the constant's own name, such as "PM3to4", which the String overload matches back
     * ignoring case. A null argument fails the NONE check and then throws NullPointerException at
     * name().
     */
    public static String getAutoSyncTimeOfDay(AutoSyncTimeOfDay autoSyncTimeOfDay) {
        if (autoSyncTimeOfDay == AutoSyncTimeOfDay.NONE) {
            return "none";
        }

        return autoSyncTimeOfDay.name();
    }

    public static AutoSyncTimeOfDay getAutoSyncTimeOfDay(String timeOfDay) {
        for (AutoSyncTimeOfDay timeOfDayItem: AutoSyncTimeOfDay.values()) {
            if (timeOfDayItem.name().equalsIgnoreCase(timeOfDay)) {
                return timeOfDayItem;
            }
        }

        return NONE;
    }

    /**
     * For example, 15 gives PM3to4, and any index outside 0 to 23 gives NONE.
     */
    public static AutoSyncTimeOfDay getBySpinnerIndex(int spinnerIndex) {
        for (AutoSyncTimeOfDay autoSyncTime: AutoSyncTimeOfDay.values()) {
            if (autoSyncTime.spinnerIndex == spinnerIndex) {
                return autoSyncTime;
            }
        }

        return AutoSyncTimeOfDay.NONE;
    }
}
