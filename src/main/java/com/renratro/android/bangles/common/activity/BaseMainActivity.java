/*
 * Runs the application's launch screen: it shows a splash layout, waits for the first layout pass,
 * then starts InitialSetupTask in the background behind a horizontal progress dialog. The task
 * checks the network and phone number, does first-time setup (reads the XML config, derives
 * identifiers, writes ApplicationPreferences, runs a property exchange) or an optional exchange on
 * later launches, and returns any failure as an Exception value. On the UI thread, onPostExecute
 * then opens either the screen chosen by getStartupClass or the error screen, and finishes this
 * activity. The task is kept across configuration changes through
 * onRetainNonConfigurationInstance, and onCreate reattaches it to the new instance. Subclasses
 * provide layouts, texts, config, target activities and optional hooks.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.renratro.android.bangles.common.BaseApplication;
import com.renratro.android.bangles.common.NotificationInterface;
import com.renratro.android.bangles.common.exception.AirplaneModeException;
import com.renratro.android.bangles.common.exception.ConfigurationException;
import com.renratro.android.bangles.common.exception.NoDataNetworkException;
import com.renratro.android.bangles.common.handlers.SubTaskProgressUpdater;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.AppStateUtils22;
import com.renratro.android.bangles.common.utils.AutoSyncUtils;
import com.renratro.android.bangles.common.utils.NetworkUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.common.AutoSyncDayOfMonth;
import com.renratro.android.common.AutoSyncDayOfWeek;
import com.renratro.android.common.AutoSyncFrequency;
import com.renratro.android.common.AutoSyncTimeOfDay;
import com.renratro.android.enums.ScheduledFrequency;
import com.renratro.android.enums.ScheduledTimeOfDay;
import com.renratro.android.sync.ProgressUpdater;
import com.renratro.android.sync.exception.PropertyExchangeException;
import com.renratro.android.sync.resources.SyncResourceBundle;
import com.renratro.android.sync.service.JabberService;
import com.renratro.android.thread.UncaughtExceptionHandler;
import com.renratro.android.util.Md5Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * This activity is the entry point for the application. It's main goal in
 * life is to do a one time setup for the application, and then direct the
 * user to the next screen.
 */
public abstract class BaseMainActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener, NotificationInterface {

    private static final String TAG = BaseMainActivity.class.getSimpleName();

    /**
     * Milliseconds the background task sleeps after setup, so the splash stays up at least two
     * seconds before onPostExecute navigates.
     */
    private final static int SPLASH_TIME = 2000;
    /**
     * Static and assigned in loadView, which runs in onCreate before the setup task can start, so
     * the task and getStartupClass always find it set.
     */
    private static Logger s_logger;
    /**
     * Dialog id shared by showDialog in onGlobalLayout, onCreateDialog and dimissDialog.
     */
    private static final int DIALOG_PROGRESS = 1000;

    /**
     * Splash root view; its tree observer tells onGlobalLayout when the first layout is done.
     */
    private View mRootView;
    /**
     * Stays null until onCreateDialog runs; onProgressUpdate and dimissDialog check it before use.
     */
    private Dialog mProgressDialog = null;

    protected abstract int getSplashId();

    protected abstract int getRootViewId();

    /**
     * XML stream in Properties.loadFromXML format; loadConfigProperties reads it once during
     * first-time setup.
     */
    protected abstract InputStream getConfigResource();

    protected abstract Class<?> getInitialActivity();

    protected abstract String getProgressTitle();

    protected abstract String getProgressMessage();

    protected abstract String getProgressInitialSetupStartText();

    protected abstract String getProgressConnectingText();

    protected abstract String getProgressDoneText();

    protected abstract Class<?> getBackupCompletedActivity();

    protected abstract Class<?> getLoginCompletedActivity();

    protected abstract Class<?> getReturnActivity();

    protected abstract Class<?> getAlarmReceiver();

    /**
     * When true, doInBackground skips the network check and goes straight to phone lookup and
     * setup.
     */
    protected abstract boolean getThroughSetupWithoutNetwork();

    protected abstract String getAirplaneModeErrorText();

    protected abstract String getNoDataNetworkMessage();

    protected abstract String getAuthenticationFailedText();

    protected abstract SyncResourceBundle getSyncResourceBundle();

    /**
     * Non-null means a setup task has already been started for this launch; it is handed to the
     * next activity instance across a configuration change.
     */
    private InitialSetupTask mSetupTask;

    /**
     * Set on the background thread by doInBackground and copied onto the live instance in
     * onPostExecute before getStartupClass compares it with the stored number.
     */
    private String mPhoneNumber;

    protected ApplicationPreferences mAppPrefs;

    /**
     * When false, getStartupClass does not reschedule sync or location alarms after a version
     * change.
     */
    protected boolean applicationSupportsAlarms() {
        return true;
    }

    /**
     * When false, a failed phone lookup on an already set-up device keeps the stored number in
     * getStartupClass instead of wiping all state.
     */
    protected boolean resetApplicationOnPhoneNumberChange() {
        return true;
    }

    /**
     * When true and setup is already complete, each launch runs a non-anonymous property exchange
     * with no progress reporting.
     */
    public boolean doPropertyExchangeOnEveryLaunch() {
        return false;
    }

    /**
     * Called on the background thread in doInBackground; a null or blank result falls back to the
     * stored number.
     */
    public String lookupPhoneNumber() {
        return AppStateUtils.lookupPhoneNumber(getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getSplashId());

        // Preferences must exist before loadView and the task, which both read them.
        mAppPrefs = new ApplicationPreferences(getApplicationContext());

        // After a rotation the running task is reattached here, so onPostExecute starts the next
        // screen from this live instance.
        mSetupTask = (InitialSetupTask) getLastNonConfigurationInstance();
        if (mSetupTask != null) {
            mSetupTask.mActivity = this;
        }

        loadView();
    }

    public void loadView() {
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());

        // Before first-time setup no endpoint identifier is stored, so the logger gets a
        // placeholder; doInitialSetup replaces it with the real one.
        String clientId = mAppPrefs.getEndpointIdentifier();
        if (clientId == null) {
            clientId = "Not Set Yet";
        }
        LoggerFactory.getLogger().setClientID(clientId);
        s_logger = LoggerFactory.getLogger(BaseMainActivity.class);

        mRootView = findViewById(getRootViewId());
        // Waiting for the first layout lets the splash draw before the dialog appears and the task
        // starts.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onGlobalLayout() {
        // Removing the listener makes this run once per activity instance; otherwise every
        // relayout would show the dialog again.
        mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        // A reattached task is not restarted after rotation, but the dialog is still shown again
        // for the new window.
        if (mSetupTask == null) {
            // Only start the task if it's not already running
            mSetupTask = new InitialSetupTask();
            mSetupTask.execute();
        }
        showDialog(DIALOG_PROGRESS);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return mSetupTask;
    }

    /**
     * Prefix placed before the device identifier in lookupDeviceIdentifier; the empty default
     * leaves it unchanged.
     */
    protected String appendExtraIdentifier() {
        return "";
    }

    /**
     * Suffix placed after the device identifier in lookupDeviceIdentifier; the empty default
     * leaves it unchanged.
     */
    protected String genericIdentifier() {
        return "";
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case (DIALOG_PROGRESS): {
            mProgressDialog = getProgressDialog();

            // Progress and message are restored only when the dialog is a ProgressDialog; a
            // subclass that returns some other Dialog gets neither the restore nor
            // customizeProgressDialog.
            if (mSetupTask != null && mProgressDialog instanceof ProgressDialog) {
                // try to restore the last position before config change
                ((ProgressDialog) mProgressDialog).setProgress(mSetupTask.getProgress());

                // A null recorded message keeps the text set by getProgressMessage.
                if (mSetupTask.getMessage() != null) {
                    ((ProgressDialog) mProgressDialog).setMessage(mSetupTask.getMessage());
                }

                customizeProgressDialog((ProgressDialog) mProgressDialog);
            }

            dialog = mProgressDialog;

            break;
        }

        default:
            break;
        }

        return dialog;
    }

    protected void customizeProgressDialog(ProgressDialog pd) {
    };

    protected Dialog getProgressDialog() {
        ProgressDialog pd = new ProgressDialog(this);
        // Max is 100, so the fractions from onProgressUpdate map straight to percent, for example
        // 0.3f becomes 30.
        pd.setIndeterminate(false);
        // Not cancelable, so the user cannot dismiss it while setup runs.
        pd.setCancelable(false);
        pd.setTitle(getProgressTitle());
        pd.setMessage(getProgressMessage());
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        pd.setProgress(0);
        pd.setMax(100);

        return pd;
    }

    /**
     * Based on the properties set up the application launches the proper
     * activity
     * 
     * @return the activity class to start
     */
    public Class<?> getStartupClass() {
        // Branches are tried in order: stub app with notification data, then incomplete setup,
        // then completed setup; a completed backup then overrides whichever was chosen.
        Class<?> retVal;

        boolean isSetupComplete = mAppPrefs.getSetupComplete();
        boolean isLoginComplete = mAppPrefs.getLoginComplete();
        boolean isStubApplication = mAppPrefs.isStubApplication();
        boolean isBackupComplete = mAppPrefs.getBackupComplete();

        // On a stub app with notification data, that data's launch intent class is used and no
        // setup or version checks run.
        if (isStubApplication && getNotificationData(getApplicationContext()) != null) {
            retVal = getNotificationData(getApplicationContext()).mNotificationLaunchIntent;
        } else if (!isSetupComplete) {
            s_logger.info("Doing First-Time setup.");

            if (isLoginComplete) {
                // Login finished but setup did not, so show the screen that
                // follows a completed login
                s_logger.info("User is Logged in but setup is still incomplete should show the last screen");
                retVal = getLoginCompletedActivity();
            } else {
                retVal = getInitialActivity();

                // Records the version on first run, so later launches can spot an upgrade and
                // reschedule alarms.
                String currVersion = AppStateUtils.getApplicationVersion(getApplicationContext());
                mAppPrefs.setLastSavedVersion(currVersion);
            }
        } else {
            s_logger.info("Setup already done");

            String lastVersion = mAppPrefs.getLastSavedVersion();
            String currVersion = AppStateUtils.getApplicationVersion(getApplicationContext());

            // In case the SIM has not changed just return to the same
            // activity, you were on before.
            if ((mAppPrefs.getPhoneNumber() != null) && (mAppPrefs.getPhoneNumber().equals(mPhoneNumber))) {
                retVal = getReturnActivity();
            } else if (!resetApplicationOnPhoneNumberChange() && (mAppPrefs.getPhoneNumber() != null)
                    && ((mPhoneNumber == null) || (mPhoneNumber.trim().equals("")))) {
                // Only in case the phone number lookup fails and we have
                // already set the lookup phone number in the previous step do
                // we just reset the phone number and move to the return
                // page.
                mPhoneNumber = mAppPrefs.getPhoneNumber();
                retVal = getReturnActivity();
            } else {
                // Reached on a number mismatch, or when no number was ever stored; all state is
                // wiped and the user starts over at the initial activity.
                AppStateUtils.resetEverything(getApplicationContext());
                retVal = getInitialActivity();
            }

            // Example: stored "1.0" and current "1.1" reschedule the alarms from stored times,
            // then save "1.1" so the next launch skips this block.
            if (!lastVersion.equals(currVersion)) {
                s_logger.info("Application version has changed from[" + lastVersion + "] to[" + currVersion + "]. Resetting alarm.");

                if (mAppPrefs.getNextSyncTime() != null && applicationSupportsAlarms()) {
                    AutoSyncUtils.setAlarm(this, mAppPrefs.getNextSyncTime().getTime(), getAlarmReceiver());
                }
                if (mAppPrefs.getLocationEnable() && applicationSupportsAlarms()) {
                    AutoSyncUtils.setLocationBackupAlarm(getApplicationContext(), mAppPrefs.getGPSBackupTime(), getAlarmReceiver());
                    AutoSyncUtils.setLocationSyncAlarm(getApplicationContext(), mAppPrefs.getGPSDefaultSyncTime(), getAlarmReceiver());
                }

                mAppPrefs.setLastSavedVersion(currVersion);
            }
        }

        // A completed backup wins over every earlier branch, including the stub notification case.
        if (isBackupComplete) {
            retVal = getBackupCompletedActivity();
        } else {
            if (getNotificationData(getApplicationContext()) != null
                    && mAppPrefs.isApplicationUpgradeAvailable(AppStateUtils.getApplicationVersion(getApplicationContext()))) {
                // The upgrade notification is posted only when no backup is complete and the
                // preferences report an upgrade for the current version.
                AppStateUtils.setNotification(getNotificationData(getApplicationContext()));
            }
        }

        return retVal;
    }

    protected void doApplicationStartupWork() {
        // Default only logs; subclasses may override it.
        s_logger.debug("Doing application startup work");
    }

    /**
     * Called from doInitialSetup after all config values and security defaults are written, so
     * anything set here overrides them.
     */
    protected void setAppSecificPrefs(ApplicationPreferences mAppPrefs) {
    }

    /**
     * Runs a property exchange through the application's JabberService.
     * 
     * @param anonymous
     * @param progressUpdater
     * @throws PropertyExchangeException
     */
    public void doPropertyExchange(boolean anonymous, ProgressUpdater progressUpdater) throws PropertyExchangeException {
        // Called anonymously with a progress updater during first-time setup, and non-anonymously
        // with null on later launches; a null updater is passed on as null instead of being
        // wrapped.
        JabberService jabberService = ((BaseApplication) getApplication()).getJabberService();
        jabberService.doPropertyExchange(anonymous, mAppPrefs,
                progressUpdater != null ? new SubTaskProgressUpdater(progressUpdater, 60f, 0.3f) : null, false, false, null);
    }

    /**
     * All three failure kinds, including the unchecked Resources.NotFoundException, become
     * ConfigurationException, which doInBackground returns so the error screen shows the
     * authentication-failed text.
     */
    private Properties loadConfigProperties() throws ConfigurationException {
        Properties configProperties = new Properties();
        try {
            configProperties.loadFromXML(getConfigResource());
        } catch (InvalidPropertiesFormatException e) {
            throw new ConfigurationException("Failed to load config file", e);
        } catch (Resources.NotFoundException e) {
            throw new ConfigurationException("Failed to load config file", e);
        } catch (IOException e) {
            throw new ConfigurationException("Failed to load config file", e);
        }
        return configProperties;
    }

    /**
     * Override this method to create a Class object for the activity that
     * shows setup errors
     * 
     * @return
     */
    protected Class<?> getErrorScreenActivityClass() {
        // onPostExecute builds the error-screen intent from this class, so subclasses must
        // override it for failures to open a screen.
        return null;
    }

    /**
     * Override this method to create a Class object for the activity where the
     * user lands when phone cannot be found
     * 
     * @return
     */
    protected Class<?> getReEnterPhoneNumberActivityClass() {
        // Returning null turns off the re-enter-phone-number branch in doInBackground, and setup
        // goes on even without a number.
        return null;
    }

    /**
     * This is invoked if the Application is unble to find the phone number for
     * it.
     * 
     * Expected Behaviour:-
     * 
     * The next screen is provided the flexibility of letting the user change
     * the phone number and try again. It should be called instead of the actual
     * BaseMainScreen
     */
    protected void startReEnterPhoneNumberIntent() {
        Intent nextIntent = null;
        Class<?> nextActivityClass;

        /**
         * UI starts the reset Phone Number.
         */
        nextActivityClass = getReEnterPhoneNumberActivityClass();
        // Carries no extras; the target screen has to find or collect the number itself.
        nextIntent = new Intent(getApplicationContext(), nextActivityClass);
        startActivity(nextIntent);
    }

    /**
     * This is the masterSetup task that has to run to move us through setting
     * up the app.
     */
    private class InitialSetupTask extends AsyncTask<Void, Object, Exception> {

        /**
         * Last progress and message, kept so onCreateDialog can rebuild the dialog after a
         * rotation.
         */
        private int mProgress = 0;
        private String mMessage;
        /**
         * Starts as the creating activity and is replaced in onCreate after a configuration
         * change; navigation in onPostExecute goes through it.
         */
        private BaseMainActivity mActivity = BaseMainActivity.this;

        public InitialSetupTask() {
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // values[0] is a Float fraction and values[1] a String or null, matching every
            // publishProgress call in this task.
            if (mProgressDialog instanceof ProgressDialog) {
                Float percentComplete = (Float) values[0];
                String progressMessage = (String) values[1];

                // Example: with max 100 and 0.2f, primary progress is 20 and secondary progress
                // 10.
                int progress = (int) (((ProgressDialog) mProgressDialog).getMax() * percentComplete);

                ((ProgressDialog) mProgressDialog).setProgress(progress);
                ((ProgressDialog) mProgressDialog).setSecondaryProgress(progress / 2);

                // A null message leaves the dialog text as it was, but mMessage still records
                // null, so a rebuilt dialog falls back to the default message.
                if (progressMessage != null) {
                    ((ProgressDialog) mProgressDialog).setMessage(progressMessage);
                }

                // Record the progress and message so we can easily
                // restore them
                // when rotating the screen
                mProgress = progress;
                mMessage = progressMessage;
            }
        }

        @Override
        protected void onPostExecute(Exception exception) {
            dimissDialog();
            // Moves the phone number found by the task onto the live instance, so getStartupClass
            // compares against the looked-up number after a rotation.
            mActivity.mPhoneNumber = BaseMainActivity.this.mPhoneNumber;

            // For example, the re-enter-phone-number branch in doInBackground has already called
            // finish on this instance.
            if (mActivity.isFinishing()) {
                // The activity is going away, nothing more to do.
                return;
            }

            if (exception == null) {
                // This is the perfect outcome, so just proceed on to the
                // startup screen.
                Intent start = new Intent(mActivity.getApplicationContext(), mActivity.getStartupClass());
                mActivity.startActivity(start);

                mActivity.finish();
            } else {
                Bundle bundle = new Bundle();

                Class<?> nextActivityClass;
                // Airplane-mode and no-data failures carry their own display text and the
                // data_settings flag; all other failures, configuration and property exchange
                // included, show the authentication-failed text.
                if (exception instanceof AirplaneModeException) {
                    bundle.putString("ErrorMessage", ((AirplaneModeException) exception).getDisplayMessage());
                    bundle.putBoolean("data_settings", true);
                    s_logger.info("Failed to authenticate, no data connectivity", exception);
                } else if (exception instanceof NoDataNetworkException) {
                    bundle.putString("ErrorMessage", ((NoDataNetworkException) exception).getDisplayMessage());
                    bundle.putBoolean("data_settings", true);
                    s_logger.info("Failed to authenticate, no data connectivity", exception);
                } else {
                    bundle.putString("ErrorMessage", getAuthenticationFailedText());
                    s_logger.error("Failed to authenticate", exception);
                }
                nextActivityClass = getErrorScreenActivityClass();
                mActivity.startActivity(new Intent(getApplicationContext(), nextActivityClass).putExtras(bundle));

                mActivity.finish();
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Exception doInBackground(Void... params) {
            // Only the four checked exception types below are turned into a result; any other
            // exception is not caught here.
            Exception retVal = null;
            try {
                // Either setup may run offline, or a network must be available; if not, the else
                // branch tells airplane mode apart from having no data.
                if (getThroughSetupWithoutNetwork() || (NetworkUtils.isNetworkAvailable(getApplicationContext()))) {
                    mPhoneNumber = lookupPhoneNumber();

                    // There are potential cases where the application is
                    // already setup and we have been able to
                    // previously lookup the phone number. In this case we just
                    // ignore a phone number check failure
                    // and simply user the previous phone number

                    if ((mAppPrefs.getPhoneNumber() != null) && ((mPhoneNumber == null) || (mPhoneNumber.trim().equals("")))) {
                        mPhoneNumber = mAppPrefs.getPhoneNumber();
                    }
                    // When no number can be found and a re-enter screen is configured, setup is
                    // skipped and the result stays null; onPostExecute then stops because the
                    // activity is finishing.
                    if (getReEnterPhoneNumberActivityClass() != null && (mPhoneNumber == null || mPhoneNumber.trim().equalsIgnoreCase(""))) {
                        startReEnterPhoneNumberIntent();
                        finish();
                    } else {
                        _doInBackground(params);
                    }

                } else {
                    // The airplane-mode setting is read with default 0, so 1 means the mode is on.
                    if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
                        s_logger.debug("in doInBackground initialSetup, about to throw Airplane Mode Exception");
                        throw new AirplaneModeException("Airplane Mode is On", getAirplaneModeErrorText());
                    } else {
                        throw new NoDataNetworkException("No Data Connectivity", getNoDataNetworkMessage());
                    }
                }
            } catch (PropertyExchangeException e) {
                retVal = e;
            } catch (ConfigurationException e) {
                retVal = e;
            } catch (AirplaneModeException e) {
                retVal = e;
            } catch (NoDataNetworkException e) {
                retVal = e;
            }

            return retVal;
        }

        /**
         * Compares the stored and looked-up numbers, resets on a change, then runs first-time
         * setup or the optional per-launch exchange. Example: stored "A", looked up "B" resets
         * state, and setup then stores "B".
         */
        private void _doInBackground(Void... params) throws PropertyExchangeException, ConfigurationException, AirplaneModeException,
                NoDataNetworkException {
            // Check if SIM changed would acquire AccountIdentifier
            if ((mAppPrefs.getPhoneNumber() != null) && (((mPhoneNumber == null) || (mPhoneNumber.trim().equals(""))))) {
                mPhoneNumber = mAppPrefs.getPhoneNumber();
            } else if ((mAppPrefs.getPhoneNumber() != null) && (!mAppPrefs.getPhoneNumber().equals(mPhoneNumber))) {
                // We are setup already but the SIM card has changed, so
                // treat this as a fresh install.
                s_logger.info("SIM CHANGED");
                // The setup-complete flag is read after this reset, so whatever state the reset
                // leaves decides whether first-time setup runs next.
                AppStateUtils.resetEverything(getApplicationContext());
            }

            boolean isSetupComplete = mAppPrefs.getSetupComplete();
            if (!isSetupComplete) {
                s_logger.info("Doing First-Time setup.");
                doInitialSetup();

                // The dialog is taken down before the splash delay, so the splash alone shows for
                // SPLASH_TIME before navigation.
                dimissDialog();
                s_logger.info("Setup already done");
                try {
                    Thread.sleep(SPLASH_TIME);
                } catch (InterruptedException e) {
                    s_logger.info("Interrupted while sleeping", e);
                }
            } else {
                // Do a property exchange on launch if the application asks for it
                if (doPropertyExchangeOnEveryLaunch()) {
                    // Non-anonymous and without progress; a failure throws
                    // PropertyExchangeException, which doInBackground returns.
                    doPropertyExchange(false, null);
                }
                dimissDialog();

                s_logger.info("Setup already done");
                try {
                    Thread.sleep(SPLASH_TIME);
                } catch (InterruptedException e) {
                    s_logger.info("Interrupted while sleeping", e);
                }
            }
        }

        private void doInitialSetup() throws ConfigurationException, PropertyExchangeException {
            // Progress moves through 0.1, 0.2 and 0.3, then the exchange reports its own
            // sub-progress, and 1.0 marks completion.
            publishProgress(0.1f, getProgressInitialSetupStartText());

            Properties configProperties = loadConfigProperties();
			
			String securityUrl = configProperties.getProperty("securityServerUrl");
            s_logger.debug("Found Security URL: " + securityUrl);
			
            String endpointIdentifier = configProperties.getProperty("endpoint-identifier");
            s_logger.debug("Found Config EndpointIdentifier: " + endpointIdentifier);
            // A config endpoint identifier overrides the device lookup; otherwise
            // lookupEndpointIdentifier walks its fallbacks.
            if (endpointIdentifier == null) {
                endpointIdentifier = lookupEndpointIdentifier();
                s_logger.debug("Found Actual EndpointIdentifier: " + endpointIdentifier);
            }

            String deviceIdentifier = lookupDeviceIdentifier();
            s_logger.debug("Found DeviceIdentifier: " + deviceIdentifier);

            String accountIdentifier;
            String phoneNumber = configProperties.getProperty("phonenumber");
            s_logger.debug("Found Config PhoneNumber: " + phoneNumber);
            // A config phone number overrides the looked-up one, and the chosen number also
            // becomes the account identifier.
            if (phoneNumber == null) {
                phoneNumber = mPhoneNumber;
                s_logger.debug("Found Actual PhoneNumber: " + phoneNumber);
            }
            accountIdentifier = phoneNumber;
            s_logger.debug("Found AccountIdentifier: " + accountIdentifier);

            String serverUrl = configProperties.getProperty("serverUrl");
            s_logger.debug("Found ServerUrl: " + serverUrl);
            
            String autoSyncInterval = configProperties.getProperty("autosync-interval");
            s_logger.debug("Found AutoSyncInterval: " + autoSyncInterval);

            String autoSyncDayOfMonthStr = configProperties.getProperty("autosync-dayofmonth");
            s_logger.debug("Found AutoSyncDayOfMonth: " + autoSyncDayOfMonthStr);

            String autoSyncDayOfWeekStr = configProperties.getProperty("autosync-dayofweek");
            s_logger.debug("Found AutoSyncDayOfWeek: " + autoSyncDayOfWeekStr);

            String autoSyncTimeOfDayStr = configProperties.getProperty("autosync-timeofday");
            s_logger.debug("Found AutoSyncTimeOfDay: " + autoSyncTimeOfDayStr);

            String smsSender = configProperties.getProperty("sms-sender");
            s_logger.debug("Found SmsSender: " + smsSender);
            
            String locationEnabled = configProperties.getProperty("location_enable");
            s_logger.debug("Found LocationEnable: " + locationEnabled);
            
            String strStubApplication = configProperties.getProperty("stub_application");
            boolean bStubApplication;
            // A missing flag means not a stub; Boolean.valueOf is true only for "true" in any
            // case, and false for any other text.
            if (strStubApplication == null) {
                bStubApplication = false;
            } else {
                bStubApplication = Boolean.valueOf(strStubApplication);
            }
            s_logger.debug("Found StubApplication: " + strStubApplication);

            String safebrowserUrl = configProperties.getProperty("safeBrowserServerUrl");
            s_logger.debug("Found ServerUrl: " + safebrowserUrl);

            // The random UUID makes the token differ on each setup even for the same account; the
            // MD5 is taken over the string's default-charset bytes.
            String plainHandshakeToken = "socks" + accountIdentifier + UUID.randomUUID();
            String handshakeToken = Md5Util.generateMd5HashString(plainHandshakeToken.getBytes());
            s_logger.debug("Generated HandshakeToken");

            // Without a C2DM sender id the handshake token is stored,
            // otherwise the device registers with C2DM
            if (mAppPrefs.getC2DMSenderIdentifier(AppStateUtils.getSDKVersion()) == null) {
                mAppPrefs.setHandshakeToken(handshakeToken);
            } else {
                AppStateUtils22.doC2DMRegistration(getApplicationContext(), mAppPrefs.getC2DMSenderIdentifier(AppStateUtils.getSDKVersion()));
            }

            publishProgress(0.2f, getProgressInitialSetupStartText());

            // Seeded with the current time; it supplies any schedule slot the config leaves as
            // NONE.
            Random random = new Random(System.currentTimeMillis());
            // NONE in the config is replaced by a random day; any other value is used as given.
            AutoSyncDayOfMonth autoSyncDayOfMonth = AutoSyncDayOfMonth.valueOf(autoSyncDayOfMonthStr);
            if (autoSyncDayOfMonth == AutoSyncDayOfMonth.NONE) {
                autoSyncDayOfMonth = getRandomDayOfMonth(random);
            }

            AutoSyncDayOfWeek autoSyncDayOfWeek = AutoSyncDayOfWeek.valueOf(autoSyncDayOfWeekStr);
            if (autoSyncDayOfWeek == AutoSyncDayOfWeek.NONE) {
                autoSyncDayOfWeek = getRandomDayOfWeek(random);
            }

            AutoSyncTimeOfDay autoSyncTimeOfDay = AutoSyncTimeOfDay.valueOf(autoSyncTimeOfDayStr);
            if (autoSyncTimeOfDay == AutoSyncTimeOfDay.NONE) {
                autoSyncTimeOfDay = getRandomTimeOfDay(random);
            }

            // All derived values are written together, after every lookup has succeeded.
            mAppPrefs.setAccountIdentifier(accountIdentifier);
            mAppPrefs.setEndpointIdentifier(endpointIdentifier);
            mAppPrefs.setDeviceIdentifier(deviceIdentifier);
            mAppPrefs.setPhoneNumber(phoneNumber);
            mAppPrefs.setServerUrl(serverUrl);
            mAppPrefs.setSmsSender(smsSender);
            mAppPrefs.setAutosyncFrequency(AutoSyncFrequency.valueOf(autoSyncInterval));
            mAppPrefs.setAutosyncDayOfMonth(autoSyncDayOfMonth);
            mAppPrefs.setAutosyncDayOfWeek(autoSyncDayOfWeek);
            mAppPrefs.setAutosyncTimeOfDay(autoSyncTimeOfDay);
            // Boolean.valueOf(null) is false, so a missing location_enable turns location off.
            mAppPrefs.setLocationEnable(Boolean.valueOf(locationEnabled));
            mAppPrefs.setStubApplication(bStubApplication);
			mAppPrefs.setSecurityServerUrl(securityUrl);
            mAppPrefs.setSafeBrowserUrl(safebrowserUrl);
			
			//Security Settings
        mAppPrefs.setSecurityScanFrequency(ScheduledFrequency.NEVER);
        mAppPrefs.setSecurityScanTimeOfDay(ScheduledTimeOfDay.AM3to4);
        mAppPrefs.setSecurityPushFrequency(ScheduledFrequency.CONTINUOUS);

        mAppPrefs.setSecurityImmediateEventList(
                        "appInstalled," +
                        "appRemoved," +
                        "threatDetected," +
                        "remediationPerformed, " + 
                        "cpuSnapshot, " +
                        "memorySnapshot, " +
                        "scanStarted, " +
                        "scanFinished, " +
                        "updateTrust, " +
                        "fileUpdated");
        mAppPrefs.setSecurityScheduledEventList("");

        mAppPrefs.setSecurityAutoUpdate(true);
        mAppPrefs.setSecurityScanIfMediaChanged(true);
        mAppPrefs.setSecurityCloudAV(true);
        mAppPrefs.setSecurityTrayIcon(true);
        mAppPrefs.setSecurityNotifyDelete(true);
        mAppPrefs.setSecurityNotifyDownload(true);
        mAppPrefs.setSecurityScanRealtime(true);
        mAppPrefs.setSafeBrowserSetting(true);
        mAppPrefs.setAirplaneLock(false);
        mAppPrefs.setScanMMS(true);

            setAppSecificPrefs(mAppPrefs);

            // Replaces the placeholder client id set in loadView, so later log lines carry the
            // real endpoint identifier.
            LoggerFactory.getLogger().setClientID(endpointIdentifier);
            publishProgress(0.3f, getProgressConnectingText());

            // Forwards property-exchange progress to publishProgress, which lands in
            // onProgressUpdate on the UI thread.
            ProgressUpdater progressUpdater = new ProgressUpdater() {

                @Override
                public void updateProgress(float percentComplete, String message) {
                    InitialSetupTask.this.publishProgress(percentComplete, message);
                }
            };

            // Stub apps finish setup without any property exchange and go straight to the done
            // step.
            if (!bStubApplication) {
                // Not required as part of the stub app
                doPropertyExchange(true, progressUpdater);
            }
			
            publishProgress(1.0f, getProgressDoneText());
        }

        private void dimissDialog() {
            // Checks for null and for showing, so the second call in onPostExecute does nothing
            // once the dialog is gone.
            if (mActivity.mProgressDialog != null && mActivity.mProgressDialog.isShowing()) {
                mActivity.dismissDialog(DIALOG_PROGRESS);
            }
        }

        private int getProgress() {
            return mProgress;
        }

        private String getMessage() {
            return mMessage;
        }

        private AutoSyncDayOfMonth getRandomDayOfMonth(Random random) {
            // nextInt(28) yields 0 through 27, which is passed as is to getByNumericalDayOfMonth.
            int randomVal = random.nextInt(28); // Only pick from the first 28
                                                // days so that February will
                                                // always be valid
            return AutoSyncDayOfMonth.getByNumericalDayOfMonth(randomVal);
        }

        private AutoSyncDayOfWeek getRandomDayOfWeek(Random random) {
            // nextInt(5) yields 0 through 4, so only Sunday through Thursday can be chosen and the
            // default branch cannot be reached.
            int randomVal = random.nextInt(5);

            AutoSyncDayOfWeek retVal;
            switch (randomVal) {
            case 0:
                retVal = AutoSyncDayOfWeek.SUNDAY;
                break;
            case 1:
                retVal = AutoSyncDayOfWeek.MONDAY;
                break;
            case 2:
                retVal = AutoSyncDayOfWeek.TUESDAY;
                break;
            case 3:
                retVal = AutoSyncDayOfWeek.WEDNESDAY;
                break;
            case 4:
                retVal = AutoSyncDayOfWeek.THURSDAY;
                break;
            default:
                throw new RuntimeException("Unexpected random value: " + randomVal);
            }
            return retVal;
        }

        private AutoSyncTimeOfDay getRandomTimeOfDay(Random random) {
            // nextInt(6) yields 0 through 5, one for each of the six windows below, so the default
            // branch cannot be reached.
            int randomVal = random.nextInt(6);

            AutoSyncTimeOfDay retVal;
            switch (randomVal) {
            case 0:
                retVal = AutoSyncTimeOfDay.PM11to12;
                break;
            case 1:
                retVal = AutoSyncTimeOfDay.AM12to1;
                break;
            case 2:
                retVal = AutoSyncTimeOfDay.AM1to2;
                break;
            case 3:
                retVal = AutoSyncTimeOfDay.AM2to3;
                break;
            case 4:
                retVal = AutoSyncTimeOfDay.AM3to4;
                break;
            case 5:
                retVal = AutoSyncTimeOfDay.AM4to5;
                break;
            default:
                throw new RuntimeException("Unexpected random value: " + randomVal);
            }
            return retVal;
        }

        private String lookupDeviceIdentifier() {
            String deviceIdentifier = (Build.FINGERPRINT);

            // If not available, get something generic
            if (deviceIdentifier == null || "".equals(deviceIdentifier) || "unknown".equals(deviceIdentifier)) {
                deviceIdentifier = (Build.MODEL + "/" + AppStateUtils.getSDKVersion()).replace(" ", "");
            }
            // The result is wrapped in the subclass prefix and suffix hooks.
            return appendExtraIdentifier() + deviceIdentifier + genericIdentifier();
        }

        private String lookupEndpointIdentifier() {
            // the android id can be a null value
            String retVal = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            if (retVal == null) {
                // if android id is null try the user's IMEI as for the endpoint
                // identifier
                s_logger.info("AndroidID is null. Using IMEI instead");

                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                retVal = telephonyManager.getDeviceId();
            }

            if (retVal == null) {
                // if IMEI is null as well try the wireless MAC address
                s_logger.info("IMEI is null. Using MAC instead");

                WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
                WifiInfo wifiInfo = manager.getConnectionInfo();

                retVal = wifiInfo.getMacAddress();

            }

            if (retVal == null) {
                // failing all that just create your own UUID
                s_logger.warn("Unable to get any identifying information about this device. Making up my own.");
                retVal = UUID.randomUUID().toString();
            }

            return retVal;
        }
    }
}
