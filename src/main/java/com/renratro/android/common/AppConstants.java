/*
 * Shared keys and values for the app, all in one interface so every field is implicitly public,
 * static and final. They cover configuration keys, broadcast action names, names for Google's
 * legacy C2DM push registration, sync type codes, Android API levels, service state codes, feature
 * bit flags, default settings kept as strings, GPS backoff settings, content-type flags and
 * notification ids. Each field is a compile-time constant, so Java copies its value into any class
 * that uses it; after changing a value, recompile every class that reads it.
 */
package com.renratro.android.common;

public interface AppConstants {
	// CONFIG CONSTANTS
	String CONFIG_CARRIER = "carrier";
	String CONFIG_APPVERSION = "appVersion";
	String CONFIG_PHONENUMBER = "phonenumber";
	String CONFIG_SERVERURL = "serverUrl";
	String CONFIG_CTNURL = "ctn-url";
	String CONFIG_SMSSENDER = "sms-sender";

	String CONFIG_SECURITYSERVERURL = "securityServerUrl";

	String CONFIG_ENDPOINT_IDENTIFIER = "endpoint-identifier";
	String CONFIG_AUTOSYNC_INTERVAL = "autosync-interval";
	String CONFIG_AUTOSYNC_DAYOFWEEK = "autosync-dayofweek";
	String CONFIG_AUTOSYNC_DAYOFMONTH = "autosync-dayofmonth";
	String CONFIG_AUTOSYNC_TIMEOFDAY = "autosync-timeofday";
	String CONFIG_AUTOSYNC_SECONDINHOUR = "autosync-secondinhour";
	String CONFIG_AUTHURL = "auth-url";

	/**
	 * Each INTENT_ constant from here through INTENT_SECURITY_AND_EMAIL is built by appending a
	 * suffix to this prefix. Changing the prefix renames all of those actions at once, so senders
	 * and receivers keep matching only if they are built against the same value.
	 */
	String INTENT_PREFIX = "com.renratro.android.bangles.";

	String INTENT_START_FULL_SCAN = INTENT_PREFIX + "START_FULL_SCAN";
	String INTENT_LOCATION_SYNC = INTENT_PREFIX + "LOCATION_SYNC";
	/**
	 * The split across two lines is still one constant expression, so the value is fixed at
	 * compile time like the others.
	 */
	String INTENT_CLOUD_CONTACTS_INSTRUCTION = INTENT_PREFIX
			+ "CLOUD_CONTACTS_INSTRUCTION";
	String INTENT_FINISH_ALL_ACTIVITY = INTENT_PREFIX + "FINISH_ALL_ACTIVITY";
	String INTENT_MAINMENU_BACKUP = INTENT_PREFIX + "MAIN_MENU_BACKUP";
	String INTENT_MAINMENU_RESTORE = INTENT_PREFIX + "MAIN_MENU_RESTORE";
	String INTENT_RESOTRE_CLOUD_SERVICE = INTENT_PREFIX + "RESTORE_CLOUD";

	String INTENT_EMAIL = INTENT_PREFIX + "EMAIL";
	String INTENT_PHONE = INTENT_PREFIX + "PHONE";
	String INTENT_PASSWORD = INTENT_PREFIX + "PASSWORD";
	String INTENT_EMAIL_PASSWORD = INTENT_PREFIX + "EMAIL_PASSWORD";
	String INTENT_PHONE_PASSWORD = INTENT_PREFIX + "PHONE_PASSWORD";

	String INTENT_SIGN_UP = INTENT_PREFIX + "SIGN_UP";
	String INTENT_SIGN_IN = INTENT_PREFIX + "SIGN_IN";
	String INTENT_PRICE_AND_TERMS = INTENT_PREFIX + "PRICE_AND_TERMS";

	String INTENT_SYNC = INTENT_PREFIX + "SYNC";
	String INTENT_UPSALE = INTENT_PREFIX + "UPSALE";

	String INTENT_UNLOCK = INTENT_PREFIX + "UNLOCK";
	String INTENT_APP_FLOW_FOREGROUND = INTENT_PREFIX + "APP_FLOW_FOREGROUND";

	String INTENT_SETUP_COMPLETE = INTENT_PREFIX + "SETUP_COMPLETE";
	String INTENT_SECURITY = INTENT_PREFIX + "SECURITY";
	String INTENT_WRONG_NUMBER = INTENT_PREFIX + "WRONG_NUMBER";
	String INTENT_SECURITY_AND_EMAIL = INTENT_PREFIX + "SECURITY_AND_EMAIL";

	/**
	 * These names fit the C2DM registration request: the REGISTER action is handled by the Google
	 * services package named here.
	 */
	String GOOGLE_GSF_PACKAGE = "com.google.android.gsf";
	String C2DM_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	/**
	 * These are the two extras of that request: "sender" carries the sender id and "app" carries a
	 * PendingIntent that identifies the calling app.
	 */
	String EXTRA_SENDER = "sender";
	String EXTRA_APPLICATION_PENDING_INTENT = "app";
	String LOCATION_ENABLE = "location_enable";
	String ENABLE_AIRPLANEPROTECTION_MODE = "enable_airplaneprotectionmode";

	// Auto_sync_type
	int SYNC_TYPE_AUTO = 0;
	int SYNC_TYPE_MANUAL = 1;

	// Support Android env
	int CUPCAKE = 3;
	/**
	 * The numbers are Android API levels, for example ICECREAM is 14 and HONEYCOMB is 11. Levels
	 * in between, such as 10, have no entry.
	 */
	int DONUT = 4;
	int ECLAIR = 5;
	int FROYO = 8;
	int GINGERBREAD = 9;
	int HONEYCOMB = 11;
	int ICECREAM = 14;

	// Service States
	int STATE_NORMAL = 0;
	/**
	 * Apart from NORMAL (0), each state is a different single bit (1, 16, 256), so several states
	 * can be OR-ed into one int and tested with a mask.
	 */
	int STATE_LOCK = 1;
	int STATE_WIPE = 16;
	int STATE_ALARM = 256;

	String FEATURE_OTA_ONLY = "5";

	long FEATURE_NONE = 0L;
	/**
	 * Each feature is one bit, and FEATURE_ALL is 1|2|4|8|16 = 31. A new flag of 32 would need
	 * FEATURE_ALL raised to 63.
	 */
	long FEATURE_MOBILE_BACKUP = 1L;
	long FEATURE_MOBILE_RECOVERY = 2L;
	long FEATURE_PREMIUM_BACKUP = 4L;
	long FEATURE_MOBILE_SECURITY_THREATSCAN = 8L;
	long FEATURE_MOBILE_SECURITY_DEFENDER = 16L;
	long FEATURE_ALL = 31L;

	/** DEFAULT_VALUES */
	// max alarm time out 180 sec
	String MAX_ALARM_TIMEOUT = "180";
	/**
	 * Defaults are stored as text, so booleans appear as "true"/"false" and numbers as digits.
	 */
	String DEFAULT_CONTACT_ENABLE = "true";
	String DEFAULT_CONTACT_VISIBLE = "true";
	String DEFAULT_CONTENT_ENABLE = "false";
	String DEFAULT_CONTENT_VISIBLE = "false";
	String DEFAULT_PROPERTY_EXCHANGE_COUNT_DOWN = "50";

	// auto sync preference, 1 hour
	String GPS_DEFAULT_SYNC_TIME_INTERVAL = "3600000";
	// 15 second
	String GPS_DEFAULT_BACKUP_INTERVAL = "15";
	// gps_enable,
	String GPS_DEFAULT_ENABLE = "false";
	// Real-time GPS Algorithms.
	int GPS_ALG_NONE = 0;
	/**
	 * These are plain sequential codes, not bit flags.
	 */
	int GPS_ALG_INCREMENTAL = 1;
	int GPS_ALG_EXPONENTIAL = 2;
	

	// The default backoff at the start of a count down.
	int GPS_DEFAULT_BACKOFF_ATTEMP = 0;
	// Increase the backoff every 10 location read
	String GPS_DEFAULT_BACKOFF_INCREMENT = "10";
	// Max backoff time
	String GPS_DEFAULT_MAX_BACKOFF_TIME = "60";
	// Min allowed distance between locations sent
	String GPS_DEFAULT_MINIMUM_DISTACE = "50";

	/********** GPS backoff algorithm *********/
	// The system can either be backing off on all changes, or on same location changes
	int GPS_BACKOFF_ALL = 0;
	/**
	 * Only one of these two modes can be chosen; they are 0 and 1, not combinable bits.
	 */
	int GPS_BACKOFF_SAME_LOCATION = 1;
	/********* Types for Secure SMS WebView ***************/
	int NONE = 0;
	/**
	 * Apart from NONE (0), each type is one bit: ALL_TYPES 15 = CONTACTS 1 | AUDIOS 2 | IMAGES 4 |
	 * VIDEOS 8.
	 */
	int ALL_TYPES = 15;
	int IMAGES = 4;
	int VIDEOS = 8;
	int AUDIOS = 2;
	int CONTACTS = 1;

	/********* Types for Safe Browser WebView ***************/
	String SECURESMS_SALT = "socks";

	String BLOCKED_URL = "blockedurl";

	String LASTVISITEDGOOD_URL = "lastgoodurl";

	String STUB_APPLICATION = "stub_application";

	int APPLICATION_UPGRADE_NOTIFICATION_ID = 111111;
	/**
	 * These two ids must stay different. Android replaces a posted notification that has the same
	 * id, so shared ids would make one notification overwrite the other.
	 */
	int APPLICATION_RESET_NOTIFICATION_ID = 222222;

	String SAFEBROWSER_SERVERURL = "safeBrowserServerUrl";
	
	/**
	 * This string is not built from INTENT_PREFIX, even though its name starts with INTENT_.
	 */
	String INTENT_ACTION_PREFERENCE = "intent_action_preference";

}
