/*
 * Shared constants for the app: bit flags for content kinds and device states, preference and
 * config key names, and default values kept as strings. Interface fields are implicitly public
 * static final, so callers read them through the interface name.
 */
package com.renratro.android.bangles.common;

public interface AppConstants
{
	int NONE                              = 0;
	/**
	 * Each content kind is its own bit, so kinds combine with OR: CONTACTS | IMAGES is 1 + 4 = 5,
	 * and an AND test picks one out; NONE is the empty set.
	 */
	int CONTACTS                          = 1;
	int AUDIOS                            = 1 << 1;
	int IMAGES                            = 1 << 2;
	int VIDEOS                            = 1 << 3;
	String DEFAULT_CONTACT_VISIBLE        = "true";
	String DEFAULT_CONTACT_ENABLE         = "true";
	String DEFAULT_CONTENT_VISIBLE        = "false";
	String DEFAULT_CONTENT_ENABLE         = "false";
	String CONFIG_SERVERURL               = "serverUrl";
	String CONFIG_APPVERSION              = "appVersion";
	String LOCATION_ENABLE                = "location_enable";
	String CONFIG_AUTHURL                 = "auth-url";
	String CONFIG_ENDPOINT_IDENTIFIER     = "endpoint-identifier";
	String CONFIG_CTNURL                  = "ctn-url";
	String CONFIG_SMSSENDER               = "sms-sender";
	String CONFIG_AUTOSYNC_INTERVAL       = "autosync-interval";
	String CONFIG_AUTOSYNC_DAYOFWEEK      = "autosync-dayofweek";
	String CONFIG_AUTOSYNC_DAYOFMONTH     = "autosync-dayofmonth";
	String CONFIG_AUTOSYNC_TIMEOFDAY      = "autosync-timeofday";
	String CONFIG_AUTOSYNC_SECONDINHOUR   = "autosync-secondinhour";
	String CONFIG_PHONENUMBER             = "phonenumber";
	String MAX_ALARM_TIMEOUT              = "180";
	String SECURESMS_SALT                 = "SECURESMS_SALT_PLACEHOLDER";
	String CONFIG_CARRIER                 = "carrier";
	
	int GPS_ALG_NONE = 0;  //Continuous search
	int GPS_ALG_INCREMENTAL = 1;  // Linearly increment back up time
	int GPS_ALG_EXPONENTIAL = 2;  // Exponentially increment back up time
	
	String GPS_DEFAULT_ENABLE = "false";
	/**
	 * The value is 60 × 60 × 1000; the other GPS defaults are in minutes or meters, so they are
	 * not in one unit with this one.
	 */
	String GPS_DEFAULT_SYNC_TIME_INTERVAL = "3600000"; // A hour in milisecond
	String GPS_DEFAULT_BACKUP_INTERVAL = "15";        // In minute
	String GPS_DEFAULT_BACKOFF_INCREMENT = "10";      // In minute
	String GPS_DEFAULT_MAX_BACKOFF_TIME = "60";       //In minute
	String GPS_DEFAULT_MINIMUM_DISTACE = "50";        //In meter
	int GPS_DEFAULT_BACKOFF_ATTEMP = 0;

	int GPS_BACKOFF_ALL = 0;
	int GPS_BACKOFF_SAME_LOCATION = 1;
	
	int SYNC_TYPE_AUTO = 0;
	int SYNC_TYPE_MANUAL = 1;
	
	/**
	 * These are hex, with 0x10 being 16 and 0x100 being 256, so each state is a separate bit,
	 * several can be set at once, and STATE_NORMAL means none.
	 */
	int STATE_NORMAL = 0x0;
	int STATE_LOCK   = 0x1;
	int STATE_WIPE   = 0x10;
	int STATE_ALARM  = 0x100;
	
	String DEFAULT_PROPERTY_EXCHANGE_COUNT_DOWN = "50";
	
}
