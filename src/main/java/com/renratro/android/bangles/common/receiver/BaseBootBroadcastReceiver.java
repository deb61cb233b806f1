package com.renratro.android.bangles.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.bangles.common.NotificationInterface;
import com.renratro.android.bangles.common.service.BasePhoneNumberChangeService;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.AutoSyncUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.common.AutoSyncFrequency;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseBootBroadcastReceiver extends BroadcastReceiver implements NotificationInterface {
		//----------------------------------------------------------------------------
		//	Member Variables
		//----------------------------------------------------------------------------	

		private final static Logger s_logger = LoggerFactory.getLogger(BaseBootBroadcastReceiver.class);	
		static final long MINUTE = 60000;
		@Override
		public void onReceive(Context context, Intent intent) {
			s_logger.debug("BootBroadcastReceiver");
			ApplicationPreferences appPreferences = new ApplicationPreferences(context);

			//if setup is not complete then return
			if (!appPreferences.getSetupComplete()) {
				return;
			}
			//Update if an upgrade is available.
			if(getNotificationData(context) != null && appPreferences.isApplicationUpgradeAvailable(AppStateUtils.getApplicationVersion(context)))
			{
				AppStateUtils.setNotification(getNotificationData(context));
			}
			//set alarm
			AutoSyncFrequency freq = appPreferences.getAutosyncFrequency();
			
			if(freq != AutoSyncFrequency.NEVER && freq != null){
					
			s_logger.debug("ALARM TYPE IS " + freq);
			if(checkAlarmExpired(appPreferences)) {
				s_logger.debug("EXPIRED ALARM");
				if (intent != null) {
					AutoSyncUtils.setAlarm(context, System.currentTimeMillis() + MINUTE,
							getAlarmReceiverClass());
				}
			}
			else {
			AutoSyncUtils.setAlarm(context,
					appPreferences.getAutosyncFrequency(),
					appPreferences.getAutosyncDayOfMonth(),
					appPreferences.getAutosyncDayOfWeek(),
					appPreferences.getAutosyncTimeOfDay(),
					false,getAlarmReceiverClass());
			}
			}	
			//setGPS alarms
			if(appPreferences.getLocationEnable()) {
				AutoSyncUtils.setLocationBackupAlarm(context,appPreferences.getGPSBackupTime(), getAlarmReceiverClass());
				AutoSyncUtils.setLocationSyncAlarm(context, appPreferences.getGPSDefaultSyncTime(), getAlarmReceiverClass());
			}
			// check if phone number has changed.
			if (getPhoneNumberChangeService() != null) {
				if (AppStateUtils.isPhoneNumberChanged(context, appPreferences.getPhoneNumber())) {
					//only continue if app state bit 1 is not set
					int appState = appPreferences.getAppState();
					if(((appState & 1) != 1))
					{
					//Phone number has changed, start the phone number change service.
					Intent phoneNumberChangeService = new Intent(context, getPhoneNumberChangeService());
					BasePhoneNumberChangeService.getLock(context).acquire();
					context.startService(phoneNumberChangeService);
					}
				}
			}
			
		}
		public boolean checkAlarmExpired(ApplicationPreferences appPreferences) {
			boolean checkExpired = false;
			if(appPreferences.getNextSyncTime() == null) {
				return checkExpired;
			}
			else if(appPreferences.getNextSyncTime().getTime() <= System.currentTimeMillis()){
				checkExpired = true;
			}
			return checkExpired;
		}
		
		protected abstract Class<?> getPhoneNumberChangeService();
		
		protected abstract Class<?> getAlarmReceiverClass();
	

}
