package com.renratro.android.bangles.common.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.common.AppConstants;

/**
 * C2DM, kept apart because it needs Android 2.2 (API 8) or later.
 */
public class AppStateUtils22
{
	/**
	 * Asks the Google services to register this app for the sender. The reply arrives as the
	 * REGISTRATION broadcast that BaseMessageReceiver handles.
	 */
	public static void doC2DMRegistration(Context context, String senderId)
	{
		Intent registrationIntent = new Intent(AppConstants.C2DM_REGISTRATION_INTENT);
		registrationIntent.setPackage(AppConstants.GOOGLE_GSF_PACKAGE);
		registrationIntent.putExtra(AppConstants.EXTRA_APPLICATION_PENDING_INTENT,
			PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		registrationIntent.putExtra(AppConstants.EXTRA_SENDER, senderId);
		context.startService(registrationIntent);
	}
}
