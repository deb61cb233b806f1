/*
 * Answers each SyncResourceBundle text request by reading one string resource through the stored
 * context. Nothing is cached: each getter calls getString on every use, so the text comes from the
 * context's resources at that moment. Receivers, services and tasks in this app each build their
 * own instance with whatever context they hold.
 */
package com.renratro.android.mobilebackup.resources;

import android.content.Context;

import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.sync.resources.SyncResourceBundle;

public class SyncResourceBundleImpl implements SyncResourceBundle
{
	/**
	 * The only state, and it is held for the bundle's whole lifetime; SyncService passes the
	 * application context here, while LoginTask and AlarmReceiver pass the context they are given.
	 */
	private final Context f_context;

	public SyncResourceBundleImpl( Context context )
	{
		f_context = context;
	}

	@Override
	public String getCompletedText()
	{
		return f_context.getString( R.string.COMPLETED_SYNC );
	}

	@Override
	public String getConnectingText()
	{
		return f_context.getString( R.string.CONNECTING );
	}

	@Override
	public String getPerformingBackupText()
	{
		return f_context.getString( R.string.PROCESS_BACKUP );
	}

	@Override
	public String getProcessingText()
	{
		return f_context.getString( R.string.PROCESSING );
	}

	@Override
	public String getStartingBackupText()
	{
		return f_context.getString( R.string.START_BACKUP );
	}

	@Override
	public String getStartingText()
	{
		return f_context.getString( R.string.STARTING );
	}

	@Override
	public String getSendingContactsText()
	{
		return f_context.getString( R.string.SENDING_CONTACTS );
	}

	@Override
	public String getReceivingContactsText()
	{
		return f_context.getString( R.string.RECEIVING_CONTACTS );
	}

	@Override
	public String getDatabaseUpdateText()
	{
		// Reads a resource with a lower-case name, unlike the other getters, so renaming the
		// resource must be matched here.
		return f_context.getString( R.string.progress_updating_database );
	}
}
