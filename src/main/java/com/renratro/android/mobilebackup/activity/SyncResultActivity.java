/*
 * Renders sync statistics for BaseSyncResultActivity. Each count hook takes a SyncResults object
 * as its first argument, reads one counter from it and formats that into a localized string. The
 * view hooks give the text views those strings go into, plus the next-backup line, the OK button
 * and the layout. Two view hooks return null, for the client-updated count and the total sent, so
 * this layout has no view for them even though their text can still be built.
 */
package com.renratro.android.mobilebackup.activity;

import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseSyncResultActivity;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.sync.domain.SyncResults;

/**
 * Sync Result Activity.
 * 
 */

public class SyncResultActivity extends BaseSyncResultActivity {

	@Override
	protected TextView getClientAddedTextView() {
		return (TextView) findViewById(R.id.textview_client_added);
	}

	@Override
	protected String getClientCreateCountText(Object... args) {
		// Every count hook shares this precondition: args must hold at least one element and the
		// first must be a SyncResults, or this throws ArrayIndexOutOfBoundsException or
		// ClassCastException. Any further arguments are ignored.
		SyncResults results = (SyncResults) args[0];
		String clientCreateText = null;
		// getString formats the counter through the resource's placeholder, e.g. a count of 3
		// yields the CONTACTS_CLIENT_ADDED text with 3 substituted.
		clientCreateText = getString(R.string.CONTACTS_CLIENT_ADDED, results.mContactCreateClient);
		return clientCreateText;
	}

	@Override
	protected String getClientDeleteCountText(Object... args) {

		SyncResults results = (SyncResults) args[0];
		String clientDeleteText = null;
		clientDeleteText = getString(R.string.CONTACTS_CLIENT_DELETED, results.mContactDeleteClient);
		return clientDeleteText;
	}

	@Override
	protected TextView getClientDeletedTextView() {
		return (TextView) findViewById(R.id.textview_client_deleted);
	}

	@Override
	protected String getClientUpdateCountText(Object... args) {

		SyncResults results = (SyncResults) args[0];
		String clientUpdateText = null;
		clientUpdateText = getString(R.string.CONTACTS_CLIENT_UPDATED, results.mContactUpdateClient);
		return clientUpdateText;

	}

	@Override
	protected TextView getClientUpdatedTextView() {
		// This layout has no view for client updates, although getClientUpdateCountText still
		// produces the text.
		return null;
	}

	@Override
	protected int getLayout() {
		return R.layout.layout_sync_results;
	}

	@Override
	protected Class<?> getMainMenuActivityClass() {
		return MainMenuActivity.class;
	}

	@Override
	protected TextView getNextBackupTextView() {
		return (TextView) findViewById(R.id.textview_next_backup);
	}

	@Override
	protected String getNextSyncInfoNeverText() {
		return getString(R.string.STRING_NEXT_SYNC_INFO_NEVER);
	}

	@Override
	protected String getNextSyncInfoText(Object... args) {
		// Forwards the varargs as format arguments for STRING_NEXT_SYNC_INFO, the same string the
		// main menu uses for its next-sync line.
		return getString(R.string.STRING_NEXT_SYNC_INFO, args);
	}

	@Override
	protected Button getOkButton() {
		return (Button) findViewById(R.id.button_result_ok);
	}

	@Override
	protected TextView getServerAddedTextView() {
		return (TextView) findViewById(R.id.textview_server_added);
	}

	@Override
	protected String getServerCreateCountText(Object... args) {
		SyncResults results = (SyncResults) args[0];
		String serverCreateText = null;
		serverCreateText = getString(R.string.CONTACTS_SERVER_ADDED, results.mContactCreateServer);
		return serverCreateText;
	}

	@Override
	protected String getServerDeleteCountText(Object... args) {

		SyncResults results = (SyncResults) args[0];
		String serverDeleteText = null;
		serverDeleteText = getString(R.string.CONTACTS_SERVER_DELETED, results.mContactDeleteServer);
		return serverDeleteText;

	}

	@Override
	protected TextView getServerDeletedTextView() {
		return (TextView) findViewById(R.id.textview_server_deleted);
	}

	@Override
	protected String getServerUpdateCountText(Object... args) {
		SyncResults results = (SyncResults) args[0];
		String serverUpdateText = null;
		serverUpdateText = getString(R.string.CONTACTS_SERVER_UPDATED, results.mContactUpdateServer);
		return serverUpdateText;
	}

	@Override
	protected TextView getServerUpdatedTextView() {
		return (TextView) findViewById(R.id.textview_server_updated);
	}

	@Override
	protected String getTotalSentCountText(Object... args) {
		SyncResults results = (SyncResults) args[0];
		// mTotalNumContacts is formatted the same way, but getTotalSentTextView returns null, so
		// this screen has no view for it.
		String totalText = getString(R.string.CONTACTS_TOTAL_SENT, results.mTotalNumContacts);
		return totalText;
	}

	@Override
	protected TextView getTotalSentTextView() {
		return null;
	}
}
