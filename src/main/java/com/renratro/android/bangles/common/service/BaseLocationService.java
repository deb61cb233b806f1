package com.renratro.android.bangles.common.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.renratro.android.bangles.common.exception.QueueException;
import com.renratro.android.bangles.common.utils.AutoSyncUtils;
import com.renratro.android.bangles.common.utils.SmsUtils;
import com.renratro.android.common.AppConstants;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.dao.LocationDao;
import com.renratro.android.domain.Location;
import com.renratro.android.exception.LocationException;
import com.renratro.android.util.ExceptionUtil;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Takes one location fix and stores it in the location history. The fix ends at the first reading
 * within the accuracy meters, after the accuracy count of readings, or at the accuracy timeout.
 * The next backup alarm backs off while the phone stays within the minimum distance. Starts that
 * arrive while a fix is pending join it, and every start's wake lock reference is released when
 * it ends. A start with "smsInvoked" queues a gpsrefresh ack. A scheduled start while the battery
 * is below the location check level takes no fix, and sets the next alarm.
 */
public abstract class BaseLocationService extends Service implements LocationListener {
	private static final Logger s_logger = LoggerFactory.getLogger(BaseLocationService.class);
	private static final String LOCK_NAME = BaseLocationService.class.getName();

	protected static PowerManager.WakeLock mLock = null;
	protected ApplicationPreferences mAppPrefs;

	private LocationManager mLocationManager;
	private final Handler mHandler = new Handler();
	private String mProvider;
	private android.location.Location mBestFix;
	private int mFixCount = 0;
	private int mStarts = 0;
	private boolean mSmsInvoked = false;

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			if (mBestFix == null) {
				mBestFix = mLocationManager.getLastKnownLocation(mProvider);
			}
			fixDone();
		}
	};

	public static synchronized PowerManager.WakeLock getLock(Context context) {
		if (mLock == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			mLock.setReferenceCounted(true);
		}
		return mLock;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAppPrefs = new ApplicationPreferences(this);
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		mSmsInvoked |= (intent != null && intent.getBooleanExtra(BaseSmsProcessorService.EXTRA_SMS_INVOKED, false));
		if (mStarts++ > 0) {
			return;
		}
		try {
			// A scheduled check waits while the battery is low; a locate request always takes its fix.
			Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (!mSmsInvoked && battery != null && battery.getIntExtra("level", 100) < mAppPrefs.getGPSBatteryLevel()) {
				s_logger.info("Battery below the location check level, no fix taken");
				fixDone();
				return;
			}
			mProvider = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			mLocationManager.requestLocationUpdates(mProvider, 0, 0, this);
			mHandler.postDelayed(mTimeout, mAppPrefs.getGPSAccuracyTimeout());
		} catch (Throwable t) {
			s_logger.error("Failed to request location updates", t);
			fixDone();
		}
	}

	@Override
	public void onLocationChanged(android.location.Location location) {
		mFixCount++;
		if (mBestFix == null || location.getAccuracy() < mBestFix.getAccuracy()) {
			mBestFix = location;
		}
		if (mBestFix.getAccuracy() <= mAppPrefs.getGPSAccuracyMeters() || mFixCount >= mAppPrefs.getGPSAccuracyCount()) {
			fixDone();
		}
	}

	private void fixDone() {
		mHandler.removeCallbacks(mTimeout);
		mLocationManager.removeUpdates(this);

		int status = SmsUtils.STATUS_FAILED;
		String content = "No location fix";
		boolean sameLocation = false;
		try {
			if (mBestFix != null) {
				Location location = toLocation(mBestFix);
				Location previous = new Location();
				previous.latitude = mAppPrefs.getGPSPreviousLat();
				previous.longitude = mAppPrefs.getGPSPreviousLng();
				sameLocation = location.distanceTo(previous) < mAppPrefs.getGPSMinimumDistance();
				// A locate request always stores the fix; a scheduled one only when the phone moved.
				if (!sameLocation || mSmsInvoked) {
					new LocationDao(this).saveLocation(location);
					mAppPrefs.setLastLocationTime(System.currentTimeMillis());
				}
				if (!sameLocation) {
					mAppPrefs.setGPSPreviousLat(location.latitude);
					mAppPrefs.setGPSPreviousLng(location.longitude);
				}
				status = sameLocation ? SmsUtils.STATUS_SAME_LOCATIONS : SmsUtils.STATUS_SUCCESS_LOCATIONS;
				content = location.toString();
			}
			reschedule(sameLocation);
		} catch (LocationException e) {
			s_logger.error("Failed to store location", e);
			status = SmsUtils.STATUS_FAILED;
			content = "Failed to store location: " + ExceptionUtil.getStackTraceAsString(e);
		}

		if (mSmsInvoked) {
			if (storeRecentEventsEnabled() && status != SmsUtils.STATUS_FAILED) {
				mAppPrefs.setLastRecoveryEvent(getSentLocationToServerString());
			}
			try {
				SmsUtils.queueAck(getApplicationContext(), SmsUtils.OPERATION_GPS_REFRESH, SmsUtils.getAckStatus(status), content);
			} catch (QueueException e) {
				s_logger.error("Failed to queue ack", e);
			}
		}

		PowerManager.WakeLock wakeLock = BaseLocationService.getLock(this);
		for (; mStarts > 0; mStarts--) {
			if (true == wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		mBestFix = null;
		mFixCount = 0;
		mSmsInvoked = false;
		stopSelf();
	}

	/**
	 * Backs off while the fixes stay within the minimum distance, or on every fix when the backoff
	 * setting is GPS_BACKOFF_ALL. The incremental algorithm adds the increment (minutes) per
	 * attempt and the exponential one doubles the interval; both stay within the maximum backoff.
	 */
	private void reschedule(boolean sameLocation) {
		int backupTime = mAppPrefs.getGPSBackupTime();
		int interval = backupTime;
		int alg = mAppPrefs.getGPSBackoffAlg();
		if (alg != AppConstants.GPS_ALG_NONE && (sameLocation || mAppPrefs.getGpsBackOff() == AppConstants.GPS_BACKOFF_ALL)) {
			int attempt = mAppPrefs.getGPSBackoffAttempt() + 1;
			mAppPrefs.setGPSBackoffAttempt(attempt);
			if (alg == AppConstants.GPS_ALG_INCREMENTAL) {
				interval = backupTime + attempt * mAppPrefs.getGPSBackoffIncrement();
			} else {
				interval = backupTime << Math.min(attempt, 16);
			}
			interval = Math.max(backupTime, Math.min(interval, mAppPrefs.getGPSMaxBackoffTime()));
		} else {
			mAppPrefs.setGPSBackoffAttempt(AppConstants.GPS_DEFAULT_BACKOFF_ATTEMP);
		}
		if (mAppPrefs.getLocationEnable()) {
			AutoSyncUtils.setLocationBackupAlarm(getApplicationContext(), interval, getAlarmReceiverClass());
		}
	}

	private static Location toLocation(android.location.Location fix) {
		Location location = new Location();
		location.provider = fix.getProvider();
		location.latitude = fix.getLatitude();
		location.longitude = fix.getLongitude();
		location.accuracy = fix.getAccuracy();
		location.altitude = fix.getAltitude();
		location.timestamp = fix.getTime();
		return location;
	}

	protected abstract Class<?> getAlarmReceiverClass();

	protected abstract Class<?> getBootLockReceiver();

	protected abstract Class<?> getLockService();

	protected abstract Class<?> getPropertyExchangeSyncService();

	protected abstract Class<?> getSmsAckService();

	protected abstract Class<?> getWipeService();

	protected abstract String getSentLocationToServerString();

	protected abstract boolean storeRecentEventsEnabled();
}
