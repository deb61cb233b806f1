package com.renratro.android.bangles.common;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.sync.resources.SyncResourceBundle;
import com.renratro.android.sync.service.JabberService;
import com.renratro.android.sync.service.JabberServiceLegacy;

import java.util.Locale;

import com.renratro.android.logging.microlog.PropertyConfigurator;
import net.sf.microproperties.Properties;

/**
 * Purpose: Base application that initializes common objects
 * including the logger and the JabberServiceDao class. It also
 * listens to any PreferenceChanges and updates the JabberService
 *
 */
public abstract class BaseApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static JabberService sJabberService;
    private static JabberServiceDao sJabberServiceDao;
    private ApplicationPreferences mAppPrefs;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        mAppPrefs = new ApplicationPreferences(this);
        mAppPrefs.registerOnSharedPreferenceChangeListener(this);
        initializeLogger();
        initJabberService();
    }
    
    /**
     * Purpose: Initialize the logger information from the properties file
     * given by getLogConfigFileId().
     */

    private void initializeLogger()
    {
        Properties properties = new Properties();
        properties.load(getResources().openRawResource(getLogConfigFileId()));
        PropertyConfigurator configurator = new PropertyConfigurator();
        configurator.configure(properties, this);
    }
    
    @Override
    public void onLowMemory()
    {
        sJabberService = null;
        sJabberServiceDao = null;
        mAppPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onLowMemory();
    }
    
    /**
     * Get the JabberService
     * 
     * @return
     */

    public JabberService getJabberService()
    {
        if (sJabberService == null)
        {
            mAppPrefs.registerOnSharedPreferenceChangeListener(this);
            initJabberService();
        }
        return sJabberService;
    }

    protected String getSpecialApplicationFeature()
    {
        return null;
    }

    /*
     * 
     * (non-Javadoc)
     * 
     * @see
     * android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged
     * (android.content.SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {

        // a clear() reports no key (null): every value may have changed
        if (key == null || key.equals("password")
                || key.equals("server_url")
                || key.equals("persistent_server_url")
                || key.equals("account_identifier")
                || key.equals("endpoint_identifier")
                || key.equals("device_identifier")
                || key.equals("phonenumber")
                || key.equals("email")
                || key.equals("security_sessionid")
                || key.equals("needs-provisioning"))
        {
            sJabberServiceDao.setAccountIdentifier(mAppPrefs.getAccountIdentifier());
            sJabberServiceDao.setEndpointIdentifier(mAppPrefs.getEndpointIdentifier());
            sJabberServiceDao.setDeviceIdentifier(mAppPrefs.getDeviceIdentifier());
            sJabberServiceDao.setPhoneNumber(mAppPrefs.getPhoneNumber());
            sJabberServiceDao.setPassword(mAppPrefs.getPassword());
            sJabberServiceDao.setServerUrl(mAppPrefs.getServerUrl());
            sJabberServiceDao.setPersistentServerUrl(mAppPrefs.getPersistentUrl());
            sJabberServiceDao.setEmail(mAppPrefs.getEmail());
            sJabberServiceDao.setSessionId(mAppPrefs.getSessionId());
            sJabberServiceDao.setNeedsProvisioning(mAppPrefs.getNeedsProvisioning());
            if (getSpecialApplicationFeature() != null)
                sJabberServiceDao.setSpecialApplicationFeature(getSpecialApplicationFeature());
            sJabberService.setJabberServiceDao(sJabberServiceDao);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Application#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (newConfig != null)
        {
            Locale newLocale = newConfig.locale;
            if (sJabberServiceDao != null
                    && !newLocale.toString().equals(sJabberServiceDao.getLocale().toString()))
            {
                sJabberServiceDao.setLocale(newLocale);
                sJabberService.setJabberServiceDao(sJabberServiceDao);
            }
        }
    }

    /**
     * Initialize the Jabber Service and the DAO Object
     */

    private void initJabberService()
    {
        sJabberService = createJabberService();

        // application version
        String appVersion = "unknown"; //$NON-NLS-1$
        try
        {
            PackageInfo pacakgeInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pacakgeInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        sJabberServiceDao = new JabberServiceDao();
        sJabberServiceDao.setAccountIdentifier(mAppPrefs.getAccountIdentifier());
        sJabberServiceDao.setAppVersion(appVersion);
        sJabberServiceDao.setDeviceIdentifier(mAppPrefs.getDeviceIdentifier());
        sJabberServiceDao.setEndpointIdentifier(mAppPrefs.getEndpointIdentifier());
        sJabberServiceDao.setPassword(mAppPrefs.getPassword());
        sJabberServiceDao.setPersistentServerUrl(mAppPrefs.getPersistentUrl());
        sJabberServiceDao.setPhoneNumber(mAppPrefs.getPhoneNumber());
        sJabberServiceDao.setServerUrl(mAppPrefs.getServerUrl());
        sJabberServiceDao.setEmail(mAppPrefs.getEmail());
        sJabberServiceDao.setLocale(getResources().getConfiguration().locale);
        sJabberServiceDao.setSessionId(mAppPrefs.getSessionId());
        sJabberServiceDao.setNeedsProvisioning(mAppPrefs.getNeedsProvisioning());
        if (getSpecialApplicationFeature() != null)
            sJabberServiceDao.setSpecialApplicationFeature(getSpecialApplicationFeature());

        sJabberService.init(getApplicationContext(), sJabberServiceDao, getSyncResourceBundle());
    }

    /**
     * Purpose: Create the Jabber service to be used.
     * May override to use a different version
     * @return JabberService
     */

    protected JabberService createJabberService()
    {
        if (AppStateUtils.getSDKVersion() < 5)
            sJabberService = new JabberServiceLegacy();
        else
            sJabberService = new JabberService();
        return sJabberService;
    }

    /**
     * Get the raw resource id of the
     * logger configuration
     */

    protected abstract int getLogConfigFileId();

    /**
     * Get the ResourceBundle for the
     * specific application
     */

    protected abstract SyncResourceBundle getSyncResourceBundle();
}
