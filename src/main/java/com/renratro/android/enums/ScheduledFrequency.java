/*
 * Lists how often a scheduled task repeats, each with an index that getByIndex maps back; -1
 * returns NONE and 6 or above throws.
 */
package com.renratro.android.enums;

public enum ScheduledFrequency {

	NONE(-1), NEVER(0), DAILY(1), WEEKLY(2), MONTHLY(3), CONTINUOUS(4), FORTNIGHTLY(5);

	public final int index;

	private ScheduledFrequency(int index) {
		this.index = index;
	}

	public static ScheduledFrequency getByIndex(int index) {
		for (ScheduledFrequency autoSyncFrequency : ScheduledFrequency
				.values()) {
			if (autoSyncFrequency.index == index) {
				return autoSyncFrequency;
			}
		}
		throw new IllegalArgumentException("No constant with index " + index + " found");
	}
}
