/*
 * Holds the auto-sync weekday choices. Each constant links a list position 0 to 6 to a
 * calendarDayOfWeek of 1 to 7 that starts with Sunday as 1, which is how java.util.Calendar
 * numbers weekdays. NONE uses -1 for both.
 */
package com.renratro.android.common;

public enum AutoSyncDayOfWeek {
    NONE(-1, -1),
    SUNDAY(0, 1),
    MONDAY(1, 2),
    TUESDAY(2, 3),
    WEDNESDAY(3, 4),
    THURSDAY(4, 5),
    FRIDAY(5, 6),
    SATURDAY(6, 7),

    ;

    public final int spinnerIndex;
    public final int calendarDayOfWeek;

    private AutoSyncDayOfWeek(int spinnerIndex, int calendarDayOfWeek) {
        this.spinnerIndex = spinnerIndex;
        this.calendarDayOfWeek = calendarDayOfWeek;
    }

    /**
     * Returns a capitalized day name that the String overload below reads back ignoring case. NONE
     * is written as "none". A null argument throws NullPointerException in the switch.
     */
    public static String getAutoSyncDayOfWeek(AutoSyncDayOfWeek autosyncDayofWeek) {
        switch (autosyncDayofWeek) {
            case SUNDAY:
                return "Sunday";
            case MONDAY:
                return "Monday";
            case TUESDAY:
                return "Tuesday";
            case WEDNESDAY:
                return "Wednesday";
            case THURSDAY:
                return "Thursday";
            case FRIDAY:
                return "Friday";
            case SATURDAY:
                return "Saturday";
            default:
                return "none";
        }
    }

    public static AutoSyncDayOfWeek getAutoSyncDayOfWeek(String dayOfWeek) {
        for (AutoSyncDayOfWeek dayOfWeekItem: AutoSyncDayOfWeek.values()) {
            if (dayOfWeekItem.name().equalsIgnoreCase(dayOfWeek)) {
                return dayOfWeekItem;
            }
        }

        return AutoSyncDayOfWeek.NONE;
    }

    /**
     * For example, 3 gives WEDNESDAY, and any index outside 0 to 6 gives NONE.
     */
    public static AutoSyncDayOfWeek getBySpinnerIndex(int spinnerIndex) {
        for (AutoSyncDayOfWeek autoSyncDayofWeek: AutoSyncDayOfWeek.values()) {
            if (autoSyncDayofWeek.spinnerIndex == spinnerIndex) {
                return autoSyncDayofWeek;
            }
        }

        return AutoSyncDayOfWeek.NONE;
    }
}
