/*
 * Configures this app's BaseMainActivity startup. It supplies the config and logger resources, the
 * splash layout, the progress dialog and its texts, the activities reached at first setup, on
 * return, after login and on error, and the upgrade notification. onCreate makes sure the
 * preferences exist so that state saved by a 1.x version can be reset before the base startup
 * runs. The stored LDAP flag decides whether property exchange runs on every launch.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.renratro.android.bangles.common.activity.BaseMainActivity;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.NotificationData;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.receiver.AlarmReceiver;
import com.renratro.android.mobilerecovery.metro.resources.SyncResourceBundleImpl;
import com.renratro.android.sync.resources.SyncResourceBundle;

import java.io.InputStream;

public class MainActivity extends BaseMainActivity
{
    /**
     * Preference key whose stored string value is read by getLdapNeeded.
     */
    private static final String LDAP_NEEDED = "LDAP_Needed";
    
    public boolean getLdapNeeded()
    {
        // A missing key falls back to "false". Boolean.parseBoolean returns true only for "true"
        // in any letter case, so any other stored text counts as false.
        return Boolean.parseBoolean(mAppPrefs.get(LDAP_NEEDED, "false"));
    }
    
    @Override    
    protected String genericIdentifier()
    {
        // Picks the identifier path by platform SDK level. For example, SDK 4 gives
        // "/metro_android_legacy" and SDK 8 gives "/metro_android_base2".
        return AppStateUtils.getSDKVersion() < 5 ? "/metro_android_legacy" : "/metro_android_base2";
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The version check below needs preferences before super.onCreate runs, so they are
        // created here if they aren't set yet.
        if (mAppPrefs == null)
        {
            mAppPrefs = new ApplicationPreferences(this);
        }
        
        // State saved by a 1.x version is reset before startup
        if (mAppPrefs.getLastSavedVersion().startsWith("1."))
        {
            AppStateUtils.resetEverything(getApplicationContext());
        }
        
        // Runs after any reset, so the base startup sees the cleared state.
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public boolean doPropertyExchangeOnEveryLaunch()
    {
        return getLdapNeeded();
    }
    
    @Override
    protected Dialog getProgressDialog() {
        // Builds a spinner dialog that the user can't cancel, titled with getProgressTitle and
        // showing the connecting text.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.setTitle(getProgressTitle());
        pd.setMessage(getProgressConnectingText());
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return pd;
    }

    @Override
    protected Class<?> getInitialActivity()
    {
        return ApplicationFlowActivity.class;
    }
    
    /**
     * Raw resource id of the logger configuration.
     */
    protected int getLogConfigFileId()
    {
        return R.raw.logger;
    }
    
    @Override
    protected Class<?> getReturnActivity()
    {
        return MainMenuActivity.class;
    }
    
    @Override
    protected int getSplashId()
    {
        return R.layout.layout_splash;
    }
    
    @Override
    protected InputStream getConfigResource()
    {
        // Opens a new stream on the raw config resource on each call.
        return getResources().openRawResource(R.raw.config);
    }
    
    @Override
    protected String getProgressConnectingText()
    {
        return getApplicationContext().getString(R.string.CONNECTING);
    }
    
    @Override
    protected String getProgressDoneText()
    {
        return getApplicationContext().getString(R.string.DONE);
    }
    
    @Override
    protected String getProgressInitialSetupStartText()
    {
        // Returns the same INITIAL_SETUP_START string as getProgressMessage, through the
        // application context.
        return getApplicationContext().getString(R.string.INITIAL_SETUP_START);
    }
    
    @Override
    protected String getProgressMessage()
    {
        return getString(R.string.INITIAL_SETUP_START);
    }
    
    @Override
    protected String getProgressTitle()
    {
        return getString(R.string.INITIAL_SETUP);
    }
    
    @Override
    protected SyncResourceBundle getSyncResourceBundle()
    {
        return new SyncResourceBundleImpl(getApplicationContext());
    }
    
    @Override
    protected int getRootViewId()
    {
        return R.id.splash;
    }
    
    @Override
    protected Class<?> getAlarmReceiver()
    {
        return AlarmReceiver.class;
    }
    
    @Override
    protected String getAuthenticationFailedText()
    {
        return getString(R.string.choose_pin_error_authentication);
    }
    
    @Override
    protected String getAirplaneModeErrorText()
    {
        return getString(R.string.AIRPLANE_MODE_WARNING);
    }
    
    @Override
    protected Class<?> getLoginCompletedActivity()
    {
        return LoginCompleteActivity.class;
    }
    
    @Override
    protected String getNoDataNetworkMessage()
    {
        return getString(R.string.error_no_data);
    }
    
    @Override
    protected boolean getThroughSetupWithoutNetwork()
    {
        // False means setup doesn't go on while there is no network.
        return false;
    }
    
    @Override
    protected Class<?> getErrorScreenActivityClass()
    {
        return ErrorScreenActivity.class;
    }
    
    @Override
    public NotificationData getNotificationData(Context context)
    {
        // The notification opens UpgradeActivity and uses the app icon, the app name and the
        // upgrade text.
        return new NotificationData(context, UpgradeActivity.class, 111111,
            R.drawable.icon, R.string.APP_NAME,
            R.string.upgrade_notification_string);
    }
    
    @Override
    protected Class<?> getBackupCompletedActivity()
    {
        // No activity is given for a completed backup.
        return null;
    }
}
