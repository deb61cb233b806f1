/*
 * Maps weekdays to a zero-based index and a 1-to-7 day number, with NONE holding -1 for both.
 */
package com.renratro.android.enums;

public enum ScheduledDayOfWeek {

	NONE(-1, -1), SUNDAY(0, 1), MONDAY(1, 2), TUESDAY(2, 3),
	WEDNESDAY(3, 4), THURSDAY(4, 5), FRIDAY(5, 6), SATURDAY(6, 7);
	
	private static final int NUMBER_OF_DAYS = 7;

	public final int index;
	/**
	 * Sunday is 1 and Saturday is 7, matching the values of java.util.Calendar's day constants.
	 */
	public final int calendarDayOfWeek;

	private ScheduledDayOfWeek(int index, int calendarDayOfWeek) {
		this.index = index;
		this.calendarDayOfWeek = calendarDayOfWeek;
	}
	
	/**
	 * getByIndex(-1) returns NONE; 7 or above throws.
	 */
	public static ScheduledDayOfWeek getByIndex(int index) {
		for (ScheduledDayOfWeek autoSyncDayofWeek : ScheduledDayOfWeek
				.values()) {
			if (autoSyncDayofWeek.index == index) {
				return autoSyncDayofWeek;
			}
		}
		throw new IllegalArgumentException("No constant with index " + index + " found");
	}
	
	/**
	 * Returns 7, the weekdays only, while values() has 8 constants including NONE.
	 */
	public static int size() {
		return NUMBER_OF_DAYS;
	}
}
