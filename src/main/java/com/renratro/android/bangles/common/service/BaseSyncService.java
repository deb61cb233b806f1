/*
 * Runs a bound Android service that either checks in with the server through a property exchange
 * or runs a contact and media sync as a task on a WakeWorkManager queue, reporting progress to one
 * registered UI callback and to a status notification. onStart reads the intent extras, decides
 * whether a full sync or silent provisioning is needed, and creates a CheckIn or SyncInBackground
 * task; the AIDL binder lets a client register its callback, start or cancel the sync and poll the
 * latest progress. Sync code reports through mCallback, which forwards each event to the UI
 * callback and posts a numbered message to mHandler, which updates or dismisses the notification
 * on the thread that created the service. The OnStop runnable given to the WakeWorkManager drops
 * the task references and may start a wipe service or set an auto-sync alarm. Subclasses supply
 * resources, layouts and activity classes through the abstract getters.
 */
package com.renratro.android.bangles.common.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;

import com.renratro.android.bangles.common.BaseApplication;
import com.renratro.android.bangles.common.features.BaseFeaturesManager;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.AutoSyncUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.domain.SyncResults;
import com.renratro.android.sync.exception.LoginException;
import com.renratro.android.sync.exception.OutOfSpaceException;
import com.renratro.android.sync.exception.PropertyExchangeException;
import com.renratro.android.sync.exception.SyncCancelledException;
import com.renratro.android.sync.exception.SyncException;
import com.renratro.android.sync.resources.SyncResourceBundle;
import com.renratro.android.sync.service.JabberService;
import com.renratro.android.sync.util.WakeWorkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseSyncService extends Service
{
    
    /**
     * Actions handled in onStart: PROPERTY_EXCHANGE queues a check-in, while AUTO_SYNC and
     * MANUAL_SYNC both create a sync task, but only AUTO_SYNC queues it at once.
     */
    public final static String ACTION_PROPERTY_EXCHANGE = "com.renratro.android.bangles.common.service.PROPERTY_EXCHANGE";
    public final static String ACTION_MANUAL_SYNC = "com.renratro.android.bangles.common.service.MANUAL_SYNC";
	public final static String ACTION_AUTO_SYNC = "com.renratro.android.bangles.common.service.AUTO_SYNC";
	
    /**
     * Boolean extras read in onStart; each is false when the extra is absent.
     */
    public static final String EXTRA_WIPE_AFTER_SYNC = "wipeAfterSync";
    public static final String EXTRA_FULL_SYNC = "fullSync";
    public static final String EXTRA_SCHEDULE_AUTO_SYNC = "scheduleAutoSync";
    
    private static final Logger s_logger = LoggerFactory.getLogger(BaseSyncService.class);
    private static final String TAG = BaseSyncService.class.getSimpleName();
    /**
     * One fixed id, so every notify call replaces the same status notification and cancel removes
     * it.
     */
    private static final int NOTIFICATION_ID = 20;

    /**
     * LOCK_NAME tags the static partial wake lock from getLock; LOCK_NAME2 is the separate name
     * handed to WakeWorkManager.
     */
    private static final String LOCK_NAME = BaseSyncService.class.getName();
    private static final String LOCK_NAME2 = BaseSyncService.class.getName() + "-WakeWorkManager";
    /**
     * Shared by every instance of the service and created lazily in getLock; it is reference
     * counted, so each acquire needs its own release.
     */
    private static PowerManager.WakeLock lock = null;
    
    
    private WakeWorkManager mWorkManager = null;
    private CheckIn mCheckIn;
    private SyncInBackground mSyncThread;
    /**
     * When set from the "smsInvoked" extra, the sync's finally block sends the server an ack with
     * the result string.
     */
    private boolean mSendAck = false;
    private boolean mFullSync = false;
    /**
     * Set in onStart when silent provisioning is required; it makes the sync log in before the
     * property exchange.
     */
    private boolean mSilentProvision = false;
    private boolean mWipeAfterSync = false;
    private boolean mResetAfterWipe = false;
    private boolean mScheduleAutoSync = false;
    private ApplicationPreferences mAppPrefs;
    private JabberService mJabberService;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private RemoteViews mRemoteView;
    
    /**
     * Set by SyncInBackground.cancel and cleared only when onStart creates a new sync task; the
     * sync's finally block uses it to tell the UI about the cancel.
     */
    private boolean mSyncCancelled = false;
    
    /**
     * Last event text and progress values, kept so a client that binds in the middle of a sync can
     * poll them through the binder getters.
     */
    private String mEvent = null;
    private int mProgress = 0;
    private int mMaxProgress = 100;
    /**
     * Per-content-type arrays, sized 9 and filled with -1 (nothing reported yet) in onCreate; the
     * callbacks index them directly by contentType, so a contentType outside 0 to 8 throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] mMaxCountArray = null;
    private int[] mCurrentCountArray = null;
    private int[] mMaxProgressArray = null;
    private int[] mCurrentProgressArray = null;
    
    

    
    /**
     * The callback interface that the UI component/activity will register its callback implementation
     */
    private ISyncCallback mUICallback;
    
    /**
     * Binder returned from onBind; it is how a bound client drives the sync and reads its state.
     */
    private final ISyncService.Stub mBinder = new ISyncService.Stub()
    {
    		
        public void unregisterCallback(ISyncCallback callback) throws RemoteException
        {
            // Clears the single callback slot whatever callback is passed in.
            mUICallback = null;
        }
        
        public void registerCallback(ISyncCallback callback) throws RemoteException
        {
            Log.d(TAG, "In Sync Service and the callback registered: " + callback);
            // Only one UI callback is kept, so a new registration replaces the previous one.
            mUICallback = callback;
        }
        
        public void cancelSync() throws RemoteException
        {
            // Interrupts the running sync and sets the cancel flag, then removes the notification,
            // forwards onCancel (UI callback plus message 1001) and acks the cancel to the server;
            // a SyncException from that ack is printed and not rethrown.
            if (mSyncThread != null)
                mSyncThread.cancel();
            
            dismissNotification();
            if (mCallback != null)
            {
                mCallback.onCancel();
            }
            if (mJabberService != null)
            {
                try
                {
                    mJabberService.doAckCancel(mCallback);
                }
                catch (SyncException e)
                {
                    e.printStackTrace();
                }
            }
        }

        public void startSync() throws RemoteException
        {
            // Queues only a task that onStart already created; see enqueueSyncThread.
            enqueueSyncThread();
        }

		@Override
		public String getCurrentEvent() throws RemoteException {
			return mEvent;
		}

		@Override
		public int getCurrentProgress() throws RemoteException {
			return mProgress;
		}

		@Override
		public int getMaxProgress() throws RemoteException {
			return mMaxProgress;
		}

        @Override
        public int[] getMaxCountForEachType() throws RemoteException
            {
            return mMaxCountArray;
            }

        @Override
        public int[] getCurrentCountsForEachType() throws RemoteException
            {
            return mCurrentCountArray;
            }

        @Override
        public int[] getMaxProgressForEachType() throws RemoteException
            {
            return mMaxProgressArray;
            }

        @Override
        public int[] getCurrentProgressForEachType() throws RemoteException
            {
            return mCurrentProgressArray;
            }
		
		// The binder getters return the fields written by mCallback, so they show whatever the
		// last callback recorded.
		public int getTimeRemaining() throws RemoteException{
			// Not calculated; always reports 0
			return 0;
		}
    	
    };
    
    /**
     * Callback passed to JabberService during a sync; each method forwards to mUICallback when one
     * is registered, then records state or posts a message whose what code mHandler switches on.
     */
    private final ISyncCallback mCallback = new ISyncCallback.Stub()
    {

        public void onProgressUpdate(int percentage) throws RemoteException
        {
            if (mUICallback != null)
                mUICallback.onProgressUpdate(percentage);
            
            // Message 1003 carries the percentage in arg1; the text variant below also puts the
            // event text in obj.
            Message m = Message.obtain();
            m.what = 1003;
            m.arg1 = percentage;
            mHandler.sendMessage(m);
            mProgress = percentage; 
        }

        public void onProgressUpdateWithText(int percentage, final String event) throws RemoteException
        {
            if (mUICallback != null)
                mUICallback.onProgressUpdateWithText(percentage, event);

            Message m = Message.obtain();
            m.what = 1003;
            m.arg1 = percentage;
            m.obj = event;
            mHandler.sendMessage(m);
            mProgress = percentage; 
            mEvent = event;
        }

        public void onEventTextChange(final String event) throws RemoteException
        {
            if (mUICallback != null)
                mUICallback.onEventTextChange(event);
            
            Message m = Message.obtain();
            m.what = 1004;
            m.obj = event;
            mHandler.sendMessage(m);
            mEvent = event;
        }

        public void onError(final String errorMessage, final String errorCode, final String operation)
                throws RemoteException
        {
            if (mUICallback != null)
                mUICallback.onError(errorMessage, errorCode, operation);
            
            Message m = Message.obtain();
            // Operation "1" marks an activation error and is sent as 1002, which the handler
            // answers by resetting app state; any other or null operation is sent as 1006 with
            // message and code in a Bundle. For example onError("x", "36", "1") resets,
            // onError("x", "36", null) only dismisses the notification.
            if (operation != null && "1".equals(operation))
            {
                m.what = 1002;
                m.obj = errorMessage;
            }
            else
            {
                m.what = 1006;
                Bundle bundle = new Bundle();
                bundle.putString("ERRORMESSAGE", errorMessage);
                bundle.putString("ERRORCODE", errorCode);
                m.setData(bundle);
            }
            mHandler.sendMessage(m);
        }
        
        public void onComplete(final SyncResults syncResults) throws RemoteException
        {
            if (mUICallback != null)
                mUICallback.onComplete(syncResults);
            
            Message m = Message.obtain();
            // Message 1005 carries the SyncResults so the handler can pass them to the result
            // activity.
            m.what = 1005;
            m.obj = syncResults;
            mHandler.sendMessage(m);
        }
        
        public void onCancel() throws RemoteException
        {
            if (mUICallback != null)
                mUICallback.onCancel();
            
            // onCancel and syncCancelled both post 1001, which only dismisses the notification.
            mHandler.sendEmptyMessage(1001);
        }
        
        public void setProgressMax(int maxValue) throws RemoteException
        {
            // Stored before forwarding, so getMaxProgress reflects the new value even if the UI
            // call throws RemoteException.
            mMaxProgress = maxValue;
            
            if (mUICallback != null)
                mUICallback.setProgressMax(maxValue);
            
            Message m = Message.obtain();
            m.what = 1007;
            m.arg1 = maxValue;
            mHandler.sendMessage(m);
        }
        
        public void syncCancelled() throws RemoteException
        {
            if (mUICallback != null)
                mUICallback.syncCancelled();
            
            mHandler.sendEmptyMessage(1001);
        }

        @Override
        public void onProgressUpdateByContentType(int num, int contentType) throws RemoteException
            {
            // The array is written before forwarding; contentType must be within 0 to 8.
            mCurrentProgressArray[contentType] = num;
            
            if (mUICallback != null)
                mUICallback.onProgressUpdateByContentType(num,contentType);
            
            
            }

        @Override
        public void onProgressUpdateTime(int time) throws RemoteException
            {
            // Time is only forwarded, not stored, so getTimeRemaining cannot report it.
            if (mUICallback != null)
                mUICallback.onProgressUpdateTime(time);
            }

        @Override
        public void onProgressUpdateNumber(int num, int contentType) throws RemoteException
            {
            mCurrentCountArray[contentType] = num;
            if (mUICallback != null)
                mUICallback.onProgressUpdateNumber(num, contentType);
            
            }

        @Override
        public void setProgressMaxByContentType(int max, int contentType) throws RemoteException
            {
            mMaxProgressArray[contentType] = max;
            if (mUICallback != null)
                mUICallback.setProgressMaxByContentType(max, contentType);
            
            
            }

        @Override
        public void setNumberMax(int max, int contentType) throws RemoteException
            {
            mMaxCountArray[contentType] = max;
            if (mUICallback != null)
                mUICallback.setNumberMax(max, contentType);
            
            }

    };
    
    /**
     * Updates the sync notification from the callback events
     */
    protected Handler mHandler = new Handler()
    {
        // Runs on the thread that created the service, so notification work happens there rather
        // than on the sync or binder threads.
        public void handleMessage(Message m)
        {
            switch (m.what)
            {
                case 1002: // activation error
                    dismissNotification();
                    // An activation error removes the notification and then resets all app state
                    // through AppStateUtils.
                    AppStateUtils.resetEverything(getApplicationContext());
                    break;
                case 1003: // progress change
                    int progress = m.arg1;
                    String event = (String) m.obj;
                    break;
                case 1006: // non-activation error
                    dismissNotification();
                    break;                    
                case 1001: // sync cancelled
                    dismissNotification();
                    break;                                        
                case 1004: // event text change
                    String eventText = (String) m.obj;
                    // Both stay null when createNotification declined (feature not approved or
                    // layout below 0), so text changes are then skipped.
                    if (mRemoteView != null && mNotification != null) {
                        mRemoteView.setTextViewText(getRemoteViewTextId(), eventText);
                        mNotification.contentView = mRemoteView;
                        updateNotification();
                    }
                    break;                    
                case 1005: // sync complete
                    SyncResults results = (SyncResults) m.obj;
                    // Builds the intent for the result activity with the SyncResults under
                    // "SYNCRESULTS", fills the bar to 100 of 100 and shows the completed text.
                    Intent resultsIntent = new Intent(getApplicationContext(), getSyncResultActivity());
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("SYNCRESULTS", results);
                    resultsIntent.putExtras(bundle);

                    if (mRemoteView != null) {
                        mRemoteView.setProgressBar(getRemoteViewProgressBarId(), 100, 100,
                                false);
                        mRemoteView.setTextViewText(getRemoteViewTextId(),
                                getSyncResourceBundle().getCompletedText());
                    }
                    // Replaces the flags with FLAG_AUTO_CANCEL alone, which drops the ongoing
                    // flag, so tapping opens the results and removes the notification; nothing
                    // happens if no notification was built.
                    updateNotificationPendingIntent(resultsIntent, Notification.FLAG_AUTO_CANCEL);

                    break;                    
                default:
                    break;
            }
        }
    };
    
    /**
     * Synchronized so that concurrent first calls create only one wake lock; onStart releases it
     * once for each sync start.
     */
    public static synchronized PowerManager.WakeLock getLock(final Context context) {
        if (null == lock) {
            final PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            lock.setReferenceCounted(true);
        }
        return lock;
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
    
    /**
     * Framework entry point; the application object must be a BaseApplication, since the cast
     * supplies the JabberService, and the work manager is started here before any task is queued.
     */
    public void onCreate()
    {
        super.onCreate();

        Log.d(TAG, "Sync service has been created");
        
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mAppPrefs = new ApplicationPreferences(this);        
        mJabberService = ((BaseApplication)getApplication()).getJabberService();
        mWorkManager = new WakeWorkManager(this, LOCK_NAME2, new OnStop());
        mWorkManager.start();
        
        mMaxCountArray = new int[9];
        mCurrentCountArray = new int[9];
        mMaxProgressArray = new int[9];
        mCurrentProgressArray = new int[9];
        
        // -1 marks a type with no value reported yet.
        Arrays.fill(mMaxCountArray, -1);
        Arrays.fill(mCurrentCountArray, -1);
        Arrays.fill(mMaxProgressArray, -1);
        Arrays.fill(mCurrentProgressArray, -1);
        
    }
    
    /**
     * Hooks that add a prefix and a suffix to the device identifier; both are empty by default.
     */
    protected String appendExtraIdentifier()
    {
        return "";
    }
    
    protected String genericIdentifier()
    {
        return "";
    }
    
    private String lookupDeviceIdentifier()
    {
        // When Build.FINGERPRINT is missing, Build.MODEL and the SDK version
        // are used as the device identification instead.
        String deviceIdentifier = Build.FINGERPRINT;
        // Falls back when the fingerprint is null, empty or "unknown": with MODEL "Nexus One" and
        // getSDKVersion giving 8, the identifier becomes "NexusOne/8" after spaces are removed.
        if (deviceIdentifier == null || "".equals(deviceIdentifier) || "unknown".equals(deviceIdentifier))
        {
            deviceIdentifier = (Build.MODEL + "/" + AppStateUtils.getSDKVersion()).replace(" ", "");
        }
        return appendExtraIdentifier() + deviceIdentifier + genericIdentifier();
    }
    
    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);

        Log.d(TAG, "Sync service has been started");
        
        // With a null intent the action stays "", no branch below matches, and the flag fields
        // keep their earlier values.
        String action = "";
        if (intent != null) {
            action = intent.getAction();
            mSendAck = intent.getBooleanExtra("smsInvoked", false);
            mFullSync = intent.getBooleanExtra(BaseSyncService.EXTRA_FULL_SYNC, false);
            mWipeAfterSync = intent.getBooleanExtra(BaseSyncService.EXTRA_WIPE_AFTER_SYNC, false);
            mResetAfterWipe = intent.getBooleanExtra("reset_application", false);
            mScheduleAutoSync = intent.getBooleanExtra(BaseSyncService.EXTRA_SCHEDULE_AUTO_SYNC, false);
        }

        Log.d(TAG, "Got a new intent and we should wipe after sync: " + mWipeAfterSync + ", and reset after wipe: " + mResetAfterWipe);

        // No recorded sync time means this is the first sync, so a full sync is forced.
        if (mAppPrefs.getLastSyncTime() == null)
        {
            mFullSync = true;
        }
        // Silent provisioning also forces a full sync and makes the sync task log in first.
        if (mAppPrefs.getAllowSilentProvision() && AppStateUtils.requiresSilentProvision(getApplicationContext(), lookupDeviceIdentifier()))
        {
            mSilentProvision = true;
            mFullSync = true;
        }

        if (ACTION_PROPERTY_EXCHANGE.equals(action)) {
            
            // A second PROPERTY_EXCHANGE while a check-in is still held is ignored; OnStop clears
            // mCheckIn.
            if (mCheckIn == null) {
                mCheckIn = new CheckIn();
                mWorkManager.enqueue(mCheckIn);
            }
        }
        else if (ACTION_AUTO_SYNC.equals(action) || ACTION_MANUAL_SYNC.equals(action)) {
			
			// Only one sync task exists at a time, so repeated starts reuse it; the cancel flag is
			// reset only for a new task. A MANUAL_SYNC task waits for startSync on the binder.
			if (mSyncThread == null) {
				mSyncThread = new SyncInBackground(startId);
				mSyncCancelled = false;
				
				if (ACTION_AUTO_SYNC.equals(action))
					enqueueSyncThread();
			}
			
			// Both sync actions release the shared wake lock once, balancing one acquire; if it is
			// not held, only a warning is logged.
			final PowerManager.WakeLock wakeLock = getLock(this);
			
	        if (true == wakeLock.isHeld()) {
	            wakeLock.release();
	        } else {
	            s_logger.warn("Attempted to release wakelock, but it was NOT held.");
	        }

            // Runs for both sync actions even when the task already existed; a fresh Notification
            // then replaces the old one under the same id.
            createNotification(); // show the current status of the sync as
                                  // requested
		}
    }
    
    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed");
        
        // Removes the status notification, then stops the work manager.
        dismissNotification();
        mWorkManager.stop();
        super.onDestroy();
    }
    
    /**
     * Only onStart creates mSyncThread, and without one nothing is queued. A manual sync is
     * therefore created by a MANUAL_SYNC start and later queued through startSync on the binder.
     */
    private void enqueueSyncThread() {
    	//Make sure we don't accidentally have the thread enqueued more than once
    	if (mSyncThread != null && !mWorkManager.contains(mSyncThread) && mSyncThread.mRunning.compareAndSet(false, true))
    		mWorkManager.enqueue(mSyncThread);
    }
    
    /**
     * Performs one property exchange; a failure is only printed, and stopSelf runs in finally
     * whatever the outcome.
     */
    private class CheckIn implements Runnable {

        @Override
        public void run() {
            // Check in to a server
            try {
                mJabberService.doPropertyExchange(false, mAppPrefs, null, true, false, null);
            } catch (PropertyExchangeException e) {
                e.printStackTrace();
            } finally {
                BaseSyncService.this.stopSelf();
            }
        }
        
    }
    
    /**
     * Runs one full sync on the work manager's thread. mRunning is only ever set to true, by
     * enqueueSyncThread, so a given instance is queued at most once.
     */
    private class SyncInBackground implements Runnable {

		/**
		 * Result string sent in the server ack; it stays "failure" unless the sync reaches the end
		 * of the try block.
		 */
		private String mResult = "failure";
		public AtomicBoolean mRunning = new AtomicBoolean(false);
		private SyncResults mSyncResult;
		/**
		 * Captured when run starts so cancel can interrupt it; before that cancel only sets the
		 * flag.
		 */
		private Thread mSyncThread;
		private int mId;
		
    	public SyncInBackground(int id) {
    		Log.d(TAG, "Creating a new sync thread with id: " + id);
    		mId = id;
    	}
    	
    	/**
    	 * Sets the service-wide cancel flag read in the finally block, then interrupts the sync
    	 * thread if it has started.
    	 */
    	public void cancel() {
    		BaseSyncService.this.mSyncCancelled = true;
    		if (mSyncThread != null)
    			mSyncThread.interrupt();
    	}
    	
    	
		@Override
		public void run() {
			String sync_direction=null;
			try {
			    mSyncThread = Thread.currentThread();
			    // A login failure is reported with code "36" and the operation from the exception,
			    // but the sync still goes on to the property exchange.
			    if (mSilentProvision)
			    {
        			try {
        				mJabberService.doLogin(false, null);
        			} catch (LoginException e) {
        				s_logger.error("Failed to do login", e);
        				mCallback.onError(e.getMessage(), "36", e.getOperation());
        			}
			    }
                
                // Bit mask of content to sync: 1 contacts, 2 audio, 4 images, 8 video. For example
                // 5 syncs contacts and images.
                int syncContent = mAppPrefs.getSyncContent();

                // Do a property exchange always before we do a sync
                mJabberService.doPropertyExchange(false, mAppPrefs, null, true, false, null);
                
                // "backup" for the main menu backup action, "restore" for any other stored action,
                // and null when the preference is unset.
                String action = mAppPrefs.get("intent_action_preference", null);
                if (action != null)
                    sync_direction = "com.renratro.android.bangles.MAIN_MENU_BACKUP".equals(action) ? "backup" : "restore";
                
                // Do a contact sync if contacts are enabled
    			if ((syncContent & 1) == 1) {
                    mSyncResult = mJabberService.doContactSync(mFullSync, mAppPrefs, mCallback, true, sync_direction);
    				// The last sync time is recorded only after a contact sync; onStart uses it to
    				// decide on a full sync.
    				mAppPrefs.setLastSyncTime(new Date());
    				mAppPrefs.setNumContactsSaved(mSyncResult.mTotalNumContacts);
    				
    				mAppPrefs.setNumContactsCreatedInServer(mSyncResult.mContactCreateServer);
    				mAppPrefs.setNumContactsUpdatedInServer(mSyncResult.mContactUpdateServer);
    				mAppPrefs.setNumContactsDeletedInServer(mSyncResult.mContactDeleteServer);
    				
    				mAppPrefs.setNumContactsCreatedInMobile(mSyncResult.mContactCreateClient);
    				mAppPrefs.setNumContactsUpdatedInMobile(mSyncResult.mContactUpdateClient);
    				mAppPrefs.setNumContactsDeletedInMobile(mSyncResult.mContactDeleteClient);
    			}

                // Do media sync if any of the media options is selected, and if your SD Card is mounted
                if(syncContent > 1 && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    			    
    				ArrayList<Uri> contents = new ArrayList<Uri>();
    				
    				if ((syncContent & 2) == 2)
    					contents.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    					
    				if ((syncContent & 4) == 4)
    					contents.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

    				if ((syncContent & 8) == 8)
    					contents.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    					
                    // This result replaces the contact result, so when both run onComplete
                    // receives the media result; contact counts were already saved to preferences.
                    mSyncResult = mJabberService.doFileSync(mCallback, contents, false, sync_direction);
                    if ((syncContent & 2) == 2) {
                        mAppPrefs.setNumAudiosSaved(mSyncResult.mNumTotalAudios);
                        mAppPrefs.setNumAudiosCreatedInMobile(mSyncResult.mAudioAddClient);
                        mAppPrefs.setNumAudiosDeletedInMobile(mSyncResult.mAudioDeleteClient);
                        mAppPrefs.setNumAudiosCreatedInServer(mSyncResult.mAudioAddServer);
                        mAppPrefs.setNumAudiosDeletedInServer(mSyncResult.mAudioDeleteServer);
                    }
                    if ((syncContent & 4) == 4) {
                        mAppPrefs.setNumImagesSaved(mSyncResult.mNumTotalImages);
                        mAppPrefs.setNumImagesCreatedInMobile(mSyncResult.mImageAddClient);
                        mAppPrefs.setNumImagesDeletedInMobile(mSyncResult.mImageDeleteClient);
                        mAppPrefs.setNumImagesCreatedInServer(mSyncResult.mImageAddServer);
                        mAppPrefs.setNumImagesDeletedInServer(mSyncResult.mImageDeleteServer);
                    }
                    if ((syncContent & 8) == 8) {
                        mAppPrefs.setNumVideosSaved(mSyncResult.mNumTotalVideos);
                        mAppPrefs.setNumVideoCreatedInMobile(mSyncResult.mVideoAddClient);
                        mAppPrefs.setNumVideoDeletedInMobile(mSyncResult.mVideoDeleteClient);
                        mAppPrefs.setNumVideoCreatedInServer(mSyncResult.mVideoAddServer);
                        mAppPrefs.setNumVideoDeletedInServer(mSyncResult.mVideoDeleteServer);
                    }

                    // Asks the media scanner to rescan storage so synced media files appear in
                    // MediaStore.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://sdcard")));
                    
                }

                // mSyncResult stays null when neither branch ran, for instance with a mask of 0.
                mResult = "success";
                mCallback.onComplete(mSyncResult);

            } catch (SyncCancelledException e) {
                mResult = "failure";
                s_logger.debug("User cancelled sync");
            } catch (OutOfSpaceException e) {
            	s_logger.error("Failed to sync", e);
                mResult = "failure";
                try {
                    mCallback.onError(e.getMessage(), e.getErrorCode(), e.getOperation());
                } catch (RemoteException re) { 
                    re.printStackTrace();
                }
            } catch (SyncException e) {
                s_logger.error("Failed to sync", e);
                mResult = "failure";
                try {
                    mCallback.onError(e.getMessage(), e.getErrorCode(), e.getOperation());
                } catch (RemoteException re) {
                    s_logger.error("Failed to callback error", re);
                }
            } catch (Throwable t) {
                // Any other failure is only logged: no callback is made and the result stays
                // "failure".
                s_logger.error("Failed to sync", t);
            } finally {
                // Runs on every outcome, so an smsInvoked sync always acks with "success" or
                // "failure".
                if (mSendAck) {
                    try {
                        mJabberService.doServerAck("sync", mResult, null, System.currentTimeMillis(), true);
                    } catch (SyncException e) {
                        s_logger.error("Failed to ack", e);
                    }
                }
                if (mSyncCancelled && mUICallback != null) {
                    try {
                        mUICallback.syncCancelled();
                    } catch (RemoteException re) {
                        re.printStackTrace();
                    }
                }
                // Each run ends by stopping the service, whatever the outcome.
                BaseSyncService.this.stopSelf();
            }
			
		}
		
	}
    
    public void cancel() {
        
    }
     
    /**
     * Drops the task references so the next onStart creates fresh tasks, then optionally starts
     * the wipe service and sets the auto-sync alarm.
     */
    private class OnStop implements Runnable {

        @Override
        public void run() {
        	mCheckIn = null;
        	mSyncThread = null;
        	Log.d(TAG, "Doing clean up thread");

	        if (BaseSyncService.this.mWipeAfterSync && BaseSyncService.this.getWipeService() != null) {
			// The wipe service's wake lock is acquired before startService, keeping the CPU awake
			// between this call and the wipe service starting.
			BaseWipeService.getLock(BaseSyncService.this).acquire();
	
			Intent wipe = new Intent(BaseSyncService.this, getWipeService());
	                wipe.putExtra("reset_application", BaseSyncService.this.mResetAfterWipe);
	                BaseSyncService.this.startService(wipe);
	        }
	 
	        if (mScheduleAutoSync && BaseSyncService.this.getAlarmReceiver() != null) {
	                // Sets the auto-sync alarm from the stored frequency, day and time
	                // preferences, targeting the receiver the subclass supplies.
	                AutoSyncUtils.setAlarm(BaseSyncService.this.getApplicationContext(), mAppPrefs
	                        .getAutosyncFrequency(), mAppPrefs.getAutosyncDayOfMonth(), mAppPrefs.getAutosyncDayOfWeek(),
	                        mAppPrefs.getAutosyncTimeOfDay(), false, BaseSyncService.this.getAlarmReceiver());
	        }
        }
        
    }

    private void createNotification()
    {
        // The notification is built only when the "sync" action is approved for the subscription
        // level and the subclass gives a layout of 0 or more.
        if (getFeaturesManager(getApplicationContext()).actionApprovedForSubLevel("sync") && getNotificationLayout() > -1)
        {
            mNotification = new Notification();
            mRemoteView = new RemoteViews(getPackageName(), getNotificationLayout());
            mNotification.icon = getNotificationIcon();
            mNotification.contentView = mRemoteView;
            
            Intent i =  new Intent(getApplicationContext(), getSyncActivity());
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing sync activity forward instead of
            // stacking another one.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            final PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                    i , PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification.contentIntent = pi;
            
            // Ongoing, so the user cannot clear it while the sync runs; the completion path
            // replaces this flag.
            mNotification.flags = Notification.FLAG_ONGOING_EVENT;
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }
    }

    private void updateNotification()
    {
        // Assumes mNotification is set; its caller checks that first.
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    private void updateNotificationPendingIntent(Intent intent, int flags)
    {
        if (mNotification != null)
        {
            final PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification.contentIntent = pi;
            // Assigns rather than ORs the flags, so the earlier ongoing flag is dropped.
            mNotification.flags = flags;
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }
    }

    private void dismissNotification()
    {
        // Cancels only if a notification was built; mNotification is not cleared, so later calls
        // simply cancel again.
        if (mNotification != null)
        {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }
    
    /**
     * Subclass hooks; a negative notification layout disables the notification, and a null wipe
     * service or alarm receiver turns off those steps in OnStop.
     */
    protected abstract BaseFeaturesManager getFeaturesManager(Context context);
    protected abstract SyncResourceBundle getSyncResourceBundle();
    protected abstract int getNotificationIcon();
    protected abstract int getNotificationLayout();
    protected abstract int getRemoteViewProgressBarId();
    protected abstract int getRemoteViewTextId();
    protected abstract Class<?> getWipeService();
    protected abstract Class<?> getSyncResultActivity();
    protected abstract Class<?> getAlarmReceiver();
    protected abstract Class<?> getSyncActivity();
    protected abstract Class<?> getSyncFailedActvitiy();
    
    
}
