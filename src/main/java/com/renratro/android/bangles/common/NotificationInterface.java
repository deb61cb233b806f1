package com.renratro.android.bangles.common;

import android.content.Context;

import com.renratro.android.bangles.common.utils.NotificationData;

/**
 * Purpose: Inteface used for notification
 * Description: All classes to publish status via
 * the notification manager will need to implement this
 *
 */

public interface NotificationInterface
{
    /**
     * Get the NotificationData that is used for
     * notification via the NotificationManager 
     * 
     * @return The NotificationData for the object
     */
    public abstract NotificationData getNotificationData(Context context);
	
}
