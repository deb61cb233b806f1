/*
 * Plain holder that groups a context, a class, an id and three int values for icon, title and
 * body. All fields are public and set once by the constructor.
 */
package com.renratro.android.bangles.common.utils;

import android.content.Context;

public class NotificationData
{
	public int mNotificationIcon;
	public int mNotificationTitle;
	public int mNotificationBody;
	public Class<?> mNotificationLaunchIntent;
	public int mNotificationID;
	public Context mContext;

	public NotificationData(Context context,
							Class<?> notificationLaunchIntent,
							int notificationID,
							int icon,
							int title,
							int body)
	{
		mContext = context;
		mNotificationLaunchIntent = notificationLaunchIntent;
		mNotificationID = notificationID;

		mNotificationIcon = icon;
		mNotificationTitle = title;
		mNotificationBody = body;
	}
}
