/*
 * Service variant whose only change is to build a PBSyncModule in getSyncModule, so each sync call
 * goes to that module.
 */
package com.renratro.android.sync.service;

import android.content.Context;

import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.sync.resources.SyncResourceBundle;

import java.util.Locale;

public class PBJabberService extends JabberService {

	@Override
	protected BaseSyncModule getSyncModule(Context context, JabberServiceDao jabberServiceDao, Locale currentLocale, SyncResourceBundle resourceBundle) {
		return new PBSyncModule(context, jabberServiceDao, currentLocale, resourceBundle);
	}
	
}
