/*
 * Runs a restore pass on a worker thread: it clears the deleted flag on raw contacts that belong
 * to the device's accounts, may turn master sync back on, then starts the property exchange
 * service named by the subclass. onStart takes a shared partial wake lock and clears the wipe
 * state bit when no service answers the SYNC action, before passing the intent to the
 * IntentService queue. onHandleIntent asks for intent redelivery, runs doWork, starts the
 * follow-on service and releases the wake lock in its finally block. Platform classes are reached
 * through reflection so the code still loads on older APIs.
 */
package com.renratro.android.bangles.common.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;

import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.AutoSyncUtils;
import com.renratro.android.common.AppConstants;
import com.renratro.android.common.ApplicationPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseRestoreService extends IntentService {
    private static final String TAG = BaseRestoreService.class.getSimpleName();
	private static final Logger sLogger = LoggerFactory.getLogger(BaseRestoreService.class);
	private static final String LOCK_NAME = BaseRestoreService.class.getName();
    /**
     * One wake lock shared by every instance of this service, created lazily by getLock and then
     * reused.
     */
    private static PowerManager.WakeLock LOCK = null;
    protected ApplicationPreferences mAppPrefs;
    
    /**
     * Synchronized so that two concurrent first callers can't create two locks. Because the lock
     * is reference counted, each acquire needs its own release before the CPU may sleep.
     */
    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (LOCK == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            LOCK = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            LOCK.setReferenceCounted(true);
        }
        return LOCK;
    }
    
    public BaseRestoreService() {
        super("RestoreCloudContactsThread");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Acquired only when not already held, so repeated starts add at most one count. The
        // finally block in onHandleIntent drops that count.
        if (getLock(this).isHeld() == false) {
            getLock(this).acquire();
        }
        mAppPrefs = new ApplicationPreferences(this);
        Intent sync = new Intent("com.renratro.android.bangles.SYNC");
        List<ResolveInfo> services = getPackageManager().queryIntentServices(sync, 0);
        // When no installed service resolves the SYNC action, the STATE_WIPE bit is removed.
        // BaseSmsProcessorService.wipePhone reads that bit to decide whether a wipe is already in
        // progress.
        if (services == null || services.size() == 0) {
        	mAppPrefs.removeAppState(AppConstants.STATE_WIPE);
        }
        // Queues the intent for the worker thread, which then calls onHandleIntent.
        super.onStart(intent, startId);
    }
    
    @SuppressWarnings( { "unchecked" })
    protected void onHandleIntent(Intent intent) {
        try {
            //Request intent redelivery via reflection, only on SDK 5 and up
            if(AppStateUtils.getSDKVersion() >= 5) {
                try {
                    Class c = Class.forName("android.app.IntentService");
                    Method m = c.getMethod("setIntentRedelivery", boolean.class);
                    // With redelivery on, the system restarts the service with this intent if the
                    // process dies before the handler returns. A failure here is only logged, and
                    // doWork still runs.
                    m.invoke(this, true);
                } catch (Exception e) {
                	sLogger.error("Problem getting the service", e);
                }
                // doWork runs only inside the SDK check. On lower versions the handler goes
                // straight to the property exchange step.
                doWork(intent);                
            }

            //Call property exchange sync
            if(getPropertyExchangeSyncService() != null) {
                Intent propertyExchangeIntent = new Intent(getApplicationContext(), getPropertyExchangeSyncService());
                // The target service's wake lock is taken before the start request, so the CPU
                // can't sleep in between.
                BasePropertyExchangeSyncService.getLock(getApplicationContext()).acquire();
                startService(propertyExchangeIntent);
            }
        } finally {
            // This runs even when doWork throws, so the count taken in onStart is dropped. The
            // isHeld check avoids releasing a lock that has no count.
            if (getLock(this).isHeld()) {
                getLock(this).release();
            }
        }
    }
    
    /**
     * Builds an SQL IN list of every account name, then sets deleted = 0 on raw contacts that are
     * marked deleted and whose account_name is in the list. Example: accounts home and o'neil give
     * cs = " IN ('home', 'o''neil')". Each name appends 'name' plus a comma and space, and the
     * last pass trims those two characters and closes the parenthesis. With zero accounts, or
     * after any reflection error, cs is null and no update runs.
     */
    protected void doWork(Intent intent) {
    	String cs = null;
    	
		try {
			Class<?> accountManagerClazz = Class.forName("android.accounts.AccountManager");
	        Class<?> accountClazz = Class.forName("android.accounts.Account");
	    	Method get = accountManagerClazz.getMethod("get", Context.class);
	    	Method getAccounts = accountManagerClazz.getMethod("getAccounts");
	    	Object accountMngr = get.invoke(null, getApplicationContext());
	    	Object[] a = (Object[])getAccounts.invoke(accountMngr);

	    	Field nameField = accountClazz.getField("name");
	    	
	    	sLogger.debug("There are " + a.length + " accounts on this device");
	    	
	    	for (int i = 0; i < a.length; i++) {
		    	if (i == 0) {
		    		cs = " IN (";
		    	}
	    		cs += "'";
	    		String s = (String)nameField.get(a[i]);
	    		//escape quotes so the account name stays a literal
	    		cs += (s != null) ? s.replace("'", "''") : s;
		    	cs += "'";
	    		cs += ", ";
	    		if (i == a.length-1) {
	    			cs = cs.substring(0, cs.length()-2);
	    			cs += ")";
	    		}
	    	}
		} catch (Exception e) {
			sLogger.error("Having problem with reflection!", e);
			cs = null;
		}
        
        if (cs != null) {
        	String syncWhere = "deleted = 1";
            if (cs != null) {
                syncWhere = syncWhere + " AND account_name" + cs;
                sLogger.debug("Select cluase: " + syncWhere);
            }
	
	        try {
		        ContentValues contentVals = new ContentValues();
		        contentVals.put("deleted", 0);
		
		        //Utilizing reflection to support older APIs
		        Class RawContactsClass = Class.forName("android.provider.ContactsContract$RawContacts");
		        Field contentUri = RawContactsClass.getField("CONTENT_URI");
		        Uri uri = (Uri) contentUri.get(null);
		
		        Uri updateUri = uri.buildUpon().build();
		
		        //Mark deleted contacts of the device accounts as undeleted
		        getContentResolver().update(updateUri, contentVals, syncWhere, null);
	        } catch (Exception e) { }
        }
        
        // if applicable, enable global sync settings
		if (mAppPrefs.getEnableGlobalSyncSettings()) {
			// Master sync is re-enabled only when the preference asks for it. A failure is logged
			// and does not stop the method.
			try {
				
			AutoSyncUtils.enableMasterSync(mAppPrefs);

	        } catch (Exception e) {
	        	sLogger.error("Error enabling master sync", e);
	        }
		}
    }
    
    /**
     * Subclass hook naming the service started after the restore; null skips that step.
     */
    protected abstract Class<?> getPropertyExchangeSyncService();

}
