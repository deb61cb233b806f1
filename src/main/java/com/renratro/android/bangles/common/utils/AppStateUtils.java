package com.renratro.android.bangles.common.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.dao.LocationDao;
import com.renratro.android.sync.database.SyncDatabase;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Application-wide state: SDK and app version, the SIM's phone number, components, notifications
 * and the full reset.
 */
public class AppStateUtils
{
	private final static Logger	s_logger	= LoggerFactory
													.getLogger(	AppStateUtils.class);

	public static int getSDKVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Clears every preference, the contact versions and file hashes of the sync database, and the
	 * location history, so the app starts again as a fresh install.
	 */
	public static void resetEverything(Context context)
	{
		s_logger.info("Resetting all application state");
		new ApplicationPreferences(context).clearAll();

		SyncDatabase syncDatabase = new SyncDatabase(context);
		try
		{
			syncDatabase.deleteAllContactVersions();
			syncDatabase.clearHash();
		}
		finally
		{
			syncDatabase.close();
		}

		try
		{
			new LocationDao(context).deleteAllLocations();
		}
		catch (Exception e)
		{
			s_logger.error("Failed to delete the location history", e);
		}
	}

	public static void enableComponent(Context context, String className)
	{
		setComponentState(context, className, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	public static void disableComponent(Context context, String className)
	{
		setComponentState(context, className, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	private static void setComponentState(Context context, String className, int state)
	{
		context.getPackageManager().setComponentEnabledSetting(
			new ComponentName(context, className),
			state,
			PackageManager.DONT_KILL_APP);
	}

	/**
	 * The manifest's versionName, or "unknown" if the package cannot be read.
	 */
	public static String getApplicationVersion(Context context)
	{
		String appVersion = "unknown";
		try
		{
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			s_logger.error("Package not found", e);
		}
		return appVersion;
	}

	/**
	 * The SIM's number, or null when there is none or the app may not read it.
	 */
	public static String lookupPhoneNumber(Context context)
	{
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getLine1Number();
		}
		catch (SecurityException e)
		{
			s_logger.warn("Not allowed to read the phone number");
			return null;
		}
	}

	/**
	 * True when the SIM reports a number other than the stored one. A failed lookup counts as
	 * no change.
	 */
	public static boolean isPhoneNumberChanged(Context context, String storedNumber)
	{
		String phoneNumber = lookupPhoneNumber(context);
		return phoneNumber != null && !phoneNumber.trim().equals("") && !phoneNumber.equals(storedNumber);
	}

	/**
	 * True when this device's identifier differs from the one stored at setup.
	 */
	public static boolean requiresSilentProvision(Context context, String deviceIdentifier)
	{
		return deviceIdentifier != null
				&& !deviceIdentifier.equals(new ApplicationPreferences(context).getDeviceIdentifier());
	}

	/**
	 * Posts the notification; tapping it opens the launch class and dismisses it.
	 */
	public static void setNotification(NotificationData data)
	{
		Context context = data.mContext;
		Intent intent = new Intent(context, data.mNotificationLaunchIntent);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(data.mNotificationIcon)
				.setContentTitle(context.getString(data.mNotificationTitle))
				.setContentText(context.getString(data.mNotificationBody))
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(data.mNotificationID, notification);
	}
}
