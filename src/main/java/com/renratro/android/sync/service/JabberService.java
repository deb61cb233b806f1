/*
 * Front object that routes account, sync and configuration calls to three modules kept in static
 * fields. init must run before any do method or setJabberServiceDao. It builds all three modules
 * with the same DAO and resource bundle, and gets the sync module from the overridable
 * getSyncModule, which subclasses use to swap the implementation. Because the fields are static,
 * each init call replaces the modules seen by every instance.
 */
package com.renratro.android.sync.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.domain.Location;
import com.renratro.android.sync.ProgressUpdater;
import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.domain.ApplicationFlow;
import com.renratro.android.sync.domain.LoginResults;
import com.renratro.android.sync.domain.SyncResults;
import com.renratro.android.sync.exception.AppFlowDownloadException;
import com.renratro.android.sync.exception.LoginException;
import com.renratro.android.sync.exception.PropertyExchangeException;
import com.renratro.android.sync.exception.SyncException;
import com.renratro.android.sync.resources.SyncResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class JabberService {

	private static final Logger s_logger = LoggerFactory.getLogger(JabberService.class);
	
	/**
	 * Shared by all instances and subclasses, and assigned only in init.
	 */
	protected static AccountModule sAccountModule;
	protected static BaseSyncModule sSyncModule;
	protected static ConfigurationModule sConfigurationModule;
	/**
	 * Kept for subclasses that need a content resolver during sync calls.
	 */
	protected Context mContext;

	
	public JabberService() {
		
	}
	
	public void init(Context context, JabberServiceDao jabberServiceDao, SyncResourceBundle resourceBundle) {
		mContext = context;
		Resources r = context.getResources();
		// The locale from the current resource configuration is handed only to the sync module.
		Locale currentLocale = r.getConfiguration().locale;		
		sAccountModule = new AccountModule(jabberServiceDao, resourceBundle);
		sSyncModule = getSyncModule(context, jabberServiceDao, currentLocale, resourceBundle);
		sConfigurationModule = new ConfigurationModule(jabberServiceDao, resourceBundle);
	}
	
	/**
	 * Called from init after the account module is assigned and before the configuration module
	 * is, on the first run still null. An override should therefore rely only on its arguments.
	 */
	protected BaseSyncModule getSyncModule(Context context, JabberServiceDao jabberServiceDao, Locale currentLocale, SyncResourceBundle resourceBundle) {
		return new SyncModule(context, jabberServiceDao, currentLocale, resourceBundle);
	}

	public SyncResults doContactSync(boolean fullSync, SharedPreferences clientProperties, ISyncCallback callback, boolean autoSync, String syncDirection)
		throws SyncException {
	
		s_logger.info("Starting contact sync: [Full?: " + fullSync + "]=====" + syncDirection);
		SyncResults retVal = null;
		// fullSync alone picks between the full and differential paths, and both get the same
		// callback, autoSync flag and direction.
		if (true == fullSync) {
			retVal = sSyncModule.performFullContactSync(callback, autoSync, syncDirection);
		} else {
			retVal = sSyncModule.performDifferntialContactSync(callback, autoSync, syncDirection);
		}
		
		return retVal;
	}
	
	public SyncResults doFileSync(ISyncCallback callback, ArrayList<Uri> pictures, boolean autoSync, String syncDirection) throws SyncException {
		
		return sSyncModule.performMediaSync(callback, pictures, autoSync, syncDirection);
	}
	
	public void doAckCancel(ISyncCallback mCallback) throws SyncException {
		sSyncModule.ackCancel(mCallback);
	}	
	
	public void doLocationSync(ProgressUpdater progressCallback, boolean autoSync, Location currentLocation) throws SyncException {
		s_logger.info("Starting location sync with a location");
		sSyncModule.performLocationSync(progressCallback, autoSync, currentLocation);
	}
	
	public LoginResults doLogin(boolean isCreate, HashMap<String, String> deviceInfo) throws LoginException {
		return sAccountModule.performLogin(isCreate, deviceInfo);
		
	}
	
	public void doChangePassword(String oldPassword, String newPassword, ProgressUpdater progressCallback) throws LoginException {
		sAccountModule.performChangePassword(oldPassword, newPassword);
	}

	/**
	 * The module takes overwriteDevice before clientProperties, so the arguments are reordered
	 * when forwarded.
	 */
	public void doPropertyExchange(boolean overwriteAccount, SharedPreferences clientProperties, ProgressUpdater progressCallback, boolean overwriteDevice, boolean useHeaderProvidedProps, Map<String,?> headerProvidedProperties)
		throws PropertyExchangeException {

		s_logger.info("Starting property exchange");
		sConfigurationModule.performPropertyExchange(overwriteAccount, overwriteDevice, clientProperties, progressCallback, useHeaderProvidedProps, headerProvidedProperties);
	}
	
	
	public ApplicationFlow doAppFlowDownload(ProgressUpdater progressCallback, String subDomainName) throws AppFlowDownloadException{
		s_logger.info("Starting AppFlow download: " + subDomainName);
		
		return sConfigurationModule.performAppFlowDownload(progressCallback, subDomainName);
	}
	
	public void doServerAck(String serverZipFileMD5, String pushedFromServer, String htmlRespMsg, long notPushedSize, boolean autoSync) throws SyncException {
	
		sSyncModule.performSmsAck(serverZipFileMD5, pushedFromServer, htmlRespMsg, notPushedSize, autoSync);
	}
	
	/**
	 * Pushes one DAO into all three modules. It throws a NullPointerException if init has not yet
	 * filled the static fields.
	 */
	public void setJabberServiceDao(JabberServiceDao dao) {
		sAccountModule.setJabberServiceDao(dao);
		sSyncModule.setJabberServiceDao(dao);
		sConfigurationModule.setJabberServiceDao(dao);
	}

}
