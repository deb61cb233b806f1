package com.renratro.android.bangles.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.bangles.common.NotificationInterface;
import com.renratro.android.bangles.common.features.BaseFeaturesManager;
import com.renratro.android.bangles.common.service.BaseLocationService;
import com.renratro.android.bangles.common.service.BaseLockService;
import com.renratro.android.bangles.common.service.BasePropertyExchangeSyncService;
import com.renratro.android.bangles.common.service.BaseSmsAckService;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.AutoSyncUtils;
import com.renratro.android.common.AppConstants;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.sync.resources.SyncResourceBundle;
import com.renratro.android.thread.UncaughtExceptionHandler;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseAlarmReceiver extends BroadcastReceiver implements NotificationInterface{
	private final static Logger s_logger = LoggerFactory.getLogger(BaseAlarmReceiver.class);
	private static final String LOCK_NAME = BaseAlarmReceiver.class.getName();
	public static final String ALARM_SYNC_CONTACT = "sync_contact";
	public static final String ALARM_SYNC_LOCATION = "sync_location";
	public static final String ALARM_BACKUP_LOCATION = "backup_location";
	public static final String ALARM_SMS_ACK = "sms_ack";
	public static final String ALARM_LOCK = "lock";
	public static final String ALARM_SYNC_PROPERTY = "sync_property";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
		ApplicationPreferences appPref = new ApplicationPreferences(context);
		if (appPref.getSetupComplete()) {
			//Update if an upgrade is available.
    		if(getNotificationData(context) != null && appPref.isApplicationUpgradeAvailable(AppStateUtils.getApplicationVersion(context)))
    		{
    			AppStateUtils.setNotification(getNotificationData(context));
    		}
			if (intent != null) {
				String action = intent.getAction();
				s_logger.debug("Alarm receiver called with type: " + action);
				if(ALARM_SYNC_CONTACT.equals(action))
				{
					if(appPref.getSyncContent()>0)
						sync(appPref, context);
				}else if( ALARM_SYNC_LOCATION.equals(action)) 
				{
					syncLocation(appPref, context);
				}else if(ALARM_SYNC_PROPERTY.equals(action)) 
				{
					syncProperty(appPref, context);
				}else if(ALARM_BACKUP_LOCATION.equals(action))
				{
					backupLocation(context);
				}else if(ALARM_SMS_ACK.equals(action))
				{
					smsAck(context);
				}else if(ALARM_LOCK.equals(action))
				{
					lockPhone(context);
				}
			}
		}
		
	}
	
	protected void syncProperty(ApplicationPreferences appPreferences, Context context)
	{
		if(getPropertyExchangeSyncService() != null)
		{
			Intent propExchangeSync = new Intent(context, getPropertyExchangeSyncService());
			BasePropertyExchangeSyncService.getLock(context).acquire();
			context.startService(propExchangeSync);
		}
	}
	
	protected void lockPhone(Context context){
		if(getLockService() != null && ((new ApplicationPreferences(context)).getAppState() & AppConstants.STATE_LOCK) == AppConstants.STATE_LOCK)
		{
			Intent lock = new Intent(context, getLockService());
			BaseLockService.getLock(context).acquire();
			context.startService(lock);
		}else
		{
			AutoSyncUtils.cancelLockAlarm(context, getAlarmReceiverClass());
		}
	}
	protected void sync(ApplicationPreferences appPreferences, Context context)
	{
		if(getFeaturesManager(context).actionApprovedForSubLevel("sync"))
		{
			Intent intent = new Intent(context, getSyncActivityClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("INVOKEDFROM", getSyncActivityClass().getName());
			intent.putExtra("autosync", true);
			context.startActivity(intent);
		}
	}
	
	protected void smsAck(Context context){
		BaseSmsAckService.getLock(context).acquire();
		context.startService(new Intent(context, getSmsAckService()));
	}
	protected void backupLocation(Context context)
	{
		if(getFeaturesManager(context).actionApprovedForSubLevel("recovery"))
		{
			BaseLocationService.getLock(context).acquire();
			context.startService(new Intent(context, getLocationServiceClass()));
		}
	}
	private void syncLocation(ApplicationPreferences appPreferences, Context context)
	{
		BaseFeaturesManager fm = getFeaturesManager(context);
		if(getLocationSyncService() != null && fm.actionApprovedForSubLevel("recovery"))
		{
			Intent syncLocation = new Intent(context, getLocationSyncService());
			context.startService(syncLocation);
		}
	}
	
	protected abstract Class<?> getAlarmReceiverClass();
	
	protected abstract Class<?> getLocationSyncService();
	
	protected abstract Class<?> getSyncActivityClass();
	
	protected abstract Class<?> getLocationServiceClass();
	
	protected abstract Class<?> getSmsAckService();
	
	protected abstract Class<?> getLockService();
	
	protected abstract SyncResourceBundle getSyncResourceBundle(Context context);
	
	protected abstract Class<?> getPropertyExchangeSyncService();
	
	protected abstract BaseFeaturesManager getFeaturesManager(Context context);
	

}
