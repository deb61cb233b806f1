package com.renratro.android.bangles.common;

/**
 * Representation of the timing of day where the auto backup session should
 * commence.
 * <ul> 
 * <li>{@link #NONE}: indicates no action required</li>
 * <li>{@link #AM12to1}: indicates the session should commence between
 * 12 midnight to 1am</li>
 * <li>Similarly for {@link #AM1to2} to {@link #PM11to12}, which represents
 * their respective timing.</li>
 * </ul> 
 *
 */
public enum AutoSyncTimeOfDay
{
	/**
	 * Outside NONE, spinnerIndex equals hourOfDayLowerBound (0 to 23), the HOUR_OF_DAY at which
	 * the one-hour window starts; for example PM3to4 is 15.
	 */
	NONE(-1,-1),
	AM12to1(0,0),
	AM1to2(1,1),
	AM2to3(2,2),
	AM3to4(3,3),
	AM4to5(4,4),
	AM5to6(5,5),
	AM6to7(6,6),
	AM7to8(7,7),
	AM8to9(8,8),
	AM9to10(9,9),
	AM10to11(10,10),
	AM11to12(11,11),
	PM12to1(12,12),
	PM1to2(13,13),
	PM2to3(14,14),
	PM3to4(15,15),
	PM4to5(16,16),
	PM5to6(17,17),
	PM6to7(18,18),
	PM7to8(19,19),
	PM8to9(20,20),
	PM9to10(21,21),
	PM10to11(22,22),
	PM11to12(23,23);
	
	/**
	 * 0-base index. Expect form spinner.
	 */
	public final int spinnerIndex;
	
	//Expect values from Calendar.HOUR_OF_DAY
	public final int hourOfDayLowerBound;
	
	private AutoSyncTimeOfDay(int index,int hourOfDay)
	{
		this.spinnerIndex = index;
		this.hourOfDayLowerBound = hourOfDay;
	}
	
	/**
	 * Any index outside 0 to 23 gives NONE, never null.
	 */
	public static AutoSyncTimeOfDay getBySpinnerIndex(int spinnerIndex)
	{
		for (AutoSyncTimeOfDay autoSyncTime : AutoSyncTimeOfDay.values())
		{
			if (autoSyncTime.spinnerIndex == spinnerIndex)
				return autoSyncTime;
		}
		return AutoSyncTimeOfDay.NONE;
	}
}
