package com.renratro.android.sync.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.domain.SyncResults;
import com.renratro.android.sync.exception.SyncException;
import com.renratro.android.sync.resources.SyncResourceBundle;

import java.util.Locale;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class JabberServiceLegacy extends JabberService {

	
	private static final Logger s_logger = LoggerFactory.getLogger(JabberServiceLegacy.class);

	@Override
	protected BaseSyncModule getSyncModule(Context context, JabberServiceDao jabberServiceDao, Locale currentLocale, SyncResourceBundle resourceBundle) {
		return new SyncModuleLegacy(context, jabberServiceDao, currentLocale, resourceBundle);
	}

	/**
	 * fullSync is not consulted, so a differential request still runs a full sync. Failures to
	 * cancel or restart the platform sync are only logged, so they never stop the contact sync. If
	 * the full sync throws, the restart step is not reached and the exception propagates.
	 */
	@Override
	public SyncResults doContactSync(boolean fullSync,
			SharedPreferences clientProperties, ISyncCallback callback,
			boolean autoSync, String syncDirection) throws SyncException {
		
		ContentResolver resolver = mContext.getContentResolver();
		try {
			resolver.cancelSync(Uri.parse("content://contacts"));
		} catch (Exception e) {
			s_logger.info("Failed to cancel google sync", e);
		}
		SyncResults retVal = sSyncModule.performFullContactSync(callback, autoSync, syncDirection);
		try {
			resolver.startSync(Uri.parse("content://contacts"), null);
		} catch (Exception e) {
			s_logger.info("Failed to start google sync", e);
		}
		return retVal;
	}
	
}
