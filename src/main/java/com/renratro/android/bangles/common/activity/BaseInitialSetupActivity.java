/*
 * Runs a one-time device setup behind a progress dialog the user cannot cancel, and wires a button
 * that opens the main application flow. onCreate shows the dialog and links it to a
 * ProgressUpdater through a Handler and a ProgressCallback. It then starts InitialSetupThread,
 * which reads an XML config from the subclass, works out identifiers, picks autosync times and
 * stores everything in mAppPrefs. The thread then asks the application's JabberService for a
 * property exchange, reporting progress as fractions. It closes the dialog through cancelProgress
 * when it ends, and subclasses supply the layout, config stream, texts, next button and target
 * activity through the abstract methods.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.bangles.common.BaseApplication;
import com.renratro.android.bangles.common.exception.ConfigurationException;
import com.renratro.android.bangles.common.handlers.DefaultProgressUpdater;
import com.renratro.android.bangles.common.handlers.ProgressCallback;
import com.renratro.android.bangles.common.handlers.SubTaskProgressUpdater;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.common.AutoSyncDayOfMonth;
import com.renratro.android.common.AutoSyncDayOfWeek;
import com.renratro.android.common.AutoSyncFrequency;
import com.renratro.android.common.AutoSyncTimeOfDay;
import com.renratro.android.sync.ProgressUpdater;
import com.renratro.android.sync.exception.PropertyExchangeException;
import com.renratro.android.sync.resources.SyncResourceBundle;
import com.renratro.android.sync.service.JabberService;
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
 * To be subclassed for multi-step initial setup.
 *
 */
public abstract class BaseInitialSetupActivity extends Activity
{
    private static final Logger s_logger = LoggerFactory.getLogger(BaseInitialSetupActivity.class);
    /**
     * Shown in onCreate before the setup thread starts and dismissed by that thread through
     * cancelProgress, so both threads use it.
     */
    private ProgressDialog f_progressDialog;
    /**
     * Created in onCreate before the setup thread starts; the thread reads and writes it, so it
     * must exist by then.
     */
    protected ApplicationPreferences mAppPrefs;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these two calls keep this
        // order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(getLayout());
        
        mAppPrefs = new ApplicationPreferences(this);

        // A subclass may return null here to have no next button; then no listener is wired.
        Button introLeftButton = getNextButton();
        if (introLeftButton != null) {
            introLeftButton.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Uses request code 0; onActivityResult ignores the request code and checks
                    // only the result code.
                    startActivityForResult(new Intent(getApplicationContext(), getApplicationFlowActivityClass()), 0);
                }
            });
        }
        
        // With cancelable set to false and a max of 100, the user cannot dismiss the dialog and
        // must wait until the setup thread calls cancelProgress.
        f_progressDialog = new ProgressDialog(this);
        f_progressDialog.setIndeterminate(false);
        f_progressDialog.setCancelable(false);
        f_progressDialog.setTitle(getProgressTitle());
        f_progressDialog.setMessage(getProgressMessage());
        f_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        f_progressDialog.setMax(100);
        f_progressDialog.show();
        
        final ProgressCallback callback = new ProgressCallback(f_progressDialog);
        // The Handler is built on the UI thread, so messages the worker sends through
        // DefaultProgressUpdater reach ProgressCallback on that thread, where the dialog can be
        // changed.
        final Handler handler = new Handler(callback);
        final ProgressUpdater progressUpdater = new DefaultProgressUpdater(handler);
        // Started last, after the dialog, preferences and handler exist, because the thread uses
        // all of them right away.
        final Thread initialSetupThread = new InitialSetupThread(this, progressUpdater);
        initialSetupThread.start();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only result code 100 from the flow activity closes this setup screen; any other code
        // brings the user back here.
        if(resultCode == 100) {
            finish();
        }
    }

    /**
     * Called from the setup thread at the end of run, whether setup succeeded or one of the caught
     * exceptions occurred.
     */
    public void cancelProgress() {
        f_progressDialog.dismiss();
    }

    protected abstract InputStream getConfigResource();
    protected abstract int getLayout();
    protected abstract Button getNextButton();
    protected abstract SyncResourceBundle getSyncResourceBundle();
    protected abstract Class<?> getApplicationFlowActivityClass();

    protected abstract String getProgressTitle();
    protected abstract String getProgressMessage();
    protected abstract String getProgressInitialSetupStartText();
    protected abstract String getProgressConnectingText();
    protected abstract String getProgressDoneText();

    /**
     * Subclasses override this method to prepend an extra identifier to the
     * device identifier string.  Default is to not add anything.
     *
     * */
    protected String appendExtraIdentifier() {
        // lookupDeviceIdentifier puts this value in front of the device identifier, so the empty
        // default leaves it unchanged; for example "x" with "NexusOne/8" gives "xNexusOne/8".
        return "";
    }
    
    /**
     * Being an inner class, it reaches the activity's mAppPrefs and abstract getters directly as
     * well as through f_activity.
     */
    private class InitialSetupThread extends Thread
    {

        private final Logger s_logger = LoggerFactory.getLogger(InitialSetupThread.class);
        private final BaseInitialSetupActivity f_activity;
        private final ProgressUpdater f_progressUpdater;
        
        public InitialSetupThread(BaseInitialSetupActivity activity, ProgressUpdater progressUpdater)
        {
            f_activity = activity;
            f_progressUpdater = progressUpdater;
        }
        
        @Override
        public void run()
        {
            // A configuration failure ends the activity, while a failed property exchange is only
            // logged so the user can still go on; both then fall through to dismiss the dialog.
            // Other runtime exceptions are not caught here, so they skip cancelProgress.
            try {
                doInitialSetup();
            } catch (ConfigurationException ce) {
                s_logger.error("Failed to do initial setup.", ce);
                f_activity.finish();
            } catch (PropertyExchangeException pee) {
                s_logger.error("Failed to do property-exchange during initial setup. Allowing user to proceed regardless.", pee);
            }
            
            f_activity.cancelProgress();
        }

        /**
         * Steps run in a fixed order: identifiers, handshake token, autosync times, preference
         * writes, logging client id, then the network exchange, so the exchange finds every value
         * already stored in mAppPrefs.
         */
        private void doInitialSetup() throws ConfigurationException, PropertyExchangeException
        {
            f_progressUpdater.updateProgress(0.1f, getProgressInitialSetupStartText());
            final Properties configProperties = loadConfigProperties();
            
            // 1. determine identifiers
            String endpointIdentifier = configProperties.getProperty("endpoint-identifier");
            s_logger.debug("Found Config EndpointIdentifier: " + endpointIdentifier);
            // A value in the config takes precedence; the device lookup runs only when the key is
            // absent.
            if (endpointIdentifier == null) {
                endpointIdentifier = lookupEndpointIdentifier();
                s_logger.debug("Found Actual EndpointIdentifier: " + endpointIdentifier);
            }
            
            final String deviceIdentifier = lookupDeviceIdentifier();
            s_logger.debug("Found DeviceIdentifier: " + deviceIdentifier);
                        
            //Get AccountIdentifier, first from the config file, then from Android
            String phoneNumber = configProperties.getProperty("phonenumber");
            s_logger.debug("Found Config PhoneNumber: " + phoneNumber);
            
            // Same rule as for the endpoint: the config value wins, and the lookup result is used
            // as returned, even if it is null.
            if (phoneNumber == null) {
            	phoneNumber = AppStateUtils.lookupPhoneNumber(getApplicationContext());
            	s_logger.debug("Found Actual PhoneNumber: " + phoneNumber);
            }
            
     		String accountIdentifier = phoneNumber;
     		s_logger.debug("Found AccountIdentifier: " + accountIdentifier);
     		 
     		
            // get the server URL from the config file
            final String serverUrl = configProperties.getProperty("serverUrl");
            s_logger.debug("Found ServerUrl: " + serverUrl);

            final String autoSyncInterval = configProperties.getProperty("autosync-interval");
            s_logger.debug("Found AutoSyncInterval: " + autoSyncInterval);

            final String autoSyncDayOfMonthStr = configProperties.getProperty("autosync-dayofmonth");
            s_logger.debug("Found AutoSyncDayOfMonth: " + autoSyncDayOfMonthStr);

            final String autoSyncDayOfWeekStr = configProperties.getProperty("autosync-dayofweek");
            s_logger.debug("Found AutoSyncDayOfWeek: " + autoSyncDayOfWeekStr);

            final String autoSyncTimeOfDayStr = configProperties.getProperty("autosync-timeofday");
            s_logger.debug("Found AutoSyncTimeOfDay: " + autoSyncTimeOfDayStr);
            
            final String smsSender = configProperties.getProperty("sms-sender");
    		s_logger.debug("Found SmsSender: " + smsSender);
            
            //Generate handshake token
    		final String presharedKey = "PRESHARED_KEY_PLACEHOLDER";
    		// The random UUID makes the token differ on each run even for the same account; a null
    		// account identifier is joined in as the text "null".
    		final String plainHandshakeToken = presharedKey + accountIdentifier + UUID.randomUUID();
    		final String handshakeToken = Md5Util.generateMd5HashString(plainHandshakeToken.getBytes());
    		s_logger.debug("Generated HandshakeToken.");

    		//Set handshake token if there is no C2DM sender id yet
            if (mAppPrefs.getC2DMSenderIdentifier(AppStateUtils.getSDKVersion()) == null) {
            	mAppPrefs.setHandshakeToken(handshakeToken);
            }
    		       
            
    		f_progressUpdater.updateProgress(0.2f, getProgressInitialSetupStartText());
            
            // 2. get random autosync times if they're not set as defaults in the config
            final Random random = new Random(System.currentTimeMillis());
            // valueOf throws when the key is missing or names no constant, and run does not catch
            // that; only the value NONE leads to a random pick.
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

            // 3. set the values in preferences
            mAppPrefs.setAccountIdentifier(accountIdentifier);
            mAppPrefs.setEndpointIdentifier(endpointIdentifier);
            mAppPrefs.setDeviceIdentifier(deviceIdentifier);
            mAppPrefs.setPhoneNumber(phoneNumber);
            mAppPrefs.setServerUrl(serverUrl);
            mAppPrefs.setSmsSender(smsSender);
            // Unlike the other autosync values, the frequency has no NONE fallback and is stored
            // exactly as configured.
            mAppPrefs.setAutosyncFrequency(AutoSyncFrequency.valueOf(autoSyncInterval));
            mAppPrefs.setAutosyncDayOfMonth(autoSyncDayOfMonth);
            mAppPrefs.setAutosyncDayOfWeek(autoSyncDayOfWeek);
            mAppPrefs.setAutosyncTimeOfDay(autoSyncTimeOfDay);
            
            // 4. Set the logging client id
            LoggerFactory.getLogger().setClientID(endpointIdentifier);
                        
            // 5. do initial property-exchange
            f_progressUpdater.updateProgress(0.3f, getProgressConnectingText());
            // The cast requires the application object to be a BaseApplication; otherwise a
            // ClassCastException escapes run.
            final JabberService jabberService = ((BaseApplication) getApplication()).getJabberService();
            // A PropertyExchangeException thrown here goes to run, which logs it and still closes
            // the dialog, but the final 1.0 update below is then skipped.
            jabberService.doPropertyExchange(true, mAppPrefs, 
                    new SubTaskProgressUpdater(f_progressUpdater, 0.6f, 0.3f), false, false, null);
                        
            // 6. done 
            f_progressUpdater.updateProgress(1.0f, getProgressDoneText());
        }
        
        private AutoSyncDayOfMonth getRandomDayOfMonth(Random random)
        {
            // restrict to first 28 days
            final int randomVal = random.nextInt(28);
            // nextInt(28) yields 0 to 27, so the lookup receives one of 28 values and never
            // anything above 27.
            return AutoSyncDayOfMonth.getByNumericalDayOfMonth(randomVal);
        }
        
        private AutoSyncDayOfWeek getRandomDayOfWeek(Random random)
        {
            // nextInt(5) yields 0 to 4, so only Sunday through Thursday can be chosen and the
            // default branch cannot be reached.
            final int randomVal = random.nextInt(5);
            final AutoSyncDayOfWeek retVal;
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
        
        private AutoSyncTimeOfDay getRandomTimeOfDay(Random random)
        {
            // nextInt(6) yields 0 to 5, one value per case, so each of the six slots below is
            // equally likely and the default branch cannot be reached.
            final int randomVal = random.nextInt(6);
            final AutoSyncTimeOfDay retVal;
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
        
        private String lookupDeviceIdentifier()
        {
            // Build.FINGERPRINT is used when present; a null, empty or "unknown" value falls back
            // to model and SDK version with spaces removed, e.g. model "Nexus One" and version 8
            // give "NexusOne/8".
            String deviceIdentifier = Build.FINGERPRINT;
            if (deviceIdentifier == null || "".equals(deviceIdentifier) || "unknown".equals(deviceIdentifier)) {
                deviceIdentifier = (Build.MODEL + "/" + AppStateUtils.getSDKVersion()).replace(" ", "");
            }
            
            final String extraIdentifier = appendExtraIdentifier();
            deviceIdentifier = extraIdentifier + deviceIdentifier;
            
            return deviceIdentifier;
        }
        
        private String lookupEndpointIdentifier()
        {
            // Tries ANDROID_ID, then the telephony device id, then the Wi-Fi MAC address, and
            // finally a random UUID; only null moves on to the next source, so an empty string is
            // returned as is.
            String retVal = Settings.Secure.getString(f_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            
            if (retVal == null) {
                s_logger.info("AndroidID is null. Using IMEI instead");
                final TelephonyManager telephonyManager = (TelephonyManager) f_activity.getSystemService(Context.TELEPHONY_SERVICE);
                retVal = telephonyManager.getDeviceId();
            }
            
            if (retVal == null) {
                s_logger.info("IMEI is null. Using MAC instead");
                final WifiManager manager = (WifiManager) f_activity.getSystemService(Context.WIFI_SERVICE);
                final WifiInfo wifiInfo = manager.getConnectionInfo();
                retVal = wifiInfo.getMacAddress();
            }
            
            if (retVal == null) {
                s_logger.warn("Unable to get any identifying information about this device. Making up my own.");
                // A new UUID is generated on each call, so this fallback gives a different value
                // every time setup runs.
                retVal = UUID.randomUUID().toString();
            }
            
            return retVal;
        }

        private Properties loadConfigProperties() throws ConfigurationException
        {
            Properties configProperties = new Properties();
            try {
                // The stream comes from the subclass on each call; format, missing-resource and
                // I/O failures are all wrapped in ConfigurationException, so run handles them the
                // same way and finishes the activity.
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
    }
}
