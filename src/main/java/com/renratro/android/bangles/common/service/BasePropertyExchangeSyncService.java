package com.renratro.android.bangles.common.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renratro.android.bangles.common.BaseApplication;
import com.renratro.android.bangles.common.NotificationInterface;
import com.renratro.android.bangles.common.features.BaseFeaturesManager;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.AutoSyncUtils;
import com.renratro.android.bangles.common.utils.NotificationData;
import com.renratro.android.common.AppConstants;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.common.AutoSyncDayOfMonth;
import com.renratro.android.common.AutoSyncDayOfWeek;
import com.renratro.android.common.AutoSyncFrequency;
import com.renratro.android.common.AutoSyncTimeOfDay;
import com.renratro.android.sync.exception.PropertyExchangeException;
import com.renratro.android.sync.service.JabberService;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Sends chosen preference values to the server through the Jabber service and applies the returned
 * values locally. It also acts on commands carried in PropertyExchangeException: reset, lock, or
 * wipe then lock.
 */
public abstract class BasePropertyExchangeSyncService extends IntentService implements NotificationInterface {
	private static final Logger sLogger = LoggerFactory.getLogger(BasePropertyExchangeSyncService.class);
	// property exchange sync keys
	public static final String PROPERTY_ACCOUNT_ACTIVE = "INSTALLED_USER";
	public static final String PROPERTY_PHONE_LOCKED = "CURRENT_LOCKSTATUS";
	public static final String PROPERTY_PHONE_WIPED = "DATA_WIPED";
	public static final String PROPERTY_GPS_ENABLE = "LOCATIONCHECK_ON";
	public static final String PROPERTY_GPS_FREQUENCY = "GPS_INTERVAL";
	public static final String PROPERTY_GPS_BATTERY_LEVEL = "GPS_BATTERY";
	public static final String PROPERTY_AUTOBACKUP_FREQUENCY = "AUTOBACKUP_FREQUENCY";
	public static final String PROPERTY_AUTOBACKUP_DAY = "AUTOBACKUP_DAY";
	public static final String PROPERTY_AUTOBACKUP_TIME_RANGE = "AUTOBACKUP_TIME_RANGE";
	
	/**
	 * Passed to AutoSyncUtils.setPropertyExchangeSync to schedule a retry after a failed exchange
	 * with an unrecognised operation.
	 */
	private static final int FAILED_PROPERTY_SYNC_ALARM_MIN = 60;
	
	private static final String LOCK_NAME = BasePropertyExchangeSyncService.class.getName();
	private static PowerManager.WakeLock LOCK = null;
	
	// keys to be sent to the server
	private static final String[] PropertyExchangeSyncKeys = {
		PROPERTY_ACCOUNT_ACTIVE, PROPERTY_PHONE_LOCKED, PROPERTY_PHONE_WIPED,
		PROPERTY_GPS_ENABLE, PROPERTY_GPS_FREQUENCY, PROPERTY_GPS_BATTERY_LEVEL
	};
	
	/**
	 * Only these keys are sent. The autobackup keys are written by updatePropertyExchangeSync but
	 * go out only if a subclass overrides this.
	 */
	protected String[] getPropertyExchangeSyncKeys() {
		return PropertyExchangeSyncKeys;
	}
	
	protected ApplicationPreferences mAppPrefs;
	protected BaseFeaturesManager mFeatureManager;
	private JabberService jabberService = null;
	
	/**
	 * A partial wake lock keeps the CPU on while the screen may turn off. One shared instance,
	 * reference counted.
	 */
	public static synchronized PowerManager.WakeLock getLock(Context ctx) {
		if (LOCK == null) {
			PowerManager mgr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			LOCK = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			LOCK.setReferenceCounted(true);
		}
		return (LOCK);
	}	
	
	public BasePropertyExchangeSyncService() {
		super("PropertyExchangeSyncService");
	}
	
	@Override
	public void onStart(final Intent intent, final int startId) {
		if (!getLock(this).isHeld()) {
			getLock(this).acquire();
		}
		// Set here, before super.onStart queues the intent, because doWork reads them on the
		// worker thread.
		mAppPrefs = new ApplicationPreferences(this);
		mFeatureManager = getFeaturesManager(this);
		super.onStart(intent, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Redelivery means that if the process dies before onHandleIntent returns, the intent
			// is delivered again.
			if (AppStateUtils.getSDKVersion() >= 5) {
				// invoked by reflection so older platforms without the method still work
				try {
				Class<?> cls = Class.forName("android.app.IntentService");
				Method setIntentRedelivery = cls.getMethod("setIntentRedelivery", boolean.class);
				setIntentRedelivery.invoke(this, true);
				} catch (Exception e) {
			}
			}
			doWork(intent);
		} finally {
			if (getLock(this).isHeld()) {
				getLock(this).release();
			}
		}
	}
	
	protected void doWork(Intent intent) {
		jabberService = ((BaseApplication)getApplication()).getJabberService();

		try {
			// Preferences are refreshed and sent first. Only after a successful exchange are the
			// returned values applied and the retry alarm cancelled.
			Map<String, String> properties = getPropertyExchangeSyncKeyValue();			
			jabberService.doPropertyExchange(false, mAppPrefs, null, false, true, properties);
	        updatePropertyExchangeSyncVariablesLocal();
	        AutoSyncUtils.cancelPropertyExchangeSync(getApplicationContext(), getAlarmReceiverClass());
	    } catch (PropertyExchangeException pe) {
	        // "1" resets. "2" locks, then runs another exchange. "3" wipes, locks, then exchanges.
	        // Because the lock and wipe bits are set in app state before the new exchange starts,
	        // that exchange reports CURRENT_LOCKSTATUS and DATA_WIPED as "1", provided recovery is
	        // approved.
	        if ("1".equals(pe.getOperation())) {
	            resetApplication();
	        } else if ("2".equals(pe.getOperation())) {
	            lockPhoneWithAck();
	            doPropertyExchangeSync();
	        } else if ("3".equals(pe.getOperation())) {
	            wipePhone();
	            lockPhoneWithAck();
	            doPropertyExchangeSync();
	        } else {
	            AutoSyncUtils.setPropertyExchangeSync(getApplicationContext(), FAILED_PROPERTY_SYNC_ALARM_MIN, getAlarmReceiverClass());
	        }
	    }
	    
		// If the phone number changed and the phone is not locked, reset the application
	    NotificationData notificationData = getNotificationData(getApplicationContext());
	    if (notificationData != null) {
			// Bit 1 of app state marks the phone locked, so a locked phone is not reset even if
			// its number changed. Example: state 17 & 1 = 1, so no reset.
			if (AppStateUtils.isPhoneNumberChanged(getApplicationContext(), mAppPrefs.getPhoneNumber()) 
					&& (mAppPrefs.getAppState() & AppConstants.STATE_LOCK) != AppConstants.STATE_LOCK) {

				resetApplication();
				showResetNotification();
			}
		}
	}
	
	private void resetApplication() {
        AppStateUtils.resetEverything(getApplicationContext());
      	AutoSyncUtils.cancelAllLocationAlarm(getApplicationContext(), getAlarmReceiverClass());
        AutoSyncUtils.cancelPropertyExchangeSync(getApplicationContext(), getAlarmReceiverClass());
	}
	
	private void lockPhoneWithAck() {
		if (getLockService() != null) {
			Intent intent = new Intent(this, getLockService());
			AppStateUtils.enableComponent(this, getBootLockReceiver().getName());
			// The boot receiver and the locked bit are set before the service starts. The wake
			// lock acquired here is released in BaseLockService.onDestroy.
			mAppPrefs.addAppState(AppConstants.STATE_LOCK);
			intent.putExtra("sendAck", true);
			BaseLockService.getLock(this).acquire();
			startService(intent);
		}
	}
	
	private void wipePhone() {
		if (getWipeService() != null) {
			BaseWipeService.getLock(this).acquire();
			startService(new Intent(this, getWipeService()));
			// 16 (0x10) is the wiped bit that updatePropertyExchangeSync reports.
			mAppPrefs.addAppState(AppConstants.STATE_WIPE);
		} 
	}
	
	private void doPropertyExchangeSync() {
		if (getPropertyExchangeSyncService() != null) {
			Intent svc = new Intent(getApplicationContext(), getPropertyExchangeSyncService());
			// Count example: this run holds 1 and this acquire makes 2. This run's finally drops
			// it to 1. The next run's onStart sees it held and skips acquire, and its finally
			// drops it to 0.
			getLock(getApplicationContext()).acquire();
			startService(svc);
		}
	}
	
	private void showResetNotification() {
		if(getNotificationData (getApplicationContext() ) !=null) {
			AppStateUtils.setNotification(getNotificationData (getApplicationContext() ));
		}
	}

	/**
	 * Refreshes preferences, then copies each sent key. A key with no stored value maps to null.
	 */
	public Map<String, String> getPropertyExchangeSyncKeyValue() {
		updatePropertyExchangeSync();	
		Map<String, String> properties = new HashMap<String, String>();
		for (String keys : getPropertyExchangeSyncKeys()) {
			properties.put(keys, mAppPrefs.get(keys,null)); 
		}
		return properties;
	}
		
	public void updatePropertyExchangeSync() {
		// Setup Complete
		mAppPrefs.set(PROPERTY_ACCOUNT_ACTIVE, mAppPrefs.getSetupComplete() ? "1" : "0");
		
		// Lock Phone and Data Wiped
		if (mFeatureManager.actionApprovedForSubLevel("recovery")) {
			// Example: app state 17 gives LOCKED "1" and WIPED "1"; state 16 gives "0" and "1".
			mAppPrefs.set(PROPERTY_PHONE_LOCKED, AppConstants.STATE_LOCK == (mAppPrefs.getAppState() & AppConstants.STATE_LOCK) ? "1" : "0");
			mAppPrefs.set(PROPERTY_PHONE_WIPED, AppConstants.STATE_WIPE == (mAppPrefs.getAppState() & AppConstants.STATE_WIPE) ? "1" : "0");
			mAppPrefs.set(PROPERTY_GPS_ENABLE, mAppPrefs.getLocationEnable() ? "1" : "0");
			mAppPrefs.set(PROPERTY_GPS_FREQUENCY, "" + mAppPrefs.getGPSBackupTime());
			mAppPrefs.set(PROPERTY_GPS_BATTERY_LEVEL, "" + mAppPrefs.getGPSBatteryLevel());
		}
		if (mFeatureManager.actionApprovedForSubLevel("sync")) {
			
			// Autobackup
			AutoSyncFrequency autoSyncFrequency = mAppPrefs.getAutosyncFrequency();
			// NEVER sends NONE for day and time. DAILY sends no weekday. WEEKLY and FORTNIGHTLY
			// send a weekday, MONTHLY a day of month. Any other frequency leaves the stored day
			// value as it was.
			mAppPrefs.set(PROPERTY_AUTOBACKUP_FREQUENCY, AutoSyncFrequency.getAutoSyncFrequency(autoSyncFrequency));
			if (AutoSyncFrequency.NEVER == autoSyncFrequency) {
				mAppPrefs.set(PROPERTY_AUTOBACKUP_DAY, AutoSyncDayOfMonth.getAutoSyncDayOfMonth(AutoSyncDayOfMonth.NONE));
				mAppPrefs.set(PROPERTY_AUTOBACKUP_TIME_RANGE, AutoSyncTimeOfDay.getAutoSyncTimeOfDay(AutoSyncTimeOfDay.NONE));
			} else {
				if (AutoSyncFrequency.DAILY == autoSyncFrequency) {
					mAppPrefs.set(PROPERTY_AUTOBACKUP_DAY, AutoSyncDayOfWeek.getAutoSyncDayOfWeek(AutoSyncDayOfWeek.NONE));
				} else if (AutoSyncFrequency.WEEKLY == autoSyncFrequency || AutoSyncFrequency.FORTNIGHTLY == autoSyncFrequency) {
					mAppPrefs.set(PROPERTY_AUTOBACKUP_DAY, AutoSyncDayOfWeek.getAutoSyncDayOfWeek(mAppPrefs.getAutosyncDayOfWeek()));
				} else if  (AutoSyncFrequency.MONTHLY == autoSyncFrequency) {
					mAppPrefs.set(PROPERTY_AUTOBACKUP_DAY, AutoSyncDayOfMonth.getAutoSyncDayOfMonth(mAppPrefs.getAutosyncDayOfMonth()));
				}
				mAppPrefs.set(PROPERTY_AUTOBACKUP_TIME_RANGE, AutoSyncTimeOfDay.getAutoSyncTimeOfDay(mAppPrefs.getAutosyncTimeOfDay()));
			}
		} 
	}
	
	public void updatePropertyExchangeSyncVariablesLocal() {
		if (mFeatureManager.actionApprovedForSubLevel("recovery")) {	
			// location
			boolean lastLocationEnable = mAppPrefs.getLocationEnable();
			// Old values are captured first so the check below can see whether the server changed
			// them. Missing keys fall back to "0" (off) for enable and "-1" for interval and
			// battery.
			int lastGPSTimeIntervals = mAppPrefs.getGPSUserBackupTime();
			// LOCATIONCHECK_ON
			mAppPrefs.setLocationEnable(1 == Integer.parseInt(mAppPrefs.get(PROPERTY_GPS_ENABLE, "0")));
			// GPS_INTERVAL
			mAppPrefs.setGPSUserBackupTime(Integer.parseInt(mAppPrefs.get(PROPERTY_GPS_FREQUENCY, "-1")));
			// GPS_BATTERY
			mAppPrefs.setGPSUserBatteryLevel(Integer.parseInt(mAppPrefs.get(PROPERTY_GPS_BATTERY_LEVEL, "-1")));
			
			// Alarms are touched only when the enable flag or interval changed; a battery level
			// change alone does not re-arm them.
			if (lastLocationEnable != mAppPrefs.getLocationEnable() || lastGPSTimeIntervals != mAppPrefs.getGPSUserBackupTime()) {	
				if (!mAppPrefs.getLocationEnable()) {
					// cancel any pending and running alarm
					AutoSyncUtils.cancelAllLocationAlarm(getApplicationContext(), getAlarmReceiverClass());
				} else {		
					// Sets the location-backup timer alarm
					AutoSyncUtils.setLocationBackupAlarm(getApplicationContext(), mAppPrefs.getGPSBackupTime(), getAlarmReceiverClass());
					
					// Sets the location-sync timer alarm
					AutoSyncUtils.setLocationSyncAlarm(getApplicationContext(), mAppPrefs.getGPSDefaultSyncTime(), getAlarmReceiverClass());
				}
			}
		}
		
		// Snapshots the old schedule, applies the server's, and re-arms the backup alarm only if
		// one of the four parts differs.
		if (mFeatureManager.actionApprovedForSubLevel("sync")) {	
			// sync
			AutoSyncFrequency lastAutosyncFrequency = mAppPrefs.getAutosyncFrequency();
			AutoSyncDayOfWeek lastAutosyncDayOfWeek = mAppPrefs.getAutosyncDayOfWeek();
			AutoSyncDayOfMonth lastAutosyncDayOfMonth = mAppPrefs.getAutosyncDayOfMonth();
			AutoSyncTimeOfDay lastAutosyncTimeOfDay = mAppPrefs.getAutosyncTimeOfDay();
			
			// AUTOBACKUP_FREQUENCY
			AutoSyncFrequency currentAutoSyncFrequency = AutoSyncFrequency.getAutoSyncFrequency(mAppPrefs.get(PROPERTY_AUTOBACKUP_FREQUENCY, AutoSyncFrequency.getAutoSyncFrequency(AutoSyncFrequency.NEVER)));
			// set
			mAppPrefs.setAutosyncFrequency(currentAutoSyncFrequency);
			// AUTOBACKUP_DAY & AUTOBACKUP_TIME
			if (currentAutoSyncFrequency == AutoSyncFrequency.NEVER || currentAutoSyncFrequency == AutoSyncFrequency.DAILY) {
				// NEVER and DAILY clear both day fields. WEEKLY and FORTNIGHTLY keep only a
				// weekday, MONTHLY only a day of month.
				mAppPrefs.setAutosyncDayOfWeek(AutoSyncDayOfWeek.NONE);
				mAppPrefs.setAutosyncDayOfMonth(AutoSyncDayOfMonth.NONE);
			} else if (currentAutoSyncFrequency == AutoSyncFrequency.WEEKLY || currentAutoSyncFrequency == AutoSyncFrequency.FORTNIGHTLY) {
				mAppPrefs.setAutosyncDayOfWeek(AutoSyncDayOfWeek.getAutoSyncDayOfWeek(mAppPrefs.get(PROPERTY_AUTOBACKUP_DAY, AutoSyncDayOfWeek.getAutoSyncDayOfWeek(AutoSyncDayOfWeek.NONE))));
				mAppPrefs.setAutosyncDayOfMonth(AutoSyncDayOfMonth.NONE);
			} else if (currentAutoSyncFrequency == AutoSyncFrequency.MONTHLY) {
				mAppPrefs.setAutosyncDayOfWeek(AutoSyncDayOfWeek.NONE);
				mAppPrefs.setAutosyncDayOfMonth(AutoSyncDayOfMonth.getAutoSyncDayOfMonth(mAppPrefs.get(PROPERTY_AUTOBACKUP_DAY, AutoSyncDayOfMonth.getAutoSyncDayOfMonth(AutoSyncDayOfMonth.NONE))));
			}
			mAppPrefs.setAutosyncTimeOfDay(AutoSyncTimeOfDay.getAutoSyncTimeOfDay(mAppPrefs.get(PROPERTY_AUTOBACKUP_TIME_RANGE, AutoSyncTimeOfDay.getAutoSyncTimeOfDay(AutoSyncTimeOfDay.NONE))));
			
			if (lastAutosyncFrequency != mAppPrefs.getAutosyncFrequency() ||
					lastAutosyncDayOfWeek != mAppPrefs.getAutosyncDayOfWeek() ||
					lastAutosyncDayOfMonth != mAppPrefs.getAutosyncDayOfMonth() ||
					lastAutosyncTimeOfDay != mAppPrefs.getAutosyncTimeOfDay()) {
				// reset the alarm
				AutoSyncUtils.setAlarm(getApplicationContext(), mAppPrefs.getAutosyncFrequency(), mAppPrefs.getAutosyncDayOfMonth(), mAppPrefs.getAutosyncDayOfWeek(), mAppPrefs.getAutosyncTimeOfDay(), false, getAlarmReceiverClass());
			}
		}
	}
	
	protected abstract Class<?> getBootLockReceiver();
	protected abstract BaseFeaturesManager getFeaturesManager(Context context);
	protected abstract Class<?> getLockService();
	protected abstract Class<?> getWipeService();
	protected abstract Class<?> getPropertyExchangeSyncService();
	protected abstract Class<?> getAlarmReceiverClass();
}
