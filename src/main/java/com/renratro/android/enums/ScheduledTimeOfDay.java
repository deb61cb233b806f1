/*
 * Divides the day into 24 one-hour slots, with NONE holding -1 for both values.
 */
package com.renratro.android.enums;

public enum ScheduledTimeOfDay {

	NONE(-1, -1), AM12to1(0, 0), AM1to2(1, 1), AM2to3(2, 2), AM3to4(3, 3), AM4to5(
			4, 4), AM5to6(5, 5), AM6to7(6, 6), AM7to8(7, 7), AM8to9(8, 8), AM9to10(
			9, 9), AM10to11(10, 10), AM11to12(11, 11), PM12to1(12, 12), PM1to2(
			13, 13), PM2to3(14, 14), PM3to4(15, 15), PM4to5(16, 16), PM5to6(17,
			17), PM6to7(18, 18), PM7to8(19, 19), PM8to9(20, 20), PM9to10(21, 21), PM10to11(
			22, 22), PM11to12(23, 23);

	public final int index;
	/**
	 * Equals index for every slot, so PM3to4 has index 15 and covers the hour starting at 15:00.
	 */
	public final int hourOfDayLowerBound;

	private ScheduledTimeOfDay(int index, int hourOfDayLowerBound) {
		this.index = index;
		this.hourOfDayLowerBound = hourOfDayLowerBound;
	}

	/**
	 * Any index outside -1 to 23 throws; -1 returns NONE.
	 */
	public static ScheduledTimeOfDay getByIndex(int index) {
		for (ScheduledTimeOfDay autoSyncTime : ScheduledTimeOfDay.values()) {
			if (autoSyncTime.index == index) {
				return autoSyncTime;
			}
		}
		throw new IllegalArgumentException("No constant with index " + index + " found");
	}
}
