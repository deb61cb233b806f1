/*
 * Lists the auto-sync repeat choices and converts each one to and from a lowercase string. Reading
 * a string back ignores case.
 */
package com.renratro.android.common;

public enum AutoSyncFrequency {
    NEVER,
    DAILY,
    WEEKLY,
    MONTHLY,
    FORTNIGHTLY,

    ;

    /**
     * NEVER has no case of its own and falls to the default. A null argument throws
     * NullPointerException.
     */
    public static String getAutoSyncFrequency(AutoSyncFrequency autosyncFrequency) {
        switch (autosyncFrequency) {
            case DAILY:
                return "daily";
            case WEEKLY:
                return "weekly";
            case MONTHLY:
                return "monthly";
            case FORTNIGHTLY:
                return "fortnightly";
            default:
                return "never";
        }
    }

    /**
     * A null or unrecognized string gives NEVER.
     */
    public static AutoSyncFrequency getAutoSyncFrequency(String frequency) {
        for (AutoSyncFrequency frequencyItem: AutoSyncFrequency.values()) {
            if (frequencyItem.name().equalsIgnoreCase(frequency)) {
                return frequencyItem;
            }
        }

        return AutoSyncFrequency.NEVER;
    }
}
