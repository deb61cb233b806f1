/*
 * Runs a lock screen that swallows key presses and requires the stored PIN, plus a matching phone
 * number when a phone field exists, before releasing the device. Unlock-button clicks are checked
 * on the UI thread, and the outcome is posted to mHandler. The handler shows or dismisses a
 * progress dialog, updates the remaining-attempt count or runs unlock(). An optional
 * CheckPasswordTask instead tries the entered PIN against the server, and it survives rotation via
 * the non-configuration instance. Lock status is published through BaseLockService's static
 * setters, while the password, attempt counter and app-state bits live in ApplicationPreferences.
 * Subclasses provide every view, string and target class.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renratro.android.bangles.common.BaseApplication;
import com.renratro.android.bangles.common.exception.QueueException;
import com.renratro.android.bangles.common.service.BaseLockService;
import com.renratro.android.bangles.common.service.BasePropertyExchangeSyncService;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.AutoSyncUtils;
import com.renratro.android.bangles.common.utils.SmsUtils;
import com.renratro.android.common.AppConstants;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.sync.exception.LoginException;
import com.renratro.android.sync.service.JabberService;
import com.renratro.android.util.ExceptionUtil;
import com.renratro.android.util.SHA256Util;
import com.renratro.android.widget.Toaster;

import java.io.UnsupportedEncodingException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseLockScreenActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    private static final Logger s_logger = LoggerFactory.getLogger(BaseLockScreenActivity.class);
    
    /**
     * Intent action used by the emergency button to open the dialer without unlocking.
     */
    public final static String ACTION_DIAL = "com.android.phone.EmergencyDialer.DIAL";
    private static final int DIALOG_INCORRECT_PIN = 1001;
    private static final int DIALOG_IN_PROGRESS = 1002;
    
    /**
     * Message codes for mHandler. Every UI reaction to a click or task result goes through these,
     * so it runs on the main thread and only while the activity is not finishing.
     */
    private static final int AUTH_STARTED = 1;
    private static final int AUTH_SUCCESS = 2;
    private static final int AUTH_FAILED = 3;
    
    private static final int ENABLE_LOCKSCREEN = 5;
    private static final int UPDATE_CONTACTINFO = 4;
    private static final int EMPTY_PIN_ERROR = 6;
    
    /**
     * Holds remaining attempts, not failures. It starts from the stored count, drops by one per
     * counted failure and hits 0 at lockout. Being static, one value is shared by every instance
     * of this class and its subclasses.
     */
    protected static int mInvalidAttempt;
    
    private Button mUnlockButton;
    private Button mEmergencyCallButton;
    private Button mCallCareButton;
    private TextView mInstructionTextView;
    protected ApplicationPreferences mAppPrefs;
    private EditText mPasswordEditText, mPhoneNumberEditText;
    
    /**
     * Intent for the subclass's lock service. It is started from onPause while the lock state bit
     * is set and stopped in unlock().
     */
    private Intent mService;

    /**
     * Non-null only while a server password check is running. The click handler uses it to refuse
     * a second concurrent check, and it is handed to the next instance across configuration
     * changes.
     */
    private CheckPasswordTask mCheckPasswordTask;
    /**
     * Last dialog built by onCreateDialog. It lets the handler call dismissDialog only when that
     * dialog is actually showing.
     */
    private Dialog mDialog;

    //setting up for restore
    protected boolean mRestoreOption = false;
    
    private TextView mPhoneLockLabelView;
    private TextView mUnLockWarningTextView;
    private TextView mVisitSiteInfo;
    private View mUnLockWarning; 
    
    /**
     * Created during construction on the main thread, so messages from the click listener and from
     * CheckPasswordTask are handled there. Messages that arrive once finish() has been called are
     * ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                switch (msg.what) {
                    case ENABLE_LOCKSCREEN:
                        enableLockScreen();
                        break;
                    case UPDATE_CONTACTINFO:
                        updateContactInfo();
                        break;
                    case AUTH_STARTED:
                        showDialog(DIALOG_IN_PROGRESS);
                        break;
                    case AUTH_FAILED:
                        if (mDialog != null && mDialog.isShowing()) {
                            dismissDialog(DIALOG_IN_PROGRESS);
                        }
                        
                        invalid();
                        break;
                    // Success restores the stored attempt count to its maximum before unlocking,
                    // so the next lock session starts with the full allowance.
                    case AUTH_SUCCESS:                
                        //Remove progress dialog and unlock the screen
                        if (mDialog != null && mDialog.isShowing()) {
                            dismissDialog(DIALOG_IN_PROGRESS);
                        }
                        //Reset the password unlock attempt count
                        mAppPrefs.setNoOfpasswordUnlockAttempt(mAppPrefs.getMaxUnlockAttempt());
                        // unlock() finishes the activity, so it must be the last step for this
                        // message.
                        unlock();
                        break;
                    case EMPTY_PIN_ERROR: 
                        blankErrorMessage();
                        break;
                }
            }
        }
    };
    
    /**
     * Default false. A subclass returning true makes the click handler salt and hash the typed PIN
     * before comparing it with the stored value.
     */
    public boolean doPasswordDigestCheck() {
        return false;
    }

    @Override
    public void onCreate(Bundle onSavedInstance) {
        // If setup throws, lock status becomes 0 and the stack trace is stored as the lock content
        // so the failure can be reported. The exception is then rethrown so Android still sees the
        // crash.
        try {
            super.onCreate(onSavedInstance);
            _onCreate(onSavedInstance);
            customizeUI();
        } catch (RuntimeException t) {
            BaseLockService.setLockStatus(0);
            BaseLockService.setLockContent("Failed to activate screen: "
                    + ExceptionUtil.getStackTraceAsString(t));
            throw t;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();
        // This action unlocks an already running instance directly, with no PIN entry.
        if ("com.renratro.android.bangles.UNLOCK".equals(action)) {
            unlock();
        }
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_IN_PROGRESS:
                dialog = getProgressDialog();
                break;
        }
        // Only DIALOG_IN_PROGRESS produces a dialog. Any other id stores and returns null.
        mDialog = dialog;
        return dialog;
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Passes the running task to the instance recreated after a configuration change.
        // _onCreate retrieves it with getLastNonConfigurationInstance.
        return mCheckPasswordTask;
    }
    
    protected Dialog getProgressDialog() {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getProgressMessage());
        pd.setIndeterminate(true);
        // Not cancelable, so Back cannot hide the dialog while a server check is still running.
        pd.setCancelable(false);
        return pd;
    }
    
    /**
     * Default false. When a subclass returns true, a PIN that matches nothing locally is sent to
     * the server as a possible new password instead of counting as a failure.
     */
    protected boolean doNewPasswordCheck() { return false; }
   
    private void _onCreate(Bundle onSavedInstance) {

        setContentView(getLayout());
        
        mAppPrefs = new ApplicationPreferences(this);
        
        mUnlockButton = getOkButton();
        mEmergencyCallButton = getEmergencyButton();
        mCallCareButton = getCallCareButton();
        mInstructionTextView = getTextView();
        mPasswordEditText = getPassword();
        mPhoneNumberEditText = getPhoneNumber();
        mPhoneLockLabelView = getPhoneLockLabelView();
        mUnLockWarningTextView = getUnLockWarningTextView();
        mVisitSiteInfo = getVisitSiteInfoTextView();
        mUnLockWarning = getUnLockWarningViewGroup();

        // Loads the remaining attempts persisted by disableLockScreen, so a restart keeps the
        // countdown.
        mInvalidAttempt = mAppPrefs.getNoOfpasswordUnlockAttempt();
        
        if(mAppPrefs.getAccountLockFeature()){            
            // A value equal to the maximum means no failures yet, so the full entry UI is
            // restored. Any lower value redraws the warning, and at 0 it redraws the lockout
            // state.
            if (mInvalidAttempt == mAppPrefs.getMaxUnlockAttempt()) {                
                enableLockScreen();
            } else {
                disableLockScreen();
            }
        }
        
        // A task carried over from the previous instance is re-pointed at this activity, so its
        // result reaches the live handler. The progress dialog is shown again because the old one
        // belonged to the previous activity.
        mCheckPasswordTask = (CheckPasswordTask) getLastNonConfigurationInstance();
        if (mCheckPasswordTask != null) {
            mCheckPasswordTask.mActivity = this;
            showDialog(DIALOG_IN_PROGRESS);
        }
        
        // Register for preference change notifications
        mAppPrefs.registerOnSharedPreferenceChangeListener(this);
        
        mService = new Intent(this, getLockService());
        mUnlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = mPasswordEditText.getText().toString();
                String phoneNumber = (mPhoneNumberEditText == null) ? null : mPhoneNumberEditText.getText().toString();
                String savedPassword = mAppPrefs.getPassword();

                // The first 16 characters of the saved password are the salt. The typed PIN
                // becomes that salt followed by the SHA-256 hex of salt+PIN in UTF-8, matching the
                // stored form, so plain equality below compares digests. A blank entry is left
                // unhashed so the empty check still catches it.
                if (doPasswordDigestCheck()) {
                    try {
                        if (!password.trim().equals("")) {
                            String mSalt = savedPassword.substring(0, 16);
                            password = mSalt + SHA256Util.generateSHA256HashString(
                                    (mSalt + password).getBytes("UTF-8"));
                        }
                    } catch (UnsupportedEncodingException e) {
                        s_logger.error("Failed to find package info", e);
                    }
                }
                // Checks run in order. An empty PIN shows the blank message and uses no attempt. A
                // phone field that is blank or differs from the stored number fails without
                // decrementing mInvalidAttempt. Matching PIN and phone unlock. Otherwise the
                // server check runs if enabled, or the failure is counted.
                if (password.trim().equals("")) {
                    mHandler.sendEmptyMessage(EMPTY_PIN_ERROR);
                } else  if ((phoneNumber != null) && (phoneNumber.trim().equals(""))) {
                    mHandler.sendEmptyMessage(AUTH_FAILED);
                } else if ((phoneNumber != null) &&  (!phoneNumber.trim().equals(mAppPrefs.getPhoneNumber()))) {
                    mHandler.sendEmptyMessage(AUTH_FAILED);
                } else if (password.trim().equals(savedPassword) && 
                        (phoneNumber == null || phoneNumber.trim().equals(mAppPrefs.getPhoneNumber()))) {
                    mHandler.sendEmptyMessage(AUTH_SUCCESS);
                } else if (doNewPasswordCheck()) {
                    // Further clicks during a running server check are ignored.
                    if (mCheckPasswordTask == null) {
                        mCheckPasswordTask = new CheckPasswordTask();
                        mCheckPasswordTask.execute(password);
                    }
                } else {
                    //Reduce fail attempted count
                    mInvalidAttempt--;
                    mHandler.sendEmptyMessage(AUTH_FAILED);   
                }
            }
        });
        

        if (mEmergencyCallButton != null) {
            mEmergencyCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ACTION_DIAL);
                    // The dialer starts in its own task and is kept out of recents, leaving the
                    // lock screen as the app's visible task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);  
                    startActivity(intent);
                }
            });
        }
        if (mCallCareButton != null) {
            mCallCareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception from starting the call is caught and ignored, so the button
                    // then does nothing.
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + mAppPrefs.getCallCare()));
                        startActivity(intent);
                    } catch (Exception e) {
                    
                    }
                }
            });
        }

        // Returning true consumes the long press, so the field's text-selection and paste menu
        // never opens.
        mPasswordEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // The instruction text is the subclass's message resource formatted with the stored email.
        // updateContactInfo refreshes it when the email changes.
        mInstructionTextView.setText(getString(getMessage(), mAppPrefs
                .getEmail()));

    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        
        // Both reactions are posted to mHandler rather than run here, so view updates happen on
        // the main thread under the isFinishing check.
        if ("email".equals(key)) {
            mHandler.sendEmptyMessage(UPDATE_CONTACTINFO);
        } 
        // A password change with account locking on resets the attempt counter and restores the
        // entry UI through enableLockScreen.
        if (key != null && key.trim().equals("password") && mAppPrefs.getAccountLockFeature()) {
            mHandler.sendEmptyMessage(ENABLE_LOCKSCREEN);
        }
    }

    protected void customizeUI(){}
    /**
     * Unlock the screen. Update Status according to unlock option and cancel scheduled alarms.
     * 
     */
    
    private void unlock() {
        // Order matters. Clearing STATE_LOCK before finish() means the onPause triggered by
        // finishing sees no lock bit and does not restart the lock service that stopService just
        // ended.
        BaseLockService.setLockStatus(1);
        BaseLockService.setLockContent("lock=off");
        if (storingRecentEventsEnabled()) {
            storeUnlockEvent();
        }
        queueAck(SmsUtils.getAckStatus(BaseLockService.getLockStatus()),
                BaseLockService.getLockContent());
        mAppPrefs.removeAppState(AppConstants.STATE_LOCK);
        AppStateUtils.disableComponent(getApplicationContext(), getBootLockReceiver().getName());
        stopService(mService);
                
        // Trigger restore here
        s_logger.debug("App state is :" + mAppPrefs.getAppState());
        // A set wipe bit starts the restore service, and mRestoreOption then suppresses the
        // property exchange sync. The same flag is passed to the finished activity as the
        // "restore" extra.
        if (getRestoreService() != null && 
                AppConstants.STATE_WIPE == (mAppPrefs.getAppState() & AppConstants.STATE_WIPE)) {
            Intent restore = new Intent(getApplicationContext(), getRestoreService());
            startService(restore);
            mRestoreOption = true;
        }

        // Start the property exchange sync service
        if (!mRestoreOption && getPropertyExchangeSyncService() != null) {
            Intent propExchangeSync = new Intent(getApplicationContext(), getPropertyExchangeSyncService());
            // The lock from BasePropertyExchangeSyncService is acquired before the service is
            // started.
            BasePropertyExchangeSyncService.getLock(
                    getApplicationContext()).acquire();
            startService(propExchangeSync);
        }
        
        // Cancels the alarm scheduled for the lock through the subclass's receiver class.
        AutoSyncUtils.cancelLockAlarm(getApplicationContext(), getAlarmReceiverClass());
              
        //Start sound alert activity before finishing locked activity
        if ((mAppPrefs.getAppState() & AppConstants.STATE_ALARM) == AppConstants.STATE_ALARM){
            // When the alarm bit is set, the sound alarm screen opens instead of the finished
            // activity. The message, title and restore extras are then not sent.
            Intent alarm = new Intent(this, getSoundAlarmActivity());
            startActivity(alarm);
        } else {
            if (getFinishedActivity() != null) {
                Intent start = new Intent(getApplicationContext(), getFinishedActivity());
                if (getFinishedActivityMessage() != null) {
                    start.putExtra("message", getFinishedActivityMessage());
                }
                if (getFinishedActivityTitle() != null) {
                    start.putExtra("title", getFinishedActivityTitle());
                }
                start.putExtra("restore", mRestoreOption);
                startActivity(start);
            }
        }
        // finish() runs after all services and activities are started, so the lock screen closes
        // on every unlock path.
        finish();
    }

    private void storeUnlockEvent() {
        // This local preferences object shadows the field but reads the same stored values.
        ApplicationPreferences mAppPrefs = new ApplicationPreferences(this);
        String lastEvent = mAppPrefs.getLastRecoveryEvent();
        // If the last recorded event was the wipe event, it is replaced by the combined
        // wipe-and-unlock string. Otherwise the plain unlock string is stored.
        if (lastEvent != null && lastEvent.equals(getWipeRecentEventString())) {
            mAppPrefs.setLastRecoveryEvent(getWipeAndUnlockRecentEventString());
        } else {
            mAppPrefs.setLastRecoveryEvent(getUnlockRecentEventString());
        }
        
    }
    
    /**
     * Clears the entry and shows the incorrect-login toast. With account locking on, it also
     * redraws and saves the remaining-attempt count.
     */
    protected void invalid() {
        mPasswordEditText.setText("");
        Toaster.showToast(this, getIncorrectLogin());
        
        if (mAppPrefs.getAccountLockFeature()) {
            disableLockScreen();
        }
    }
    
    protected void disableLockScreen() {
        mUnLockWarning.setVisibility(View.VISIBLE);
        // Worked example: with a maximum of 5, two counted failures bring mInvalidAttempt to 3.
        // The warning is formatted with 3, and 3 is saved so a restart resumes there.
        String mWarningcount = getString(getUnlockNoOfAttemptWarning(), mInvalidAttempt);
        mUnLockWarningTextView.setText(mWarningcount);

        mAppPrefs.setNoOfpasswordUnlockAttempt(mInvalidAttempt);
        
        // At 0 attempts the PIN field, label, warning and OK button are hidden and the help string
        // replaces the site info. If airplane mode is on, it is switched off and the change is
        // broadcast.
        if (mInvalidAttempt == 0) {
            mPhoneLockLabelView.setVisibility(View.GONE);
            mUnLockWarning.setVisibility(View.GONE);
            getOkButton().setVisibility(View.GONE);
            mPasswordEditText.setVisibility(View.GONE);
            mVisitSiteInfo.setText(getPhoneUnlockHelpString());

            if (Settings.System.getInt(getContentResolver(),
            Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
                Settings.System.putInt(getApplicationContext().getContentResolver(),Settings.System.AIRPLANE_MODE_ON,0);
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                sendBroadcast(intent); 
            }
        }
    }
    
    /**
     * Returning true marks every key, Back included, as handled by this screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Don't call super.onKeyDown() or events will be propagated.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Don't call super.onKeyUp() or events will be propagated.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Status 1 with "lock=on" marks the screen as active in the foreground. unlock() sets
        // status 1 with "lock=off".
        BaseLockService.setLockStatus(1);
        BaseLockService.setLockContent("lock=on");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Status -1 with null content marks the screen as not in the foreground.
        BaseLockService.setLockStatus(-1);
        BaseLockService.setLockContent(null);
        
        // If the app is pushed into the background, and has not been unlocked, kick service. 
        if ((mAppPrefs.getAppState() & AppConstants.STATE_LOCK) == AppConstants.STATE_LOCK) {
            s_logger.debug("Lock screen has been put to background, but still in lock state so start the lock service");
            startService(mService);
        } 
    }

    @Override
    public void onDestroy() {
    
        // Balances the registration in _onCreate, so the preferences stop calling back into a
        // destroyed activity.
        mAppPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * A queueing failure is only logged, so unlock continues even when the acknowledgement was not
     * queued.
     */
    protected void queueAck(String status, String content) {
        s_logger.debug("Queuing ack to server");
        try {
            SmsUtils.queueAck(getApplicationContext(), "lock",
                    status, content);
        } catch (QueueException ex) {
            s_logger.error("Failed to queue ack", ex);
        }
    }
    
    private void updateContactInfo() {
        mInstructionTextView.setText(getString(getMessage(), mAppPrefs
                .getEmail()));

    }
    
    /**
     * Resets the counter to the maximum in preferences and in the static field, then shows the PIN
     * entry UI again. It does nothing when account locking is off.
     */
    protected void enableLockScreen() {

        if (mAppPrefs.getAccountLockFeature()) {
            mAppPrefs.setNoOfpasswordUnlockAttempt(mAppPrefs.getMaxUnlockAttempt());
            mInvalidAttempt = mAppPrefs.getNoOfpasswordUnlockAttempt();
            
            mPhoneLockLabelView.setVisibility(View.VISIBLE);
            mPasswordEditText.setVisibility(View.VISIBLE);
            getOkButton().setVisibility(View.VISIBLE);
            mVisitSiteInfo.setText(getVisitSiteInfoString());
        }
    }

    private void blankErrorMessage() {
        mPasswordEditText.setText("");
        // A value above 0 is used as the blank-entry message resource. Zero or less falls back to
        // the incorrect-login message.
        if (getBlankErrorMessage() > 0) {
            Toaster.showToast(this, getBlankErrorMessage());
        } else {
            Toaster.showToast(this, getIncorrectLogin());
        }
    }

    protected abstract String getWipeAndUnlockRecentEventString();

    protected abstract String getUnlockRecentEventString();

    protected abstract String getWipeRecentEventString();

    protected abstract boolean storingRecentEventsEnabled();

    protected abstract Class<?> getAlarmReceiverClass();

    protected abstract Class<?> getSoundAlarmActivity();

    protected abstract int getBlankErrorMessage();

    protected abstract Class<?> getPropertyExchangeSyncService();

    protected abstract Class<?> getRestoreService();

    protected abstract Class<?> getFinishedActivity();

    protected abstract String getFinishedActivityTitle();
    
    protected abstract String getFinishedActivityMessage();

    protected abstract Class<?> getBootLockReceiver();

    protected abstract int getUnlockNoOfAttemptWarning();

    protected abstract TextView getPhoneLockLabelView();

    protected abstract TextView getUnLockWarningTextView();

    protected abstract TextView getVisitSiteInfoTextView();

    protected abstract View getUnLockWarningViewGroup();

    protected abstract String getPhoneUnlockHelpString();

    protected abstract String getVisitSiteInfoString();

    protected abstract int getLayout();

    protected abstract Button getOkButton();

    protected abstract Button getEmergencyButton();

    protected abstract Button getCallCareButton();

    protected abstract TextView getTextView();

    protected abstract EditText getPassword();

    protected abstract EditText getPhoneNumber();
    
    protected abstract Class<?> getLockService();

    protected abstract String getProgressMessage();

    protected abstract int getIncorrectLogin();
    
    protected abstract int getMessage();
    
    /**
     * Sends the entered PIN to the server as a new password via JabberService.doChangePassword. On
     * success the PIN is stored as the local password.
     */
    private class CheckPasswordTask extends AsyncTask<String, Void, Void> {
        
        private boolean mAuthenticated = false;
        
        /**
         * Defaults to the creating activity. _onCreate replaces it after a configuration change so
         * results go to the current instance.
         */
        private BaseLockScreenActivity mActivity = BaseLockScreenActivity.this;
        
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, posting the message that shows the
            // progress dialog.
            mHandler.sendEmptyMessage(AUTH_STARTED);
        }

        @Override
        protected Void doInBackground(String... pin) {
            // Runs off the main thread. Only LoginException is caught and counted as a failed
            // check.
            JabberService jabberService = ((BaseApplication)getApplication()).getJabberService();
            try {
                jabberService.doChangePassword(null, pin[0], null);
                mAppPrefs.setPassword(pin[0]);
                mAuthenticated = true;
            } catch (LoginException ex) {
                s_logger.error("Failed to change password", ex);
                mAuthenticated = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mAuthenticated) {
                mActivity.mHandler.sendEmptyMessage(AUTH_SUCCESS);
            } else {
                //Reduce fail attempted count
                mInvalidAttempt--;
                mActivity.mHandler.sendEmptyMessage(AUTH_FAILED);
            }
            // Clearing the reference lets the next click start a new check and stops it being
            // handed on at the next rotation.
            mActivity.mCheckPasswordTask = null;
        }
    }    
}
