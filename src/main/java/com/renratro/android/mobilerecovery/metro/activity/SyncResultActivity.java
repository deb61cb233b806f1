/*
 * Fills in the base sync-results screen. It supplies the layout, a text view for each contact
 * count (added, updated and deleted on the client and the server, plus the total sent), the
 * next-backup view, the OK button and the main menu class. Each count-text method reads a single
 * field from the SyncResults object and formats it into its own string resource.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseSyncResultActivity;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.sync.domain.SyncResults;

public class SyncResultActivity extends BaseSyncResultActivity
{

	@Override
	protected TextView getClientAddedTextView() {
		return (TextView) findViewById(R.id.textview_client_added);
	}

	@Override
	protected String getClientCreateCountText(Object... args)
	{
		// The first argument must be a SyncResults object, or the cast throws ClassCastException.
		// The same holds for every count-text method below.
		SyncResults syncResults = (SyncResults) args[0];
		
		return getString(R.string.CONTACTS_CLIENT_ADDED, syncResults.mContactCreateClient);
	}

	@Override
	protected String getClientDeleteCountText(Object... args)
	{
		SyncResults syncResults = (SyncResults) args[0];
		
		return getString(R.string.CONTACTS_CLIENT_DELETED, syncResults.mContactDeleteClient);
	}

	@Override
	protected TextView getClientDeletedTextView() 
	{
		return (TextView) findViewById(R.id.textview_client_deleted);
	}

	@Override
	protected String getClientUpdateCountText(Object... args) 
	{
		SyncResults syncResults = (SyncResults) args[0];
		
		return getString(R.string.CONTACTS_CLIENT_UPDATED, syncResults.mContactUpdateClient);
	}

	@Override
	protected TextView getClientUpdatedTextView()
	{
		return (TextView) findViewById(R.id.textview_client_updated);
	}

	@Override
	protected int getLayout()
	{
		return R.layout.layout_sync_results;
	}

	@Override
	protected Class<?> getMainMenuActivityClass() 
	{
		return MainMenuActivity.class;
	}

	@Override
	protected TextView getNextBackupTextView() 
	{
		return (TextView) findViewById(R.id.textview_next_backup);
	}

	@Override
	protected String getNextSyncInfoNeverText() 
	{
		// Fixed text for the case with no next sync to show.
		return getString(R.string.STRING_NEXT_SYNC_INFO_NEVER);
	}

	@Override
	protected String getNextSyncInfoText(Object... args) 
	{
		// The whole args array is passed as the format varargs, so the first element fills the
		// first placeholder, the second fills the second, and so on.
		return getString(R.string.STRING_NEXT_SYNC_INFO, args);
	}

	@Override
	protected Button getOkButton() 
	{
		return (Button) findViewById(R.id.button_result_ok);
	}

	@Override
	protected TextView getServerAddedTextView() 
	{
		return (TextView) findViewById(R.id.textview_server_added);
	}

	@Override
	protected String getServerCreateCountText(Object... args) 
	{
		SyncResults syncResults = (SyncResults) args[0];
		
		return getString(R.string.CONTACTS_SERVER_ADDED, syncResults.mContactCreateServer);
	}

	@Override
	protected String getServerDeleteCountText(Object... args) 
	{
		SyncResults syncResults = (SyncResults) args[0];
		
		return getString(R.string.CONTACTS_SERVER_DELETED, syncResults.mContactDeleteServer);
	}

	@Override
	protected TextView getServerDeletedTextView()
	{
		return (TextView) findViewById(R.id.textview_server_deleted);
	}

	@Override
	protected String getServerUpdateCountText(Object... args) 
	{
		SyncResults syncResults = (SyncResults) args[0];
		
		return getString(R.string.CONTACTS_SERVER_UPDATED, syncResults.mContactUpdateServer);
	}

	@Override
	protected TextView getServerUpdatedTextView() 
	{
		return (TextView) findViewById(R.id.textview_server_updated);
	}

	@Override
	protected String getTotalSentCountText(Object... args) 
	{
		SyncResults syncResults = (SyncResults) args[0];
		
		// The total counts every contact sent, not one category of changes.
		return getString(R.string.CONTACTS_TOTAL_SENT, syncResults.mTotalNumContacts);
	}

	@Override
	protected TextView getTotalSentTextView() 
	{
		return (TextView) findViewById(R.id.textview_total_sent);
	}
}
