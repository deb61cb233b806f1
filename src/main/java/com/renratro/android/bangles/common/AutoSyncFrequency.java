package com.renratro.android.bangles.common;

/**
 * Representation of the frequency of the auto sync operations in 
 * the application.
 * <ul> 
 * <li>{@link #NEVER}: indicates no auto sync should occur</li>
 * <li>{@link #DAILY}: indicates an auto sync should occur everyday</li>
 * <li>{@link #WEEKLY}: indicates an auto sync should occur every week</li>
 * <li>{@link #FORTNIGHTLY}: indicates an auto sync should occur every fortnight</li>
 * <li>{@link #MONTHLY}: indicates an auto sync should occur every month</li>
 * </ul> 
 *
 */
public enum AutoSyncFrequency 
{
	/**
	 * Ordinals follow this declaration order, where MONTHLY comes before FORTNIGHTLY, not the
	 * order of the list above.
	 */
	NEVER,
	DAILY,
	WEEKLY,
	MONTHLY,
	FORTNIGHTLY
}
