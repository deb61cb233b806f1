/*
 * Pairs each schedulable day of the month, 1 to 28, with its spinner position. NONE uses -1 for
 * both values, and the lookup returns NONE for any day not listed.
 */
package com.renratro.android.enums;

public enum ScheduledDayOfMonth {

	/**
	 * For every constant except NONE, spinnerIndex is numericalDayOfMonth minus one, e.g. TENTH is
	 * (9, 10); no constant covers days 29 to 31.
	 */
	NONE(-1, -1), FIRST(0, 1), SECOND(1, 2), THIRD(2, 3), FOURTH(3, 4), FIFTH(
			4, 5), SIXTH(5, 6), SEVENTH(6, 7), EIGHT(7, 8), NINTH(8, 9), TENTH(9,
			10), ELEVENTH(10, 11), TWELTH(11, 12), THRITEENTH(12, 13), FOURTEENTH(
			13, 14), FIFTEENTH(14, 15), SIXTEENTH(15, 16), SEVENTEENTH(16, 17), EIGTHEENTH(
			17, 18), NINETEENTH(18, 19), TWENTIETH(19, 20), TWENTYFIRST(20, 21), TWENTYSECOND(
			21, 22), TWENTYTHIRD(22, 23), TWENTYFOURTH(23, 24), TWENTYFIFTH(24,
			25), TWENTYSIXTH(25, 26), TWENTYSEVENTH(26, 27), TWENTYEIGTH(27, 28);

	public final int spinnerIndex;
	public final int numericalDayOfMonth;

	private ScheduledDayOfMonth(int spinnerIndex, int numericalDayOfMonth) {
		this.spinnerIndex = spinnerIndex;
		this.numericalDayOfMonth = numericalDayOfMonth;
	}

	/**
	 * A linear scan over values(); 29, 31 or 0 all return NONE instead of throwing, while -1 also
	 * returns NONE.
	 */
	public static ScheduledDayOfMonth getByNumericalDayOfMonth(
			int numericalDayOfMonth) {
		for (ScheduledDayOfMonth autoSyncDayOfMonth : ScheduledDayOfMonth
				.values()) {
			if (autoSyncDayOfMonth.numericalDayOfMonth == numericalDayOfMonth) {
				return autoSyncDayOfMonth;
			}
		}
		return NONE;
	}
}
