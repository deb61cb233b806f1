/*
 * Configures the shared startup screen from BaseMainActivity for this app. Each override hands the
 * base class a layout or view id, a raw config or logger resource, localized progress or error
 * text, or the activity, receiver or service class it should use. Control stays in the base class,
 * which calls these hooks. Nothing here keeps state, and some hooks build a fresh object or stream
 * on each call.
 */
package com.renratro.android.mobilebackup.activity;

import android.os.Build;

import com.renratro.android.bangles.common.activity.BaseMainActivity;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilebackup.receiver.AlarmReceiver;
import com.renratro.android.mobilebackup.resources.SyncResourceBundleImpl;
import com.renratro.android.sync.resources.SyncResourceBundle;
import com.renratro.android.sync.service.JabberService;
import com.renratro.android.sync.service.JabberServiceLegacy;

import java.io.InputStream;

/**
 * Home activity, shows the splash screen and runs the initial setup.
 * 
 */

public class MainActivity extends BaseMainActivity {

	@Override
	protected Class<?> getInitialActivity() {
		return ApplicationFlowActivity.class;
	}

	@Override
	protected int getLogConfigFileId() {
		return R.raw.logger;
	}

	@Override
	protected Class<?> getReturnActivity() {
		return MainMenuActivity.class;
	}

	@Override
	protected int getSplashId() {
		return R.layout.layout_splash;
	}

	@Override
	protected InputStream getConfigResource() {
		// openRawResource opens a new stream on every call, so whoever calls this owns the stream
		// and must close it.
		return getResources().openRawResource(R.raw.config);
	}

	@Override
	protected String getProgressConnectingText() {
		return getApplicationContext().getString(R.string.CONNECTING);
	}

	@Override
	protected String getProgressDoneText() {
		return getApplicationContext().getString(R.string.DONE);
	}

	/**
	 * Gives the same INITIAL_SETUP_START string as getProgressMessage, but resolves it through the
	 * application context instead of the activity.
	 */
	@Override
	protected String getProgressInitialSetupStartText() {
		return getApplicationContext().getString(R.string.INITIAL_SETUP_START);
	}

	@Override
	protected String getProgressMessage() {
		return getString(R.string.INITIAL_SETUP_START);
	}

	@Override
	protected String getProgressTitle() {
		return getString(R.string.INITIAL_SETUP);
	}

	@Override
	protected SyncResourceBundle getSyncResourceBundle() {
		return new SyncResourceBundleImpl(getApplicationContext());
	}

	/**
	 * Build.VERSION.SDK is the API level as a string. Below level 5, e.g. "4", the legacy service
	 * is chosen, while "5" or "8" gets the regular JabberService. A new instance is created on
	 * every call.
	 */
	@Override
	protected JabberService getJabberService() {
		return Integer.parseInt(Build.VERSION.SDK) < 5 ? new JabberServiceLegacy()
				: new JabberService();
	}

	@Override
	protected int getRootViewId() {
		return R.id.layout_splashscreen;
	}

	@Override
	protected Class<?> getAlarmReceiver() {
		return AlarmReceiver.class;
	}

	@Override
	protected String getAuthenticationFailedText() {
		return getString(R.string.ERROR_AUTHENTICATION);
	}

	@Override
	protected String getAirplaneModeErrorText() {
		return getString(R.string.AIRPLANE_MODE_WARNING);
	}

	@Override
	protected Class<?> getLoginCompletedActivity() {
		return LoginCompleteActivity.class;
	}

	@Override
	protected Class<?> getErrorScreenActivityClass() {
		return ErrorScreenActivity.class;
	}

	@Override
	protected String getNoDatNetworkMessage() {
		return getString(R.string.error_no_data);
	}

	/**
	 * Fixed at false rather than read from the config resource.
	 */
	@Override
	protected boolean getThroughSetupWithoutNetwork() {
		return false;
	}

}
