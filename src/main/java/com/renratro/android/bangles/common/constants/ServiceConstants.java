/*
 * Command names checked against BaseFeaturesManager's sub level map and dispatched by
 * processCommand, plus a name derived from a class. The map lookup is case-sensitive, so incoming
 * commands must match these spellings exactly, including "SendLogs".
 */
package com.renratro.android.bangles.common.constants;

import com.renratro.android.bangles.common.service.BaseSmsProcessorService;

public class ServiceConstants {
    public static final String THREATSCAN = "threatscan";
    public static final String SYNC = "sync";
    public static final String LOCK = "lock";
    public static final String ALERT = "soundalert";
    public static final String WIPE = "wipe";
    public static final String DELETE = "delete";
    public static final String SENDLOGS = "SendLogs";
    public static final String GPS_REFRESH = "gpsrefresh";
    public static final String CHECKIN = "checkin";
    public static final String RESET = "reset";
    public static final String UNLOCK = "unlock";
    public static final String RECOVERY = "recovery";
    public static final String BACKUP = "backup";
    public static final String WIPE_ALL = "wipeall";
    public static final String PRIVACY = "privacy";
    public static final String POLL_ACTION_QUEUE = "poll_action_queue";

    /**
     * Built from the class name of BaseSmsProcessorService, so it follows that class if it is
     * renamed or moved.
     */
    public static final String LOCK_NAME = BaseSmsProcessorService.class.getName();
}
