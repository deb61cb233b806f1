/*
 * Holds the auto-sync day-of-month choices 1 to 28 and converts between an enum constant, a list
 * position, a day number and a stored string. spinnerIndex runs 0 to 27, always one below
 * numericalDayOfMonth, and NONE uses -1 for both. There are no entries for 29 to 31, so any such
 * day maps to NONE. The two getAutoSyncDayOfMonth overloads form a round trip: FIFTEENTH is
 * written as "15" and read back as FIFTEENTH.
 */
package com.renratro.android.common;

public enum AutoSyncDayOfMonth {
    NONE(-1, -1),
    FIRST(0, 1),
    SECOND(1, 2),
    THIRD(2, 3),
    FOURTH(3, 4),
    FIFTH(4, 5),
    SIXTH(5, 6),
    SEVENTH(6, 7),
    EIGHT(7, 8),
    NINTH(8, 9),
    TENTH(9, 10),
    ELEVENTH(10, 11),
    TWELTH(11, 12),
    THRITEENTH(12, 13),
    FOURTEENTH(13, 14),
    FIFTEENTH(14, 15),
    SIXTEENTH(15, 16),
    SEVENTEENTH(16, 17),
    EIGTHEENTH(17, 18),
    NINETEENTH(18, 19),
    TWENTIETH(19, 20),
    TWENTYFIRST(20, 21),
    TWENTYSECOND(21, 22),
    TWENTYTHIRD(22, 23),
    TWENTYFOURTH(23, 24),
    TWENTYFIFTH(24, 25),
    TWENTYSIXTH(25, 26),
    TWENTYSEVENTH(26, 27),
    TWENTYEIGTH(27, 28),;

    /**
     * This is the position in a list where FIRST is 0. NONE's -1 never matches a real list
     * position.
     */
    public final int spinnerIndex;
    /**
     * This is the calendar day of the month, from 1 to 28.
     */
    public final int numericalDayOfMonth;

    private AutoSyncDayOfMonth(int spinnerIndex, int numericalDayOfMonth) {
        this.spinnerIndex = spinnerIndex;
        this.numericalDayOfMonth = numericalDayOfMonth;
    }

    /**
     * Returns the day as digits, e.g. FIFTEENTH gives "15", and anything else gives "none". A null
     * argument throws NullPointerException from the switch. The String overload below reads this
     * form back.
     */
    public static String getAutoSyncDayOfMonth(AutoSyncDayOfMonth autosyncDayofMonth) {
        switch (autosyncDayofMonth) {
            case FIRST:
                return "1";
            case SECOND:
                return "2";
            case THIRD:
                return "3";
            case FOURTH:
                return "4";
            case FIFTH:
                return "5";
            case SIXTH:
                return "6";
            case SEVENTH:
                return "7";
            case EIGHT:
                return "8";
            case NINTH:
                return "9";
            case TENTH:
                return "10";
            case ELEVENTH:
                return "11";
            case TWELTH:
                return "12";
            case THRITEENTH:
                return "13";
            case FOURTEENTH:
                return "14";
            case FIFTEENTH:
                return "15";
            case SIXTEENTH:
                return "16";
            case SEVENTEENTH:
                return "17";
            case EIGTHEENTH:
                return "18";
            case NINETEENTH:
                return "19";
            case TWENTIETH:
                return "20";
            case TWENTYFIRST:
                return "21";
            case TWENTYSECOND:
                return "22";
            case TWENTYTHIRD:
                return "23";
            case TWENTYFOURTH:
                return "24";
            case TWENTYFIFTH:
                return "25";
            case TWENTYSIXTH:
                return "26";
            case TWENTYSEVENTH:
                return "27";
            case TWENTYEIGTH:
                return "28";
            default:
                return "none";
        }
    }

    /**
     * Matches constant names ignoring case, e.g. "fifteenth", or the day as digits, e.g. "15". A
     * null or unknown string returns NONE.
     */
    public static AutoSyncDayOfMonth getAutoSyncDayOfMonth(String dayOfMonth) {
        // values() returns constants in declaration order, NONE first. An input matches on either
        // the constant's name or its day number in digits. "none" matches NONE by name, and "-1"
        // matches it by number. "05" matches nothing because of the leading zero, and null matches
        // nothing because equalsIgnoreCase(null) is false, so both fall through to NONE.
        for (AutoSyncDayOfMonth dayOfMonthItem: AutoSyncDayOfMonth.values()) {
            if (dayOfMonthItem.name().equalsIgnoreCase(dayOfMonth)
                    || String.valueOf(dayOfMonthItem.numericalDayOfMonth).equals(dayOfMonth)) {
                return dayOfMonthItem;
            }
        }

        return AutoSyncDayOfMonth.NONE;
    }
    
    /**
     * An exact number lookup: 15 gives FIFTEENTH, while 0, 29, 30 or 31 give NONE. -1 also gives
     * NONE, because it is NONE's own number.
     */
    public static AutoSyncDayOfMonth getByNumericalDayOfMonth(int numericalDayOfMonth) {
        for (AutoSyncDayOfMonth autoSyncDayOfMonth: AutoSyncDayOfMonth.values()) {
            if (autoSyncDayOfMonth.numericalDayOfMonth == numericalDayOfMonth) {
                return autoSyncDayOfMonth;
            }
        }

        return AutoSyncDayOfMonth.NONE;
    }
}
