/*
 * Persists the app's settings, counters, identifiers and server-supplied properties in one private
 * SharedPreferences file, and itself implements SharedPreferences by forwarding each interface
 * call to that file. Typed getters and setters funnel into the overloaded get and set helpers,
 * where the Java type of the default or value picks the overload and so decides whether a key is
 * stored as String, int, long, float or boolean. Each setter opens a fresh editor and commits
 * synchronously, so each call is its own write. Several string-stored values are parsed on read. A
 * few getters combine keys, such as the user-over-server fallbacks for the GPS interval and
 * battery level and the state bit that forces the autosync frequency to NEVER.
 */
package com.renratro.android.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.enums.ScheduledFrequency;
import com.renratro.android.enums.ScheduledTimeOfDay;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * A SharedPreferences whose interface methods all pass straight to the wrapped instance, so
 * callers can use it wherever the platform type is expected, including listener registration,
 * while also getting the typed accessors below.
 */
public class ApplicationPreferences implements SharedPreferences {

	/**
	 * Kept as a string and parsed as an int on read, like the other keys whose getters parse text.
	 */
	private static final String PROPERTY_EXCHANGE_COUNT_DOWN = "property_exchange_count_down";

	/**
	 * Key names are the on-disk identity of each value. Renaming a string here orphans the value
	 * already stored under the old name, and the getter then falls back to its default.
	 */
	private static final String GPS_BATCH_ENABLED = "gps_batchenabled";
	private static final String GPS_BACKOFF = "gps_backoff";
	private static final String GPS_PREVIOUS_LONGITUDE = "gps_previous_longitude";
	private static final String GPS_PREVIOUS_LATITUDE = "gps_previous_latitude";
	private static final String GPS_BACKOFF_ALG = "gps_alg";
	private static final String GPS_MAX_BACKOFF_TIME = "gps_maxbackofftime";
	private static final String GPS_BACKOFF_INCREMENT = "gps_incrementalinterval";
	private static final String GPS_BACKOFF_ATTEMPT = "gps_backoff_attempt";
	private static final String GPS_IGNORE_NBI = "gps_ignore_nbi";

	private static final String GPS_NBI_KEY = "gps_nbi_key";

	/**
	 * Holds an int written by setGPSUserBackupTime. -1 or absent means no user choice, which makes
	 * getGPSBackupTime fall back to the server value.
	 */
	public static final String GPS_USER_BACKUP_TIME_INTERVAL = "userGpsAutoSyncTime";
	
	/**
	 * Unlike the user key above, this one is stored as a string and parsed with Integer.valueOf.
	 */
	public static final String GPS_SERVER_BACKUP_TIME_INTERVAL = "DefaultGpsAutoSyncTime";
	private static final String GPS_SERVER_BATCH_TIME_INTERVAL = "gps_server_batch_time_interval";
	private static final String GPS_MINIMUM_DISTANCE = "GpsAccuracyRange";

	/**
	 * Both GPS times are stored as longs. getLastLocationTime and getNextLocationTime treat
	 * exactly -1 as unset.
	 */
	public static final String GPS_LAST_BACKUP_TIME = "gps_last_backup_time";
	public static final String GPS_NEXT_BACKUP_TIME = "gps_next_backup_time";

	public static final String GPS_USER_BATTERY_LEVEL = "userBatteryLevel";
	public static final String GPS_SERVER_BATTERY_LEVEL = "gps_batterylevel";

	public static final String GPS_LOCATION_ENABLED = "GpsLocationsEnabled";

	private static final String GPS_ACCURACY_TIMEOUT = "gps_accuracy_timeout";
	private static final String GPS_ACCURACY_COUNT = "gps_accuracy_count";
	private static final String GPS_ACCURACY_METERS = "gps_accuracy_meters";

	/**
	 * The file name passed to Context.getSharedPreferences. Every instance built from any Context
	 * of the same app opens the same file and sees the same data.
	 */
	private static final String SHARED_PREFERENCES_NAME = "my_contacts_backup";
	private static final String PASSWORD = "password";
	public static final String CONTACT_ENABLE = "contact_enable";
	private static final String CONTACT_VISIBLE = "contact_visible";

	public static final String CONTENT_ENABLE = "content_enable";
	private static final String CONTENT_VISIBLE = "content_visible";

	private static final String MAX_ALARM_TIMEOUT = "val_maxalarmtime";
	public static final String NEXT_SYNC_TIME = "next_sync_time";
	public static final String LOCATION_ENABLE = "location_enable";
	private static final String LOCATION_VISIBLE = "location_visible";

	/**
	 * An int bit mask. It is read and changed through getAppState, addAppState and removeAppState,
	 * and getAutosyncFrequency consults it.
	 */
	private static final String APPLICATION_STATE = "application_state";

	private static final String SUBSCRIPTION_LEVEL = "subscription_level";

	private static final String EMAIL = "email";

	private static final String LOGIN_COMPLETE = "login_done";

	private static final String SETUP_COMPLETE = "setup_done";

	private static final String INITIAL_SETUP_SYNC = "initial_sync";

	private static final String DEVICE_IDENTIFIER = "device_identifier";

	private static final String SYNC_CONTENT = "sync_content";

	private static final String SERVER_URL = "server_url";

	public static final String LAST_SYNC_TIME = "last_sync_time";
	private static final String AUTOSYNC_LASTBACKOFF = "autosync_last_backoff";
	private static final String AUTOSYNC_DAYOFWEEK = "autosync_dayofweek";
	private static final String AUTOSYNC_DAYOFMONTH = "autosync_dayofmonth";
	private static final String AUTOSYNC_FREQUENCY = "autosync_frequency";

	private static final String AUTOSYNC_TIMEOFDAY = "autosync_timeofday";
	public static final String NUM_CONTACTS_SAVED = "num_contacts_saved";

	public static final String TOTAL_NUM_IMAGES_SAVED = "total_num_images_saved";
	public static final String TOTAL_NUM_AUDIOS_SAVED = "total_num_audios_saved";
	public static final String TOTAL_NUM_VIDEOS_SAVED = "total_num_videos_saved";
	private static final String NUM_CONTACTS_CREATED_SERVER = "num_contacts_created_server";
	private static final String NUM_CONTACTS_UPDATED_SERVER = "num_contacts_updated_server";
	private static final String NUM_CONTACTS_DELETED_SERVER = "num_contacts_deleted_server";
	private static final String NUM_CONTACTS_CREATED_MOBILE = "num_contacts_created_mobile";
	private static final String NUM_CONTACTS_UPDATED_MOBILE = "num_contacts_updated_mobile";
	private static final String NUM_CONTACTS_DELETED_MOBILE = "num_contacts_deleted_mobile";

	private static final String NUM_IMAGES_CREATED_SERVER = "num_images_created_server";
	private static final String NUM_AUDIO_CREATED_SERVER = "num_audio_created_server";
	private static final String NUM_VIDEO_CREATED_SERVER = "num_video_created_server";
	private static final String NUM_IMAGES_DELETED_SERVER = "num_images_deleted_server";
	private static final String NUM_AUDIO_DELETED_SERVER = "num_audio_deleted_server";
	private static final String NUM_VIDEO_DELETED_SERVER = "num_video_deleted_server";
	private static final String NUM_IMAGES_CREATED_MOBILE = "num_images_created_mobile";
	private static final String NUM_AUDIO_CREATED_MOBILE = "num_audio_created_mobile";
	private static final String NUM_VIDEO_CREATED_MOBILE = "num_video_created_mobile";
	private static final String NUM_IMAGES_DELETED_MOBILE = "num_images_deleted_mobile";
	private static final String NUM_AUDIO_DELETED_MOBILE = "num_audio_deleted_mobile";
	private static final String NUM_VIDEO_DELETED_MOBILE = "num_video_deleted_mobile";

	private static final String ENDPOINT_IDENTIFIER = "endpoint_identifier";
	private static final String ACCOUNT_IDENTIFIER = "account_identifier";
	private static final String LAST_SAVED_VERSION = "last_saved_version";
	private static final String SMS_SENDER = "sms_sender";
	private static final String PHONENUMBER = "phonenumber";
	private static final String SECURE_SMS_HANDSHAKE_TOKEN = "handshake_token";
	private static final String ALLOW_SILENT_PROVISION = "allow_silent_provision";
	private static final String LOCK = "lock";
	private static final String LOCK_SLEEP = "lock_sleep";

	private static final String SYNC_SAVE_BATCH = "syncsavebatch";
	private static final String CONNECTED_BLUR_ACCOUNT_TYPE = "connectedbluraccounttype";
	private static final String UNCONNECTED_BLUR_ACCOUNT_TYPE = "unconnectedbluraccounttype";
	private static final String IGNORE_CONTACT_PHOTO = "IgnoreContactPhoto";

	// keys that BaseApplication's listener watches
	private static final String PERSISTENT_SERVER_URL = "persistent_server_url";
	private static final String SECURITY_SESSIONID = "security_sessionid";
	private static final String NEEDS_PROVISIONING = "needs-provisioning";

	// server properties, stored as strings by the property exchange
	private static final String ACCOUNT_LOCK_FEATURE = "account_lock_feature";
	private static final String MAX_UNLOCK_ATTEMPT = "max_unlock_attempt";
	private static final String CALL_CARE = "call_care";
	private static final String LOCK_ALARM_DELAY = "lock_alarm_delay";
	private static final String C2DM_SENDER = "c2dm_sender";
	private static final String C2DM_MESSAGE_KEY = "c2dm_message_key";
	private static final String UPGRADE_VERSION = "upgrade_version";
	private static final String UPGRADE_URL = "upgrade_url";
	private static final String BACKUP_COMPLETE = "backup_complete";
	private static final String CLOUD_CONTACTS_INSTRUCTION_URL = "cloud_contacts_instruction_url";
	private static final String EXCLUDE_ACCOUNT_TYPE = "exclude_account_type";
	private static final String EXCLUDE_SIM_ACCOUNT_NAME = "exclude_sim_account_name";
	private static final String EXCLUDE_SIM_ACCOUNT_TYPE = "exclude_sim_account_type";
	private static final String GMAIL_ACCOUNT_TYPE = "gmail_account_type";

	// client state
	private static final String PASSWORD_UNLOCK_ATTEMPT = "password_unlock_attempt";
	private static final String LAST_RECOVERY_EVENT = "last_recovery_event";
	private static final String CLOUD_CONTACTS_INSTRUCTION = "cloud_contacts_instruction";
	private static final String ENABLE_GLOBAL_SYNC_SETTINGS = "enable_global_sync_settings";
	private static final String SHOW_EMAIL = "show_email";

	// security settings, written at initial setup
	private static final String SECURITY_SCAN_FREQUENCY = "security_scan_frequency";
	private static final String SECURITY_SCAN_TIMEOFDAY = "security_scan_timeofday";
	private static final String SECURITY_PUSH_FREQUENCY = "security_push_frequency";
	private static final String SECURITY_IMMEDIATE_EVENTS = "security_immediate_events";
	private static final String SECURITY_SCHEDULED_EVENTS = "security_scheduled_events";
	private static final String SECURITY_AUTO_UPDATE = "security_auto_update";
	private static final String SECURITY_SCAN_MEDIA_CHANGED = "security_scan_media_changed";
	private static final String SECURITY_CLOUD_AV = "security_cloud_av";
	private static final String SECURITY_TRAY_ICON = "security_tray_icon";
	private static final String SECURITY_NOTIFY_DELETE = "security_notify_delete";
	private static final String SECURITY_NOTIFY_DOWNLOAD = "security_notify_download";
	private static final String SECURITY_SCAN_REALTIME = "security_scan_realtime";
	private static final String SAFEBROWSER_SETTING = "safebrowser_setting";
	private static final String AIRPLANE_LOCK = "airplane_lock";
	private static final String SCAN_MMS = "scan_mms";

	/**
	 * The single backing store. Every typed accessor reaches it only through the interface methods
	 * at the end of the class.
	 */
	private final SharedPreferences f_sharedPreferences;

	public static final String SERVER_PROPERTY_VALID_ACCOUNT_NAME = "ValidRawContactAccountName";
	public static final String SERVER_PROPERTY_VALID_ACCOUNT_TYPE = "ValidRawContactAccountType";
	public static final String SERVER_PROPERTY_DEFAULT_AUOTSYNC_INTERVAL_START = "auto_sched_start";
	public static final String SERVER_PROPERTY_DEFAULT_AUOTSYNC_INTERVAL_END = "auto_sched_end";

	/**
	 * MODE_PRIVATE limits the file to this app. Nothing is loaded here beyond obtaining the
	 * platform instance.
	 */
	public ApplicationPreferences(Context context) {
		f_sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Removes every key in the file, including identifiers, credentials, counters and state bits.
	 * Afterwards each getter returns its default, for example getInitialSetupSync returns true
	 * again. Returns the result of the synchronous commit.
	 */
	public boolean clearAll() {
		return this.edit().clear().commit();
	}

	public long getLockSleep() {
		// Stored as text. When unset, "100" parses to 100. Any non-numeric stored text makes
		// Long.parseLong throw NumberFormatException.
		return Long.parseLong(this.get(LOCK_SLEEP, "100"));
	}

	public boolean getLock() {
		return this.get(LOCK, false);
	}

	public void setLock(boolean set) {
		this.set(LOCK, set);
	}

	public String getLastSavedVersion() {
		// Returns the string "0" rather than null when nothing has been saved yet.
		return this.get(LAST_SAVED_VERSION, "0");
	}

	public void setLastSavedVersion(String last) {
		this.set(LAST_SAVED_VERSION, last);
	}

	public String getSmsSender() {
		return this.get(SMS_SENDER, null);
	}

	public void setSmsSender(String sender) {
		this.set(SMS_SENDER, sender);
	}

	/**
	 * Reads any key as a String, which is how the property exchange stores server properties. Per
	 * SharedPreferences, a key that was written with a non-string type throws ClassCastException
	 * here.
	 */
	public String getServerProperty(final String attributeName) {
		return this.get(attributeName, null);
	}

	/**
	 * -1 signals that no backoff has been recorded. clearLastBackoff removes the key, so this
	 * returns -1 again afterwards.
	 */
	public int getLastBackoff() {
		return this.get(AUTOSYNC_LASTBACKOFF, -1);
	}

	public void clearLastBackoff() {
		this.edit().remove(AUTOSYNC_LASTBACKOFF).commit();
	}

	public void setLastBackoff(int lastBackoff) {
		this.set(AUTOSYNC_LASTBACKOFF, lastBackoff);
	}

	/**
	 * This and the following count getters read ints with default 0. The setters overwrite the
	 * value rather than add to it, so callers that want a running total must read, add and set.
	 */
	public int getNumContactsSaved() {
		return this.get(NUM_CONTACTS_SAVED, 0);
	}

	public void setNumContactsSaved(int numContacts) {
		this.set(NUM_CONTACTS_SAVED, numContacts);
	}

	/**
	 * Server and mobile counters for created, updated and deleted contacts are separate keys.
	 * Changing one never touches another.
	 */
	public int getNumContactsCreatedInServer() {
		return this.get(NUM_CONTACTS_CREATED_SERVER, 0);
	}

	public void setNumContactsCreatedInServer(int num) {
		this.set(NUM_CONTACTS_CREATED_SERVER, num);
	}

	public int getNumContactsUpdatedInServer() {
		return this.get(NUM_CONTACTS_UPDATED_SERVER, 0);
	}

	public void setNumContactsUpdatedInServer(int num) {
		this.set(NUM_CONTACTS_UPDATED_SERVER, num);
	}

	public int getNumContactsDeletedInServer() {
		return this.get(NUM_CONTACTS_DELETED_SERVER, 0);
	}

	public void setNumContactsDeletedInServer(int num) {
		this.set(NUM_CONTACTS_DELETED_SERVER, num);
	}

	public int getNumContactsCreatedInMobile() {
		return this.get(NUM_CONTACTS_CREATED_MOBILE, 0);
	}

	public void setNumContactsCreatedInMobile(int num) {
		this.set(NUM_CONTACTS_CREATED_MOBILE, num);
	}

	public int getNumContactsUpdatedInMobile() {
		return this.get(NUM_CONTACTS_UPDATED_MOBILE, 0);
	}

	public void setNumContactsUpdatedInMobile(int num) {
		this.set(NUM_CONTACTS_UPDATED_MOBILE, num);
	}

	public int getNumContactsDeletedInMobile() {
		return this.get(NUM_CONTACTS_DELETED_MOBILE, 0);
	}

	public void setNumContactsDeletedInMobile(int num) {
		this.set(NUM_CONTACTS_DELETED_MOBILE, num);
	}

	/**
	 * Media counters follow the same int read-with-0 and overwrite pattern as the contact counters
	 * above.
	 */
	public int getNumImagesSaved() {
		return this.get(TOTAL_NUM_IMAGES_SAVED, 0);
	}

	public void setNumImagesSaved(int num) {
		this.set(TOTAL_NUM_IMAGES_SAVED, num);
	}

	public int getNumAudiosSaved() {
		return this.get(TOTAL_NUM_AUDIOS_SAVED, 0);
	}

	public void setNumAudiosSaved(int num) {
		this.set(TOTAL_NUM_AUDIOS_SAVED, num);
	}

	public int getNumVideosSaved() {
		return this.get(TOTAL_NUM_VIDEOS_SAVED, 0);
	}

	public void setNumVideosSaved(int num) {
		this.set(TOTAL_NUM_VIDEOS_SAVED, num);
	}

	public int getNumImagesCreatedInServer() {
		return this.get(NUM_IMAGES_CREATED_SERVER, 0);
	}

	public void setNumImagesCreatedInServer(int num) {
		this.set(NUM_IMAGES_CREATED_SERVER, num);
	}

	public int getNumAudiosCreatedInServer() {
		return this.get(NUM_AUDIO_CREATED_SERVER, 0);
	}

	public void setNumAudiosCreatedInServer(int num) {
		this.set(NUM_AUDIO_CREATED_SERVER, num);
	}

	public int getNumVideoCreatedInServer() {
		return this.get(NUM_VIDEO_CREATED_SERVER, 0);
	}

	public void setNumVideoCreatedInServer(int num) {
		this.set(NUM_VIDEO_CREATED_SERVER, num);
	}

	public int getNumImagesCreatedInMobile() {
		return this.get(NUM_IMAGES_CREATED_MOBILE, 0);
	}

	public void setNumImagesCreatedInMobile(int num) {
		this.set(NUM_IMAGES_CREATED_MOBILE, num);
	}

	public int getNumAudiosCreatedInMobile() {
		return this.get(NUM_AUDIO_CREATED_MOBILE, 0);
	}

	public void setNumAudiosCreatedInMobile(int num) {
		this.set(NUM_AUDIO_CREATED_MOBILE, num);
	}

	public int getNumVideoCreatedInMobile() {
		return this.get(NUM_VIDEO_CREATED_MOBILE, 0);
	}

	public void setNumVideoCreatedInMobile(int num) {
		this.set(NUM_VIDEO_CREATED_MOBILE, num);
	}

	public int getNumImagesDeletedInServer() {
		return this.get(NUM_IMAGES_DELETED_SERVER, 0);
	}

	public void setNumImagesDeletedInServer(int num) {
		this.set(NUM_IMAGES_DELETED_SERVER, num);
	}

	public int getNumAudiosDeletedInServer() {
		return this.get(NUM_AUDIO_DELETED_SERVER, 0);
	}

	public void setNumAudiosDeletedInServer(int num) {
		this.set(NUM_AUDIO_DELETED_SERVER, num);
	}

	public int getNumVideoDeletedInServer() {
		return this.get(NUM_VIDEO_DELETED_SERVER, 0);
	}

	public void setNumVideoDeletedInServer(int num) {
		this.set(NUM_VIDEO_DELETED_SERVER, num);
	}

	public int getNumImagesDeletedInMobile() {
		return this.get(NUM_IMAGES_DELETED_MOBILE, 0);
	}

	public void setNumImagesDeletedInMobile(int num) {
		this.set(NUM_IMAGES_DELETED_MOBILE, num);
	}

	public int getNumAudiosDeletedInMobile() {
		return this.get(NUM_AUDIO_DELETED_MOBILE, 0);
	}

	public void setNumAudiosDeletedInMobile(int num) {
		this.set(NUM_AUDIO_DELETED_MOBILE, num);
	}

	public int getNumVideoDeletedInMobile() {
		return this.get(NUM_VIDEO_DELETED_MOBILE, 0);
	}

	public void setNumVideoDeletedInMobile(int num) {
		this.set(NUM_VIDEO_DELETED_MOBILE, num);
	}

	public String getAccountIdentifier() {
		return this.get(ACCOUNT_IDENTIFIER, null);
	}

	/**
	 * Returns whether the synchronous commit succeeded, as do the other setters declared boolean.
	 */
	public boolean setAccountIdentifier(String accountIdentifier) {
		return this.set(ACCOUNT_IDENTIFIER, accountIdentifier);
	}

	public String getEndpointIdentifier() {
		return this.get(ENDPOINT_IDENTIFIER, null);
	}

	public boolean setEndpointIdentifier(String endpointIdentifier) {
		return this.set(ENDPOINT_IDENTIFIER, endpointIdentifier);
	}

	public String getEmail() {
		return this.get(EMAIL, null);
	}

	public void setEmail(String email) {
		this.set(EMAIL, email);
	}

	public AutoSyncDayOfMonth getAutosyncDayOfMonth() {
		// The enum is stored by its name(). A stored text that is not a constant name makes
		// Enum.valueOf throw IllegalArgumentException. When unset, NONE is returned.
		return AutoSyncDayOfMonth.valueOf(this.get(AUTOSYNC_DAYOFMONTH, AutoSyncDayOfMonth.NONE.name()));
	}

	public boolean setAutosyncDayOfMonth(AutoSyncDayOfMonth value) {
		return this.set(AUTOSYNC_DAYOFMONTH, value.name());
	}

	public boolean setLoginComplete(boolean value) {
		return this.set(LOGIN_COMPLETE, value);
	}

	public boolean getLoginComplete() {
		return this.get(LOGIN_COMPLETE, false);
	}

	public boolean setSetupComplete(boolean value) {
		return this.set(SETUP_COMPLETE, value);
	}

	public boolean getSetupComplete() {
		return this.get(SETUP_COMPLETE, false);
	}

	/**
	 * Defaults to true, so a fresh or cleared file reports that the initial sync is still pending
	 * until someone sets it to false.
	 */
	public boolean getInitialSetupSync() {
		return this.get(INITIAL_SETUP_SYNC, true);
	}

	public void setInitialSetupSync(boolean value) {
		this.set(INITIAL_SETUP_SYNC, value);
	}

	/**
	 * This and the next two setters store the enum's name() so the getters can rebuild it with
	 * valueOf.
	 */
	public boolean setAutosyncFrequency(AutoSyncFrequency value) {
		return this.set(AUTOSYNC_FREQUENCY, value.name());
	}

	public boolean setAutosyncDayOfWeek(AutoSyncDayOfWeek value) {
		return this.set(AUTOSYNC_DAYOFWEEK, value.name());
	}

	public boolean setAutosyncTimeOfDay(AutoSyncTimeOfDay value) {
		return this.set(AUTOSYNC_TIMEOFDAY, value.name());
	}

	public boolean setLastSyncTime(Date value) {
		// Stores the Date as epoch milliseconds in a long. A null Date throws NullPointerException
		// on getTime().
		return this.set(LAST_SYNC_TIME, value.getTime());
	}

	public boolean setNextSyncTime(Date value) {
		return this.set(NEXT_SYNC_TIME, value.getTime());
	}

	public AutoSyncFrequency getAutosyncFrequency() {
		String freq;
		// Reads the state first so that the wipe bit overrides whatever frequency the user saved.
		// The saved value stays in place and returns once the bit is removed.
		int state = this.getAppState();

		// state bit 0x10 forces autosync off
		if ((state & AppConstants.STATE_WIPE) == AppConstants.STATE_WIPE) {
			freq = AutoSyncFrequency.NEVER.name();
		} else {
			freq = this.get(AUTOSYNC_FREQUENCY, AutoSyncFrequency.NEVER.name());
		}

		// NEVER is both the override and the default when unset. An unknown stored name throws
		// IllegalArgumentException from valueOf.
		return AutoSyncFrequency.valueOf(freq);
	}

	public AutoSyncDayOfWeek getAutosyncDayOfWeek() {
		return AutoSyncDayOfWeek.valueOf(this.get(AUTOSYNC_DAYOFWEEK, AutoSyncDayOfWeek.NONE.name()));
	}

	public AutoSyncTimeOfDay getAutosyncTimeOfDay() {
		return AutoSyncTimeOfDay.valueOf(this.get(AUTOSYNC_TIMEOFDAY, AutoSyncTimeOfDay.NONE.name()));
	}

	public Date getLastSyncTime() {
		// Any stored value above -1 becomes a Date, including 0, which gives the epoch. Anything
		// of -1 or below gives null.
		long time = this.get(LAST_SYNC_TIME, -1L);
		Date retVal = null;
		if (time > -1) {
			retVal = new Date(time);
		}
		return retVal;
	}

	public Date getNextSyncTime() {
		// Uses the same above -1 test as getLastSyncTime, so an unset key gives null.
		long time = this.get(NEXT_SYNC_TIME, -1L);
		Date retVal = null;
		if (time > -1) {
			retVal = new Date(time);
		}
		return retVal;
	}

	public void setLastLocationTime(long time) {
		this.set(GPS_LAST_BACKUP_TIME, time);
	}

	public Date getLastLocationTime() {
		// Unlike the sync-time getters, only exactly -1 means unset here. A stored -5 would still
		// produce a Date.
		long time = this.get(GPS_LAST_BACKUP_TIME, -1L);
		Date value = null;
		if (time != -1) {
			value = new Date(time);
		}
		return value;
	}

	public void setNextLocationTime(long time) {
		this.set(GPS_NEXT_BACKUP_TIME, time);
	}

	public Date getNextLocationTime() {
		long time = this.get(GPS_NEXT_BACKUP_TIME, -1L);
		Date value = null;
		if (time != -1) {
			value = new Date(time);
		}
		return value;
	}

	public boolean setServerUrl(String value) {
		return this.set(SERVER_URL, value);
	}

	public String getServerUrl() {
		return this.get(SERVER_URL, null);
	}

	public String getPhoneNumber() {
		return this.get(PHONENUMBER, null);
	}

	public boolean setPhoneNumber(String value) {
		return this.set(PHONENUMBER, value);
	}

	public String getHandshakeToken() {
		return this.get(SECURE_SMS_HANDSHAKE_TOKEN, null);
	}

	public boolean setHandshakeToken(String value) {
		return this.set(SECURE_SMS_HANDSHAKE_TOKEN, value);
	}

	public boolean setDeviceIdentifier(String deviceIdentifier) {
		return this.set(DEVICE_IDENTIFIER, deviceIdentifier);
	}

	public String getDeviceIdentifier() {
		return this.get(DEVICE_IDENTIFIER, null);
	}

	public boolean setPassword(String value) {
		return this.set(PASSWORD, value);
	}

	public String getPassword() {
		return this.get(PASSWORD, null);
	}

	public void setGPSDetaultSyncTime(long value) {
		// Written as text so getGPSDefaultSyncTime can parse it. The method name spelling stays as
		// it is because callers use it.
		this.set(GPS_SERVER_BATCH_TIME_INTERVAL, String.valueOf(value));
	}

	public long getGPSDefaultSyncTime() {
		// When unset, the string "3600000" parses to 3600000L.
		return Long.parseLong(this.get(GPS_SERVER_BATCH_TIME_INTERVAL, "3600000"));
	}

	public void setGPSServerBackupTime(int value) {
		this.set(GPS_SERVER_BACKUP_TIME_INTERVAL, String.valueOf(value));
	}

	public int getGPSServerBackupTime() {
		// Integer.valueOf returns an Integer that is unboxed to int. When unset, "15" gives 15.
		return Integer.valueOf(this.get(GPS_SERVER_BACKUP_TIME_INTERVAL, "15"));
	}

	public void setGPSMinimumDistance(int value) {
		// This and the next setters store the int as text because their getters read with
		// getString and parse. Writing an int directly under these keys would make those getters
		// throw ClassCastException.
		this.set(GPS_MINIMUM_DISTANCE, String.valueOf(value));
	}

	public int getGPSMinimumDistance() {
		return Integer.valueOf(this.get(GPS_MINIMUM_DISTANCE, "50"));
	}

	public void setGPSMaxBackoffTime(int value) {
		this.set(GPS_MAX_BACKOFF_TIME, String.valueOf(value));
	}

	public int getGPSMaxBackoffTime() {
		return Integer.valueOf(this.get(GPS_MAX_BACKOFF_TIME, "60"));
	}

	public void setGPSBackoffIncrement(int value) {
		this.set(GPS_BACKOFF_INCREMENT, String.valueOf(value));
	}

	public int getGPSBackoffIncrement() {
		return Integer.valueOf(this.get(GPS_BACKOFF_INCREMENT, "10"));
	}

	public void setGPSBackoffAlg(int value) {
		// Unlike its neighbours, the backoff algorithm is stored as a native int, default 2, so it
		// must not be written as text.
		this.set(GPS_BACKOFF_ALG, value);
	}

	public int getGPSBackoffAlg() {
		return this.get(GPS_BACKOFF_ALG, 2);
	}

	public void setGpsBackOff(int val) {
		this.set(GPS_BACKOFF, val);
	}

	public int getGpsBackOff() {
		return this.get(GPS_BACKOFF, AppConstants.GPS_BACKOFF_ALL);
	}

	public void setGPSPreviousLat(double value) {
		// Double.toHexString keeps every bit of the double, so getGPSPreviousLat returns exactly
		// the value stored, with no decimal rounding.
		this.set(GPS_PREVIOUS_LATITUDE, Double.toHexString(value));
	}

	public double getGPSPreviousLat() {
		// When unset, the hex literal "-0x1.0p0" parses to -1.0.
		return Double.parseDouble(this.get(GPS_PREVIOUS_LATITUDE, "-0x1.0p0"));
	}

	public void setGPSPreviousLng(double value) {
		this.set(GPS_PREVIOUS_LONGITUDE, Double.toHexString(value));
	}

	public double getGPSPreviousLng() {
		return Double.parseDouble(this.get(GPS_PREVIOUS_LONGITUDE, "-0x1.0p0"));
	}

	public int getGPSAccuracyCount() {
		// These three accuracy settings are stored as text and parsed. Their defaults are 10 and
		// 50 as int and 60000 as long.
		return Integer.parseInt(this.get(GPS_ACCURACY_COUNT, "10"));
	}

	public int getGPSAccuracyMeters() {
		return Integer.parseInt(this.get(GPS_ACCURACY_METERS, "50"));
	}

	public long getGPSAccuracyTimeout() {
		return Long.parseLong(this.get(GPS_ACCURACY_TIMEOUT, "60000"));
	}

	public void resetGPSBackoffSettings() {
		// Writes the increment as text, matching getGPSBackoffIncrement, and the attempt counter
		// through the int overload. Each write is a separate commit.
		this.set(GPS_BACKOFF_INCREMENT, "10");
		this.set(GPS_BACKOFF_ATTEMPT, AppConstants.GPS_DEFAULT_BACKOFF_ATTEMP);
	}

	public void setGPSUserBackupTime(int value) {
		this.set(GPS_USER_BACKUP_TIME_INTERVAL, value);
	}

	public int getGPSUserBackupTime() {
		// -1 means the user has not chosen, and getGPSBackupTime treats any value of -1 or below
		// that way.
		return this.get(GPS_USER_BACKUP_TIME_INTERVAL, -1);
	}

	public void setGPSBackoffAttempt(int value) {
		this.set(GPS_BACKOFF_ATTEMPT, value);
	}

	public int getGPSBackoffAttempt() {
		// When nothing is stored, the default from AppConstants is returned.
		return this.get(GPS_BACKOFF_ATTEMPT, AppConstants.GPS_DEFAULT_BACKOFF_ATTEMP);
	}

	public int getGPSServerBatteryLevel() {
		// The server level is text, parsed with default "10". The user level below is a native
		// int, default -1.
		return Integer.valueOf(this.get(GPS_SERVER_BATTERY_LEVEL, "10"));
	}

	public void setGPSServerBatteryLevel(int value) {
		this.set(GPS_SERVER_BATTERY_LEVEL, String.valueOf(value));
	}

	public int getGPSUserBatteryLevel() {
		return this.get(GPS_USER_BATTERY_LEVEL, -1);
	}

	public void setGPSUserBatteryLevel(int value) {
		this.set(GPS_USER_BATTERY_LEVEL, value);
	}

	public String getSubscriptionLevel() {
		// The subscription level is text. getSubLevel parses it as a long, so it must stay
		// numeric.
		return this.get(SUBSCRIPTION_LEVEL, "1");
	}

	public boolean setSubscriptionLevel(String value) {
		return this.set(SUBSCRIPTION_LEVEL, value);
	}

	public int getGPSBackupTime() {
		// The user choice wins when set. For example, user unset gives -1, which falls back to the
		// server "15" and returns 15, while a user value of 30 returns 30. A user value of 0 also
		// wins, because 0 is not below or equal to -1.
		int value = this.getGPSUserBackupTime();
		if (value <= -1) {
			value = this.getGPSServerBackupTime();
		}
		return value;
	}

	public int getGPSBatteryLevel() {
		// Same fallback as getGPSBackupTime. User unset gives -1, which falls back to the server
		// level "10" and returns 10.
		int value = this.getGPSUserBatteryLevel();
		if (value <= -1) {
			value = this.getGPSServerBatteryLevel();
		}
		return value;
	}

	public int getPropertyExchangeCountDown() {
		// Stored as text, with default "50" giving 50.
		return Integer.valueOf(this.get(PROPERTY_EXCHANGE_COUNT_DOWN, "50"));
	}

	public void setPropertyExchangeCountDown(int count) {
		this.set(PROPERTY_EXCHANGE_COUNT_DOWN, String.valueOf(count));
	}

	public int getAppState() {
		// Returns AppConstants.STATE_NORMAL when no state has been stored.
		return this.get(APPLICATION_STATE, AppConstants.STATE_NORMAL);
	}

	public void setAppState(int state) {
		this.set(APPLICATION_STATE, state);
	}

	public void addAppState(int state) {
		// Sets bits without clearing others. For example, state 0x01 with 0x10 added becomes 0x11,
		// and calling it again leaves 0x11.
		this.setAppState(this.getAppState() | state);
	}

	public void removeAppState(int state) {
		// Clears only the given bits. For example, 0x11 with 0x10 removed becomes 0x01, and
		// removing a bit that is not set changes nothing.
		this.setAppState(this.getAppState() & ~state);
	}

	public int getSyncContent() {
		// A bit mask of content kinds to sync, defaulting to 1 when unset.
		return this.get(SYNC_CONTENT, 1);
	}

	public void setSyncContent(int values) {
		this.set(SYNC_CONTENT, values);
	}

	public void addSyncContent(int content) {
		// Same OR / AND-NOT pattern as the app state. For example, 1 with 2 added is 3, and 3 with
		// 1 removed is 2.
		this.setSyncContent(this.getSyncContent() | content);
	}

	public void removeSyncContent(int content) {
		this.setSyncContent(this.getSyncContent() & ~content);
	}

	public void setMaxAlarmTimeout(long value) {
		this.set(MAX_ALARM_TIMEOUT, String.valueOf(value));
	}

	public long getMaxAlarmTimeout() {
		// Stored in seconds as text and returned in milliseconds. Unset gives 180 * 1000 = 180000.
		return Long.valueOf(this.get(MAX_ALARM_TIMEOUT, "180")) * 1000;
	}

	public boolean getContactEnable() {
		// Boolean.valueOf(String) yields true only for "true", in any letter case. Any other text
		// yields false. These flags default to "true" for contacts and "false" for content.
		return Boolean.valueOf(this.get(CONTACT_ENABLE, "true"));
	}

	public boolean getContactVisible() {
		return Boolean.valueOf(this.get(CONTACT_VISIBLE, "true"));
	}

	public boolean getContentEnable() {
		return Boolean.valueOf(this.get(CONTENT_ENABLE, "false"));
	}

	public boolean getContentVisible() {
		return Boolean.valueOf(this.get(CONTENT_VISIBLE, "false"));
	}

	public void setLocationEnable(boolean enabled) {
		// Stored as the text "true" or "false" so getLocationEnable can read it with getString.
		// Writing a native boolean here would make that getter throw ClassCastException.
		this.set(LOCATION_ENABLE, String.valueOf(enabled));
	}

	public boolean getLocationEnable() {
		String value = this.get(LOCATION_ENABLE, "false");
		return Boolean.parseBoolean(value);
	}

	public boolean getAllowSilentProvision() {
		// Defaults to true, so silent provisioning is allowed unless the stored text says
		// otherwise.
		return Boolean.valueOf(this.get(ALLOW_SILENT_PROVISION, "true"));
	}

	public String getGpsNbiKey() {
		return this.get(GPS_NBI_KEY, "YOUR_GPS_NBI_KEY");
	}

	public boolean getGpsIgnoreNbi() {
		return Boolean.valueOf(this.get(GPS_IGNORE_NBI, "false"));
	}

	public void setAllowSilentProvision(boolean value) {
		this.set(ALLOW_SILENT_PROVISION, Boolean.toString(value));
	}

	public int getSyncSaveBatch() {
		// Stored as text and parsed. Unset gives 50.
		return Integer.parseInt(this.get(SYNC_SAVE_BATCH, "50"));
	}

	public String getConnectedBlurAccountType() {
		return this.get(CONNECTED_BLUR_ACCOUNT_TYPE, null);
	}

	public String getUnConnectedBlurAccountType() {
		return this.get(UNCONNECTED_BLUR_ACCOUNT_TYPE, null);
	}

	/**
	 * Stored as a string. Only "true", in any case, gives true; a missing value or any other text
	 * gives false.
	 */
	public boolean getIgnoreContactPhoto() {
		return Boolean.parseBoolean(this.get(IGNORE_CONTACT_PHOTO, "false"));
	}

	public String getPersistentUrl() {
		return this.get(PERSISTENT_SERVER_URL, null);
	}

	public String getSessionId() {
		return this.get(SECURITY_SESSIONID, null);
	}

	public void setSessionId(String sessionId) {
		this.set(SECURITY_SESSIONID, sessionId);
	}

	/**
	 * Sent as the "needs-provisioning" header while it is set.
	 */
	public String getNeedsProvisioning() {
		return this.get(NEEDS_PROVISIONING, null);
	}

	/**
	 * The subscription bit mask (AppConstants.FEATURE_*), kept in the server property
	 * "subscription_level" as a string. The default is 1, backup only.
	 */
	public long getSubLevel() {
		// Any non-numeric subscription text makes Long.parseLong throw NumberFormatException.
		return Long.parseLong(this.getSubscriptionLevel());
	}

	/**
	 * A null level leaves the stored one as it is.
	 */
	public void setSubLevel(Long level) {
		if (level != null) {
			this.setSubscriptionLevel(String.valueOf(level));
		}
	}

	public boolean getAccountLockFeature() {
		return Boolean.valueOf(this.get(ACCOUNT_LOCK_FEATURE, "false"));
	}

	public int getMaxUnlockAttempt() {
		// Stored as text, default "5". getNoOfpasswordUnlockAttempt uses this as its fallback.
		return Integer.parseInt(this.get(MAX_UNLOCK_ATTEMPT, "5"));
	}

	/**
	 * The unlock attempts left. Unset, it is the maximum.
	 */
	public int getNoOfpasswordUnlockAttempt() {
		// Java evaluates getMaxUnlockAttempt before the lookup, even when attempts are already
		// stored, so a non-numeric maximum throws there. The stored attempts themselves are a
		// native int.
		return this.get(PASSWORD_UNLOCK_ATTEMPT, this.getMaxUnlockAttempt());
	}

	public void setNoOfpasswordUnlockAttempt(int attempts) {
		this.set(PASSWORD_UNLOCK_ATTEMPT, attempts);
	}

	public String getCallCare() {
		return this.get(CALL_CARE, null);
	}

	public String getLastRecoveryEvent() {
		return this.get(LAST_RECOVERY_EVENT, null);
	}

	public void setLastRecoveryEvent(String event) {
		this.set(LAST_RECOVERY_EVENT, event);
	}

	/**
	 * The lock alarm's repeat interval in ms. The default is "60000".
	 */
	public long getLockAlarmDelay() {
		// Parsed with Long.parseLong. Unset gives 60000L.
		return Long.parseLong(this.get(LOCK_ALARM_DELAY, "60000"));
	}

	/**
	 * Null, so the handshake token is used, unless the server names a sender and the SDK has
	 * C2DM (Froyo and later).
	 */
	public String getC2DMSenderIdentifier(int sdkVersion) {
		// Older SDK levels get null regardless of what is stored.
		if (sdkVersion < AppConstants.FROYO) {
			return null;
		}
		return this.get(C2DM_SENDER, null);
	}

	public String getC2DMMessageKey() {
		// Defaults to "message" when the server has not supplied a key.
		return this.get(C2DM_MESSAGE_KEY, "message");
	}

	/**
	 * True when the server names a version other than the running one.
	 */
	public boolean isApplicationUpgradeAvailable(String currentVersion) {
		String version = this.get(UPGRADE_VERSION, null);
		// For example, stored "2.1" with current "2.0" gives true, while stored "2.0" with current
		// "2.0" gives false. An unset or empty stored version always gives false. A null current
		// version with a non-empty stored one gives true, because equals(null) is false.
		return version != null && version.length() > 0 && !version.equals(currentVersion);
	}

	public String getUpgradeURL(String defaultUrl) {
		// Falls back to the caller's own default when the server has not sent one.
		return this.get(UPGRADE_URL, defaultUrl);
	}

	public boolean isStubApplication() {
		// The key name comes from AppConstants rather than from this class. It is stored as a
		// native boolean, default false.
		return this.get(AppConstants.STUB_APPLICATION, false);
	}

	public void setStubApplication(boolean stub) {
		this.set(AppConstants.STUB_APPLICATION, stub);
	}

	public boolean getBackupComplete() {
		// Server property text, so it is read as a string and converted rather than with
		// getBoolean.
		return Boolean.valueOf(this.get(BACKUP_COMPLETE, "false"));
	}

	public void setCloudContactsRestoreInstruction(boolean show) {
		// A native boolean client flag, default false, unlike the string-valued server flags.
		this.set(CLOUD_CONTACTS_INSTRUCTION, show);
	}

	public boolean showCloudContactsRestoreInstruction() {
		return this.get(CLOUD_CONTACTS_INSTRUCTION, false);
	}

	public String getCloudContactsInstructionUrl() {
		// Returns an empty string, not null, when unset.
		return this.get(CLOUD_CONTACTS_INSTRUCTION_URL, "");
	}

	/**
	 * Comma-separated account types left out of the sync; null or "" leaves none out.
	 */
	public String getExcludeAccountType() {
		return this.get(EXCLUDE_ACCOUNT_TYPE, null);
	}

	/**
	 * The SIM account left out of the sync, or null when the server names none.
	 */
	public SimContact getExcludeAccountSimContact() {
		// Either part alone is enough to build the result, so the returned SimContact may carry a
		// null name or a null type.
		String name = this.get(EXCLUDE_SIM_ACCOUNT_NAME, null);
		String type = this.get(EXCLUDE_SIM_ACCOUNT_TYPE, null);
		if (name == null && type == null) {
			return null;
		}
		return new SimContact(name, type);
	}

	public String getGMailAccountType() {
		return this.get(GMAIL_ACCOUNT_TYPE, "com.google");
	}

	/**
	 * True while master sync was switched off by the app and must be switched on again.
	 */
	public boolean getEnableGlobalSyncSettings() {
		return this.get(ENABLE_GLOBAL_SYNC_SETTINGS, false);
	}

	public void setEnableGlobalSyncSettings(boolean enable) {
		this.set(ENABLE_GLOBAL_SYNC_SETTINGS, enable);
	}

	public boolean getShowEmail() {
		return this.get(SHOW_EMAIL, false);
	}

	public void setShowEmail(boolean show) {
		this.set(SHOW_EMAIL, show);
	}

	public void setSecurityServerUrl(String url) {
		// These two keys come from AppConstants and are written as plain strings.
		this.set(AppConstants.CONFIG_SECURITYSERVERURL, url);
	}

	public void setSafeBrowserUrl(String url) {
		this.set(AppConstants.SAFEBROWSER_SERVERURL, url);
	}

	public void setSecurityScanFrequency(ScheduledFrequency value) {
		// Enum values are stored by name(), in the same way as the autosync settings.
		this.set(SECURITY_SCAN_FREQUENCY, value.name());
	}

	public void setSecurityScanTimeOfDay(ScheduledTimeOfDay value) {
		this.set(SECURITY_SCAN_TIMEOFDAY, value.name());
	}

	public void setSecurityPushFrequency(ScheduledFrequency value) {
		this.set(SECURITY_PUSH_FREQUENCY, value.name());
	}

	public void setSecurityImmediateEventList(String events) {
		this.set(SECURITY_IMMEDIATE_EVENTS, events);
	}

	public void setSecurityScheduledEventList(String events) {
		this.set(SECURITY_SCHEDULED_EVENTS, events);
	}

	/**
	 * The security flags below are native booleans, so any reader must use getBoolean rather than
	 * parse text.
	 */
	public void setSecurityAutoUpdate(boolean value) {
		this.set(SECURITY_AUTO_UPDATE, value);
	}

	public void setSecurityScanIfMediaChanged(boolean value) {
		this.set(SECURITY_SCAN_MEDIA_CHANGED, value);
	}

	public void setSecurityCloudAV(boolean value) {
		this.set(SECURITY_CLOUD_AV, value);
	}

	public void setSecurityTrayIcon(boolean value) {
		this.set(SECURITY_TRAY_ICON, value);
	}

	public void setSecurityNotifyDelete(boolean value) {
		this.set(SECURITY_NOTIFY_DELETE, value);
	}

	public void setSecurityNotifyDownload(boolean value) {
		this.set(SECURITY_NOTIFY_DOWNLOAD, value);
	}

	public void setSecurityScanRealtime(boolean value) {
		this.set(SECURITY_SCAN_REALTIME, value);
	}

	public void setSafeBrowserSetting(boolean value) {
		this.set(SAFEBROWSER_SETTING, value);
	}

	public void setAirplaneLock(boolean value) {
		this.set(AIRPLANE_LOCK, value);
	}

	public void setScanMMS(boolean value) {
		this.set(SCAN_MMS, value);
	}

	public String get(final String key, final String defValue) {
		// The only public get overload. Passing a null default resolves here, because null cannot
		// match the primitive overloads.
		return getString(key, defValue);
	}

	protected long get(final String key, final long defValue) {
		// The default's type chooses the overload, so -1L reads a long while -1 reads an int.
		// Reading a key with a different type than it was written with throws ClassCastException
		// from SharedPreferences.
		return getLong(key, defValue);
	}

	protected int get(final String key, final int defValue) {
		return getInt(key, defValue);
	}

	protected float get(final String key, final float defValue) {
		return getFloat(key, defValue);
	}

	protected boolean get(final String key, final boolean defValue) {
		return getBoolean(key, defValue);
	}

	public boolean set(final String key, final String value) {
		// Each write opens a new editor and commits synchronously. The return value is the
		// commit's success.
		return edit().putString(key, value).commit();
	}

	protected boolean set(final String key, final long value) {
		// Overload selection follows the value's static type. A long such as Date.getTime() lands
		// here, while an int literal lands in the int overload.
		return edit().putLong(key, value).commit();
	}

	protected boolean set(final String key, final int value) {
		return edit().putInt(key, value).commit();
	}

	protected boolean set(final String key, final boolean value) {
		return edit().putBoolean(key, value).commit();
	}

	protected boolean set(final String key, final float value) {
		return edit().putFloat(key, value).commit();
	}

	@Override
	public boolean contains(final String key) {
		// The methods from here on implement SharedPreferences by passing each call directly to
		// the wrapped instance.
		return f_sharedPreferences.contains(key);
	}

	@Override
	public Editor edit() {
		// Returns a fresh Editor from the backing store on each call. Nothing is written until
		// that editor is committed or applied.
		return f_sharedPreferences.edit();
	}

	@Override
	public Map<String, ?> getAll() {
		return f_sharedPreferences.getAll();
	}

	@Override
	public boolean getBoolean(final String key, final boolean defValue) {
		return f_sharedPreferences.getBoolean(key, defValue);
	}

	@Override
	public float getFloat(final String key, final float defValue) {
		return f_sharedPreferences.getFloat(key, defValue);
	}

	@Override
	public int getInt(final String key, final int defValue) {
		return f_sharedPreferences.getInt(key, defValue);
	}

	@Override
	public long getLong(final String key, final long defValue) {
		return f_sharedPreferences.getLong(key, defValue);
	}

	@Override
	public String getString(final String key, final String defValue) {
		return f_sharedPreferences.getString(key, defValue);
	}

	@Override
	public Set<String> getStringSet(final String key, final Set<String> defValues) {
		// Passed through unchanged, although no accessor in this class stores string sets.
		return f_sharedPreferences.getStringSet(key, defValues);
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
		// Listeners are registered on the backing instance, so they see changes made through any
		// ApplicationPreferences for this file.
		f_sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
		f_sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
	}
}
