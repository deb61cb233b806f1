package com.renratro.android.mobilerecovery.metro.receiver;

import android.content.Context;

import com.renratro.android.bangles.common.receiver.BaseBootBroadcastReceiver;
import com.renratro.android.bangles.common.utils.NotificationData;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.activity.UpgradeActivity;

/**
 * Boot-time hooks for this app. No phone-number-change service is bound here, so that getter gives
 * null.
 */
public class BootBroadcastReceiver extends BaseBootBroadcastReceiver {

	@Override
	protected Class<?> getPhoneNumberChangeService() {
		return null;
	}

	@Override
	protected Class<?> getAlarmReceiverClass() {
		return AlarmReceiver.class;
	}

    /**
     * Must match AlarmReceiver.getNotificationData argument for argument.
     */
    @Override
    public NotificationData getNotificationData(Context context) {
        return new NotificationData(context, 
                                    UpgradeActivity.class, 
                                    111111, 
                                    R.drawable.icon, 
                                    R.string.APP_NAME, 
                                    R.string.upgrade_notification_string);
    }
}
