/*
 * Turns command strings into device actions by starting services or activities whose classes are
 * supplied by subclasses. Each command needs at least one bit of a mask from a static map, tested
 * by bitwise AND against the sub level stored in ApplicationPreferences; processCommand checks and
 * dispatches, while actionApprovedForSubLevel applies the same test without acting. The context
 * and preferences are static and come from the first instance constructed, so later instances
 * share them. The lock, wipe, location and property exchange paths acquire the service class's
 * lock before startService.
 */
package com.renratro.android.bangles.common.features;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renratro.android.bangles.common.constants.ServiceConstants;
import com.renratro.android.bangles.common.service.BaseLocationService;
import com.renratro.android.bangles.common.service.BaseLockService;
import com.renratro.android.bangles.common.service.BasePropertyExchangeSyncService;
import com.renratro.android.bangles.common.service.BaseSyncService;
import com.renratro.android.bangles.common.service.BaseWipeService;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.common.AppConstants;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.util.LoggerUtil;

import java.util.HashMap;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseFeaturesManager {
    private static final String TAG = BaseFeaturesManager.class.getSimpleName();
    public static final String EXTRA_SMS_INVOKED = "smsInvoked";
    /**
     * Set only by the first constructor call; the context passed to any later instance is ignored.
     */
    private static Context sContext;
    private static boolean isInitialized = false;
    private static final Logger s_logger = LoggerFactory.getLogger(BaseFeaturesManager.class);
    /**
     * Maps each command name to its required bit mask, filled by the static initializer before any
     * instance exists.
     */
    private static HashMap<String, Long> subLevelMap;
    private static ApplicationPreferences appPreferences;
    

    public BaseFeaturesManager(Context context) {

        if (!isInitialized) {
           sContext = context;
           appPreferences = new ApplicationPreferences(sContext);
           isInitialized = true;
        }

    }

    /**
     * Returns cmd itself for commands not in the map or without a branch, cmd + "_no_access" when
     * the sub level shares no bit with the mask, and otherwise the handled command's name, except
     * that CHECKIN, RESET, UNLOCK and POLL_ACTION_QUEUE keep "unknown". The map lookup is exact,
     * while the branches compare ignoring case.
     */
    public String processCommand(String cmd) {

        String retVal = "unknown";

        // if we don't know of this cmd, just return
        // We will display the command that came thru and log this
        if (!subLevelMap.containsKey(cmd)) {
           s_logger.warn("Unexpected command from subLevelMap: [" + cmd + "]");
           retVal = cmd;
        }
        // if don't have appropriate access denied command, then return
        else if ((appPreferences.getSubLevel() & subLevelMap.get(cmd)) == 0) {
           s_logger.info("no access for this service");
           retVal = cmd + "_no_access";
        }

        else if (cmd.equalsIgnoreCase(ServiceConstants.SYNC)) {
           retVal = ServiceConstants.SYNC;
           // syncs data on the phone
           syncPhone(sContext);
        }

        else if (cmd.equalsIgnoreCase(ServiceConstants.LOCK)) {
           retVal = ServiceConstants.LOCK;
           // locks phone
           lockPhone(sContext, true);

        }

        else if (cmd.equalsIgnoreCase(ServiceConstants.ALERT)) {
           retVal = ServiceConstants.ALERT;
           alertPhone(sContext);
        }

        else if (cmd.equalsIgnoreCase(ServiceConstants.WIPE)) {
           // WIPE locks without requesting an ack before wiping.
           retVal = ServiceConstants.WIPE;
           lockPhone(sContext, false);
           wipePhone(sContext, appPreferences);
        }

        else if (cmd.equalsIgnoreCase(ServiceConstants.DELETE)) {
           // DELETE reports "wipe" as its result but skips the lock.
           retVal = ServiceConstants.WIPE;
           wipePhone(sContext, appPreferences);
        }

        else if (cmd.equalsIgnoreCase(ServiceConstants.SENDLOGS)) {
           retVal = ServiceConstants.SENDLOGS;
           LoggerUtil.sendLogsToServer();
        }

        else if (cmd.equalsIgnoreCase(ServiceConstants.GPS_REFRESH)) {
           retVal = ServiceConstants.GPS_REFRESH;
           refreshGps(sContext);
        }

        else if (cmd.equalsIgnoreCase(ServiceConstants.CHECKIN)) {
           checkIn(sContext);

        }

        else if (cmd.equalsIgnoreCase(ServiceConstants.RESET)) {

           reset(sContext);
        }

        else if (cmd.equalsIgnoreCase(ServiceConstants.UNLOCK)) {
           unlock(sContext);
        }
        
        else if (cmd.equalsIgnoreCase(ServiceConstants.POLL_ACTION_QUEUE)){
           pollActionQueue(sContext);
        }

        else {
           s_logger.warn("Unexpected command: [" + cmd + "]");
           retVal = cmd;
        }
        return retVal;
    }

    /**
     * Starts the intent as a service on the shared context with no sub level check.
     */
    public void processIntent(Intent intent) {
        s_logger.debug("processing intent with action " + intent.getAction());
        sContext.startService(intent);
    }

    // Maps each command to the sub level bits that allow it
    private static void initializeHashMap() {
        subLevelMap = new HashMap<String, Long>();

        subLevelMap.put(ServiceConstants.GPS_REFRESH, 2L);
        subLevelMap.put(ServiceConstants.ALERT, 2L);
        
        subLevelMap.put(ServiceConstants.SYNC, 1L);
         subLevelMap.put(ServiceConstants.DELETE, 2L);
         subLevelMap.put(ServiceConstants.WIPE, 2L);
         
        subLevelMap.put(ServiceConstants.LOCK, 2L);
        subLevelMap.put(ServiceConstants.SENDLOGS, 31L);

        subLevelMap.put(ServiceConstants.GPS_REFRESH, 2L);
        subLevelMap.put(ServiceConstants.CHECKIN, 1L);
        subLevelMap.put(ServiceConstants.RESET, 1L);

        subLevelMap.put(ServiceConstants.UNLOCK, 2L);
        subLevelMap.put(ServiceConstants.RECOVERY, 2L);

        subLevelMap.put(ServiceConstants.BACKUP, 1L);
        subLevelMap.put(ServiceConstants.THREATSCAN, 8L);
        subLevelMap.put(ServiceConstants.PRIVACY, 16L);
        
        // Mask 24 is bits 8 and 16, so either the THREATSCAN or the PRIVACY bit allows queue
        // polling.
        subLevelMap.put(ServiceConstants.POLL_ACTION_QUEUE, 24L);
    }

    static {
        // Runs on class load, so the map exists before any constructor or command.
        initializeHashMap();
    }
    
    /**
     * Starts the check-in service with no extras and no lock.
     */
    private void pollActionQueue(Context context){
       Intent intent = new Intent(context, getCheckInServiceClass());
       context.startService(intent);
    }

    /**
     * Checks the SYNC bit again and does nothing without a sync activity class.
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context is not an Activity.
     */
    protected void syncPhone(Context context) {
        if (((appPreferences.getSubLevel() & subLevelMap.get(ServiceConstants.SYNC)) != 0)
              && (getSyncActivityClass() != null)) {
           Intent intent = new Intent(context, getSyncActivityClass());
           intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           
           // Tells the sync activity which class launched it.
           intent.putExtra("INVOKEDFROM", getSyncActivityClass().getName());
           
           // Tells the sync activity this is an auto sync, not from UI.
           intent.putExtra("autosync", true);
           
           context.startActivity(intent);
        }

    }

    /**
     * Order: enable the boot lock receiver, record STATE_LOCK in preferences, then acquire the
     * service lock and start the lock service. getBootLockReceiver must be non-null whenever
     * getLockService is, since getName is called on it unchecked.
     */
    protected void lockPhone(Context context, boolean shouldAck) {
        if (getLockService() != null) {
           Log.d(TAG, "LockService class name: " + getLockService().getName());
           AppStateUtils.enableComponent(context, getBootLockReceiver().getName());
           new ApplicationPreferences(context).addAppState(AppConstants.STATE_LOCK);
           Intent lockIntent = new Intent(context, getLockService());
           if (shouldAck) {
              // send ACK flag in intent
              lockIntent.putExtra("sendAck", true);
           }
           BaseLockService.getLock(context).acquire();
           context.startService(lockIntent);
        }
    }

    /**
     * SINGLE_TOP reuses an alarm activity already on top of its task instead of starting another.
     */
    private void alertPhone(Context context) {
        s_logger.info("Alerting phone");
        if (getSoundAlarmActivityClass() != null) {
           Intent intent = new Intent(context, getSoundAlarmActivityClass());
           intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
           // adds it in a flag to tell this is invoked from sms
           intent.putExtra(EXTRA_SMS_INVOKED, true);
           context.startActivity(intent);
        }
    }

    /**
     * Calls deletePhone directly when the SYNC bit is set, there is no sync service, doSyncOnWipe
     * is false or STATE_WIPE is already recorded; otherwise it starts an auto sync flagged
     * wipeAfterSync. With the base defaults doSyncOnWipe is false, so the wipe is never preceded
     * by a sync. STATE_WIPE is added whenever a wipe service exists, so a repeated command skips
     * the sync.
     */
    private void wipePhone(Context context, ApplicationPreferences appPreferences) {
        s_logger.info("Wiping phone");
        if (getWipeService() != null) {
           if ((appPreferences.getSubLevel() & subLevelMap.get(ServiceConstants.SYNC)) != 0) {
              deletePhone(context, appPreferences);
           } else {
              if ((getSyncService() == null) || (!doSyncOnWipe())) {
                 deletePhone(context, appPreferences);
              } else {
                 if ((appPreferences.getAppState() & AppConstants.STATE_WIPE) == AppConstants.STATE_WIPE) {
                    deletePhone(context, appPreferences);
                 } else {
                    // Starts a sync first, flagged to wipe after the sync
                    Intent intent = new Intent(context, getSyncService());
                    intent.setAction("com.renratro.android.bangles.common.service.AUTO_SYNC");
                    intent.putExtra("wipeAfterSync", true);
                    if (resetAppOnWipe()){
                        intent.putExtra("reset_application", true);
                    }
                    BaseSyncService.getLock(context).acquire();
                    context.startService(intent);
                 }
              }
           }
           appPreferences.addAppState(AppConstants.STATE_WIPE);
        }
    }

    /**
     * Uses an implicit intent by action, so some installed activity must handle it; startActivity
     * throws ActivityNotFoundException otherwise.
     */
    protected void unlock(Context context) {
        Intent intent = new Intent("com.renratro.android.bangles.UNLOCK");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Acquires the wipe service lock before starting it, and does nothing without a wipe service.
     */
    private void deletePhone(Context context, ApplicationPreferences appPreferences) {
        if (getWipeService() != null) {
           BaseWipeService.getLock(context).acquire();
           context.startService(new Intent(context, getWipeService()));
        }
    }

    /**
     * EXTRA_SMS_INVOKED marks the refresh as command-invoked for the location service, and its
     * lock is acquired before the start.
     */
    protected void refreshGps(Context context) {
        if (getLocationService() != null) {
           Intent intent = new Intent(context, getLocationService());
           // adds it in a flag to tell this is invoked from sms
           intent.putExtra(EXTRA_SMS_INVOKED, true);
           BaseLocationService.getLock(context).acquire();
           context.startService(intent);
        }
    }

    private void reset(Context context) {
        AppStateUtils.resetEverything(context);
    }

    /**
     * Prefers the property exchange service; otherwise sends the sync service the
     * PROPERTY_EXCHANGE action, and does nothing if neither exists.
     */
    protected void checkIn(Context context) {

        if (getPropertyExchangeSyncService() != null) {
           doPropertyExchangeSync();
        } else if (getSyncService() != null) {
           Intent intent = new Intent(context, getSyncService());
           intent.setAction("com.renratro.android.bangles.common.service.PROPERTY_EXCHANGE");
           BaseSyncService.getLock(context);
           context.startService(intent);
        }
    }

    /**
     * Public and built on the static context, so a constructor must have run first.
     */
    public void doPropertyExchangeSync() {

        if (getPropertyExchangeSyncService() != null) {
           Intent intent = new Intent(sContext, getPropertyExchangeSyncService());
           BasePropertyExchangeSyncService.getLock(sContext).acquire();
           sContext.startService(intent);
        }
    }

    /**
     * Both hooks default to false; an override returning true lets wipePhone sync first when the
     * other conditions allow, and adds reset_application to that sync.
     */
    protected boolean doSyncOnWipe() {
        return false;
    }
    
    protected boolean resetAppOnWipe(){
       return false;
    }

    /**
     * Returns false for an action missing from the map or sharing no bit with the sub level. For
     * "privacy" (mask 16), sub level 24 gives 24 & 16 = 16, true, and sub level 8 gives 0, false.
     */
    public boolean actionApprovedForSubLevel(String actionType) {
        boolean retVal = true;
        if (!subLevelMap.containsKey(actionType)) {
           // If it is not in there, it should not be done
           retVal = false;
           s_logger.info("actionType <" + actionType + "> not found in subLevelMap");
        } else {
           long necessarySubLevel = subLevelMap.get(actionType);
           if ((appPreferences.getSubLevel() & necessarySubLevel) == 0) {
              // then they don't have the appropriate sublevel
              retVal = false;
           }
        }
        s_logger.debug("ActionType[" + actionType + "] tested with sublevel["
              + appPreferences.getSubLevel() + "]: " + retVal);
        return retVal;
    }

    /**
     * Returning null disables the matching action where callers check for null;
     * getCheckInServiceClass and getBootLockReceiver are used without such a check.
     */
    protected abstract Class<?> getSyncService();

    protected abstract Class<?> getSyncActivityClass();

    protected abstract Class<?> getLockService();

    protected abstract Class<?> getWipeService();

    protected abstract Class<?> getLocationService();

    protected abstract Class<?> getSoundAlarmActivityClass();

    protected abstract Class<?> getCheckInServiceClass();
    
    protected abstract Class<?> getPropertyExchangeSyncService();

    protected abstract Class<?> getBootLockReceiver();

}
