/*
 * Specializes BaseLoginTask with this app's error screen activity, progress texts read from string
 * resources, and a SyncResourceBundleImpl. It answers true to createAccount. Callers build it with
 * the activity and the progress dialog, and both go straight to the base task.
 */
package com.renratro.android.mobilebackup.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.renratro.android.bangles.common.task.BaseLoginTask;
import com.renratro.android.mobilebackup.activity.ErrorScreenActivity;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilebackup.resources.SyncResourceBundleImpl;
import com.renratro.android.sync.resources.SyncResourceBundle;

public class LoginTask extends BaseLoginTask
{
	/**
	 * Both arguments go straight to the base constructor; this class keeps no state of its own.
	 */
	public LoginTask( Activity context, ProgressDialog progressDialog )
	{
		super( context, progressDialog );
	}

	@Override
	protected Class<?> getErrorScreenActivityClass()
	{
		return ErrorScreenActivity.class;
	}

	@Override
	protected String getProgressDoneText( Context context )
	{
		// The progress texts are read from the context passed in on each call, so they come from
		// whatever context the base task supplies.
		return context.getString( R.string.DONE );
	}

	@Override
	protected String getProgressInitialSetupText( Context context )
	{
		return context.getString( R.string.INITIAL_SETUP_START );
	}

	@Override
	protected String getProgressProcessingText( Context context )
	{
		// The same PROCESSING string that SyncResourceBundleImpl.getProcessingText returns.
		return context.getString( R.string.PROCESSING );
	}

	@Override
	protected SyncResourceBundle getSyncResourceBundle( Context context )
	{
		return new SyncResourceBundleImpl( context );
	}

	@Override
	protected boolean createAccount()
	{
		return true;
	}
}
