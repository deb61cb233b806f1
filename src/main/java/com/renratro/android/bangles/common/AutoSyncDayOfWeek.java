package com.renratro.android.bangles.common;

import java.util.Calendar;

/**
 * Representation of the day of week where the auto backup session should
 * commence for weekly auto sync frequency. 
 * <ul> 
 * <li>{@link #NONE}: indicates no action required</li>
 * <li>{@link #SUNDAY}: represents sunday</li>
 * <li>{@link #MONDAY}: represents monday</li>
 * <li>{@link #TUESDAY}: represents tuesday</li>
 * <li>{@link #WEDNESDAY}: represents wednesday</li>
 * <li>{@link #THURSDAY}: represents thursday</li>
 * <li>{@link #FRIDAY}: represents friday</li>
 * <li>{@link #SATURDAY}: represents saturday</li>
 * </ul> 
 *
 */
public enum AutoSyncDayOfWeek
{
	/**
	 * spinnerIndex runs 0 to 6 from Sunday, while calendarDayOfWeek holds the Calendar constant,
	 * where Sunday is 1. The two must not be swapped.
	 */
	NONE(-1,-1),
	SUNDAY(0,Calendar.SUNDAY),
	MONDAY(1,Calendar.MONDAY),
	TUESDAY(2,Calendar.TUESDAY),
	WEDNESDAY(3,Calendar.WEDNESDAY),
	THURSDAY(4,Calendar.THURSDAY),
	FRIDAY(5,Calendar.FRIDAY),
	SATURDAY(6,Calendar.SATURDAY);
	
	/**
	 * 0-base index. Expect index from spinner.
	 */
	public final int spinnerIndex;
	
	//Expect constants from Calendar
	public final int calendarDayOfWeek;
	
	private AutoSyncDayOfWeek(int spinner,int calendarDayOfWeek)
	{
		this.spinnerIndex = spinner;
		this.calendarDayOfWeek = calendarDayOfWeek;
	}
	
	/**
	 * Matches on spinner index, not on the Calendar day; an index outside 0 to 6 gives NONE, never
	 * null.
	 */
	public static AutoSyncDayOfWeek getBySpinnerIndex(int spinnerIndex)
	{
		for(AutoSyncDayOfWeek autoSyncDayofWeek: AutoSyncDayOfWeek.values())
		{
			if (autoSyncDayofWeek.spinnerIndex == spinnerIndex)
			{
				return autoSyncDayofWeek;
			}
		}
		return AutoSyncDayOfWeek.NONE;
	}
	
	
}
