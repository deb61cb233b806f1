package com.renratro.android.bangles.common;

/**
 * Representation of the day of month where the auto backup session should
 * commence for monthly auto sync frequency.
 * <ul> 
 * <li>{@link #NONE}: indicates no action required</li>
 * <li>First to Twenty Eighth: represents the day of month from first to twenty eighth</li>
 * </ul> 
 *
 */
public enum AutoSyncDayOfMonth
{
	/**
	 * NONE uses -1 for both fields, so it never matches a real spinner index or day. Days stop at
	 * 28, so every entry exists in every month.
	 */
	NONE(-1,-1),
	FIRST(0,1),
	SECOND(1,2),
	THIRD(2,3),
	FOURTH(3,4),
	FIFTH(4,5),
	SIXTH(5,6),
	SEVENTH(6,7),
	EIGHT(7,8),
	NINTH(8,9),
	TENTH(9,10),
	ELEVENTH(10,11),
	TWELTH(11,12),
	THRITEENTH(12,13),
	FOURTEENTH(13,14),
	FIFTEENTH(14,15),
	SIXTEENTH(15,16),
	SEVENTEENTH(16,17),
	EIGTHEENTH(17,18),
	NINETEENTH(18,19),
	TWENTIETH(19,20),
	TWENTYFIRST(20,21),
	TWENTYSECOND(21,22),
	TWENTYTHIRD(22,23),
	TWENTYFOURTH(23,24),
	TWENTYFIFTH(24,25),
	TWENTYSIXTH(25,26),
	TWENTYSEVENTH(26,27),
	TWENTYEIGTH(27,28);
	
	/**
	 * 0-base index. Expect index from spinner.
	 */
	public final int spinnerIndex;
	
	//Expect days from 1 to 28
	public final int numericalDayOfMonth;
	
	private AutoSyncDayOfMonth(int spinnerIndex,int numericalDayOfMonth)
	{
		this.spinnerIndex = spinnerIndex;
		this.numericalDayOfMonth = numericalDayOfMonth;
	}

	/**
	 * Any day outside 1 to 28, including 29 to 31, gives NONE; this never returns null.
	 */
	public static AutoSyncDayOfMonth getByNumericalDayOfMonth(int numericalDayOfMonth)
	{
		for (AutoSyncDayOfMonth autoSyncDayOfMonth: AutoSyncDayOfMonth.values())
		{
			if (autoSyncDayOfMonth.numericalDayOfMonth == numericalDayOfMonth)
				return autoSyncDayOfMonth;
		}
		return AutoSyncDayOfMonth.NONE;
	}
}
