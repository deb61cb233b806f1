/*
 * Schedules and cancels the app's broadcast alarms through AlarmManager. Each alarm goes to a
 * caller-supplied receiver class and is told apart by its intent action: sync_contact, lock,
 * sync_property, backup_location or sync_location. Set methods build the intent and PendingIntent
 * with request code 0 and schedule it. Cancel methods rebuild an intent with the same action and
 * class, so AlarmManager matches it and drops the alarm. Contact-sync times come from
 * calculateNextAlarmTime, next-run times go to ApplicationPreferences, and the last two methods
 * toggle the system master auto-sync switch by reflection.
 */
package com.renratro.android.bangles.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.common.AutoSyncDayOfMonth;
import com.renratro.android.common.AutoSyncDayOfWeek;
import com.renratro.android.common.AutoSyncFrequency;
import com.renratro.android.common.AutoSyncTimeOfDay;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class AutoSyncUtils
{
	private final static Logger	s_logger	= LoggerFactory
													.getLogger(	AutoSyncUtils.class);

	/**
	 * Durations in milliseconds: 60,000 is one minute and 3,600,000 is one hour.
	 */
	static final long			MINUTE		= 60000L;
	static final long			HOUR		= 3600000L;

	/**
	 * Returns 0–59, which spreads the alarm at random within the window's hour.
	 */
	private static int getRandomMinuteInHour(Random random)
	{
		return random.nextInt(60);
	}

	private static int getRandomSecondInMinute(Random random)
	{
		return random.nextInt(60);
	}

	/**
	 * Takes the hour timeOfDay.hourOfDayLowerBound with a random minute and second, on today, on
	 * dayOfWeek in the current week, or on dayOfMonth in the current month. If that moment is
	 * before the comparison time, it moves one period ahead. Example, DAILY with lower bound 9 and
	 * random 09:10:20: at 14:30 it rolls to tomorrow, and at 08:00 it stays today.
	 */
	private static Date calculateNextAlarmTime(AutoSyncFrequency frequency,
			AutoSyncDayOfMonth dayOfMonth,
			AutoSyncDayOfWeek dayOfWeek,
			AutoSyncTimeOfDay timeOfDay,
			boolean backUpDoneRecently)
	{
		// Seeded with the current time, so calls made at different milliseconds get different
		// minutes and seconds.
		Random random = new Random(System.currentTimeMillis());
		int minute = getRandomMinuteInHour(random);
		int second = getRandomSecondInMinute(random);

		Calendar cal = Calendar.getInstance();
		long currentTime = cal.getTimeInMillis();
		if (backUpDoneRecently)
		{
			// Treats the present as one hour later. At 08:30, a 09:10:20 slot is then earlier than
			// 09:30 and rolls to the next period.
			currentTime = cal.getTimeInMillis() + HOUR;
		}
		// Only second, minute and hour are replaced here, and milliseconds keep the current value;
		// the date fields change in the switch below.
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.HOUR_OF_DAY, timeOfDay.hourOfDayLowerBound);

		int calendarField;
		int calendarFieldValue;
		switch (frequency)
		{
			case DAILY:
				calendarField = Calendar.DAY_OF_YEAR;
				calendarFieldValue = 1;
				break;
			case WEEKLY:
				// Picks the weekday inside the calendar's current week, which can fall before
				// today; the check below handles that case.
				cal.set(Calendar.DAY_OF_WEEK, dayOfWeek.calendarDayOfWeek);
				calendarField = Calendar.WEEK_OF_YEAR;
				calendarFieldValue = 1;
				break;
			case FORTNIGHTLY:
				cal.set(Calendar.DAY_OF_WEEK, dayOfWeek.calendarDayOfWeek);
				calendarField = Calendar.WEEK_OF_YEAR;
				calendarFieldValue = 2;
				break;
			case MONTHLY:
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth.numericalDayOfMonth);
				calendarField = Calendar.MONTH;
				calendarFieldValue = 1;
				break;
			default:
				throw new RuntimeException("Unexpected frequency: " + frequency);
		}

		long calendarTime = cal.getTimeInMillis();
		// At most one period is added: one day, one week, two weeks or one month, depending on the
		// branch.
		if (calendarTime < currentTime)
		{
			cal.add(calendarField, calendarFieldValue);
		}
		return cal.getTime();
	}

	/**
	 * Schedules a one-shot contact sync for the given window, or cancels it when frequency is
	 * NEVER. A scheduled date is also saved as the next sync time.
	 */
	public static void setAlarm(Context context, AutoSyncFrequency frequency,
			AutoSyncDayOfMonth dayOfMonth,
			AutoSyncDayOfWeek dayOfWeek,
			AutoSyncTimeOfDay timeOfDay,
			boolean backUpDoneRecently,
			Class<?> alarmReceiverClass)
	{
		s_logger.info("Calculating auto-sync alarm in window: [Frequency: "
				+ frequency + "][DayOfMonth: " + dayOfMonth + "][DayOfWeek: "
				+ dayOfWeek + "][TimeOfDay: " + timeOfDay + "]");
		Intent intent = new Intent("sync_contact", null,
				context, alarmReceiverClass);

		// Flags 0 with request code 0 reuse any existing matching PendingIntent, so set replaces
		// an earlier sync_contact alarm and cancel removes it.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				0);

		// We get a reference to the system Alarm Manager
		AlarmManager alertManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		if (frequency != AutoSyncFrequency.NEVER)
		{
			Date alarmDate = calculateNextAlarmTime(frequency,
				dayOfMonth,
				dayOfWeek,
				timeOfDay,
				backUpDoneRecently);
			s_logger.info("Setting next alarm: " + alarmDate);
			// We request that the sender Pending Intent is sent to the
			// Application Receiver
			alertManager.set(AlarmManager.RTC_WAKEUP,
				alarmDate.getTime(),
				sender);
			new ApplicationPreferences(context).setNextSyncTime(alarmDate);
		} else
		{
			// We cancel the alarms
			s_logger.info("Canceling alarm");
			alertManager.cancel(sender);
		}

	}

	/**
	 * Schedules a one-shot contact sync at an absolute epoch-millisecond time, replacing any
	 * pending sync_contact alarm, and records that time in preferences.
	 */
	public static void setAlarm(Context context,
			long alarmTime,
			Class<?> alarmReceiverClass)
	{
		Intent intent = new Intent("sync_contact", null,
				context, alarmReceiverClass);

		PendingIntent sender = PendingIntent.getBroadcast(context,
			0,
			intent,
			0);

		// We get a reference to the system Alarm Manager
		AlarmManager alertManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// We request that the sender Pending Intent is sent to the Application
		// Receiver
		alertManager.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);

		new ApplicationPreferences(context).setNextSyncTime(new Date(alarmTime));
	}

	/**
	 * Repeating lock broadcast: it first fires one second from now, then every lockAlarmDelay
	 * milliseconds until cancelLockAlarm.
	 */
	public static void setLockAlarm(Context context,
			long lockAlarmDelay,
			Class<?> alarmReceiverClass)
	{

		Intent intent = new Intent("lock", null, context,
				alarmReceiverClass);
		PendingIntent sender = PendingIntent.getBroadcast(context,
			0,
			intent,
			0);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
			System.currentTimeMillis() + 1000,
			lockAlarmDelay,
			sender);

	}

	public static void cancelLockAlarm(Context context,
			Class<?> alarmReceiverClass)
	{
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent("lock", null, context,
				alarmReceiverClass);
		// FLAG_CANCEL_CURRENT replaces the PendingIntent object, but cancel still matches the
		// scheduled alarm by its intent.
		PendingIntent sender = PendingIntent.getBroadcast(context,
			0,
			intent,
			PendingIntent.FLAG_CANCEL_CURRENT);

		alarmManager.cancel(sender);

	}

	/**
	 * Fires first after one full interval. For example, 15 minutes gives 900,000 ms for both the
	 * delay and the interval.
	 */
	public static void setPropertyExchangeSync(Context context,
			int minutes,
			Class<?> alarmReceiverClass)
	{
		long alarm = minutes * 60 * 1000;
		Intent intent = new Intent("sync_property", null,
				context, alarmReceiverClass);
		PendingIntent sender = PendingIntent.getBroadcast(context,
			0,
			intent,
			0);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
			System.currentTimeMillis() + alarm,
			alarm,
			sender);
	}

	public static void cancelPropertyExchangeSync(Context context,
			Class<?> alarmReceiverClass)
	{
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent("sync_property", null,
				context, alarmReceiverClass);
		PendingIntent sender = PendingIntent.getBroadcast(context,
			0,
			intent,
			PendingIntent.FLAG_CANCEL_CURRENT);

		alarmManager.cancel(sender);
	}

	/**
	 * Here alarmTime is in minutes, and the first fire and the interval are both alarmTime ×
	 * 60,000 ms. For example, 30 gives 1,800,000 ms. The first fire time is stored in preferences.
	 */
	public static void setLocationBackupAlarm(Context context,
			int alarmTime,
			Class<?> alarmReceiverClass)
	{
		Intent intent = new Intent("backup_location",
				null, context, alarmReceiverClass);
		PendingIntent sender = PendingIntent.getBroadcast(context,
			0,
			intent,
			PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Date now = new Date(System.currentTimeMillis() + alarmTime * 60 * 1000);
		long alarm = now.getTime();
		ApplicationPreferences pref = new ApplicationPreferences(context);
		pref.setNextLocationTime(alarm);
		s_logger.debug("Setting location backup alarm at: "
				+ new Date(alarm));
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
			alarm,
			alarmTime * 60 * 1000,
			sender);
	}

	/**
	 * Here alarmTime is the repeat interval in milliseconds; the first sync is fixed at two
	 * minutes from now.
	 */
	public static void setLocationSyncAlarm(Context context,
			long alarmTime,
			Class<?> alarmReceiverClass)
	{
		Intent intent = new Intent("sync_location",
				null, context, alarmReceiverClass);
		PendingIntent sender = PendingIntent.getBroadcast(context,
			0,
			intent,
			PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		s_logger.debug("Setting location sync alarm at: "
				+ new Date(System.currentTimeMillis() + MINUTE * 2));
		
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
			System.currentTimeMillis() + MINUTE * 2,
			alarmTime,
			sender);
	}

	/**
	 * Cancels only the sync_contact alarm.
	 */
	public static void cancelAllSyncAlarm(Context context,
			Class<?> alarmReceiverClass)
	{
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("sync_contact", null,
				context, alarmReceiverClass);
		PendingIntent sender = PendingIntent.getBroadcast(context,
			0,
			intent,
			PendingIntent.FLAG_CANCEL_CURRENT);

		alarmManager.cancel(sender);
	}

	/**
	 * Cancels backup_location, sync_location and sync_contact in turn.
	 */
	public static void cancelAllLocationAlarm(Context context,
			Class<?> alarmReceiverClass)
	{
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Location Backup Alarm
		Intent intent = new Intent("backup_location",
				null, context, alarmReceiverClass);
		PendingIntent sender = PendingIntent.getBroadcast(context,
			0,
			intent,
			PendingIntent.FLAG_CANCEL_CURRENT);

		alarmManager.cancel(sender);

		// Location Sync Alarm
		Intent locationSyncIntent = new Intent("sync_location",
				null, context, alarmReceiverClass);
		sender = PendingIntent.getBroadcast(context,
			0,
			locationSyncIntent,
			PendingIntent.FLAG_CANCEL_CURRENT);

		alarmManager.cancel(sender);

		// Contact Sync Alarm
		Intent contactSyncIntent = new Intent("sync_contact", null,
				context, alarmReceiverClass);
		sender = PendingIntent.getBroadcast(context,
			0,
			contactSyncIntent,
			0);

		alarmManager.cancel(sender);

	}

	/**
	 * Cancels backup_location and sync_location, leaving sync_contact scheduled.
	 */
	public static void cancelLocationSync(Context context,
			Class<?> alarmReceiverClass)
	{
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Location Backup Alarm
		Intent intent = new Intent("backup_location",
				null, context, alarmReceiverClass);
		PendingIntent sender = PendingIntent.getBroadcast(context,
			0,
			intent,
			PendingIntent.FLAG_CANCEL_CURRENT);

		alarmManager.cancel(sender);

		// Location Sync Alarm
		Intent locationSyncIntent = new Intent("sync_location",
				null, context, alarmReceiverClass);
		sender = PendingIntent.getBroadcast(context,
			0,
			locationSyncIntent,
			PendingIntent.FLAG_CANCEL_CURRENT);

		alarmManager.cancel(sender);

	}

	public static void cancelContactSync(Context context,
			Class<?> alarmReceiverClass)
	{
		Intent intent = new Intent("sync_contact", null,
				context, alarmReceiverClass);
		PendingIntent sender = PendingIntent.getBroadcast(context,
			0,
			intent,
			0);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(sender);
	}

	/**
	 * Turns ContentResolver's global auto-sync switch off if it is on. Preferences get true only
	 * when this call switched it off, and false otherwise. Reflection errors and exceptions thrown
	 * inside the invoked methods reach the caller.
	 */
	public static void disableMasterSync(ApplicationPreferences appPref)
		throws ClassNotFoundException,
			SecurityException,
			NoSuchMethodException,
			IllegalArgumentException,
			IllegalAccessException,
			InvocationTargetException
	{
		Class<?> ContentResolver = Class
				.forName("android.content.ContentResolver");
		Method setMasterSyncAutomatically = ContentResolver
				.getMethod("setMasterSyncAutomatically", new Class[] { Boolean.TYPE });
		Method getMasterSyncAutomatically = ContentResolver
				.getMethod("getMasterSyncAutomatically", new Class[] {});
		// Both methods are static, so invoke gets null as its target.
		Object result = getMasterSyncAutomatically.invoke(null,
			(Object[]) null);
		boolean isEnabled = ((Boolean) result).booleanValue();
		if (isEnabled)
		{
			setMasterSyncAutomatically.invoke(null, new Object[] { false });
			appPref.setEnableGlobalSyncSettings(true);
		}
		else
		{
			appPref.setEnableGlobalSyncSettings(false);
		}
	}

	/**
	 * Turns the switch on unconditionally and resets the stored flag to false.
	 */
	public static void enableMasterSync(ApplicationPreferences appPref)
		throws ClassNotFoundException,
			SecurityException,
			NoSuchMethodException,
			IllegalArgumentException,
			IllegalAccessException,
			InvocationTargetException
	{
		Class<?> ContentResolver = Class
				.forName("android.content.ContentResolver");
		Method setMasterSyncAutomatically = ContentResolver
				.getMethod("setMasterSyncAutomatically", new Class[] { Boolean.TYPE });
		setMasterSyncAutomatically.invoke(null, new Object[] { true });
		appPref.setEnableGlobalSyncSettings(false);
	}

}
