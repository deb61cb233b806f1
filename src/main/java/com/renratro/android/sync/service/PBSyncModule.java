/*
 * Finds what changed in the device's raw contacts and visible groups since the last sync. It
 * compares each provider VERSION with the version stored in a SyncDatabase, and it also supplies
 * the content producers and response handler used by the base sync flow. determineDifferences
 * opens one database, fills a single DifferentialResults with created, updated and deleted ids for
 * contacts and then groups, and closes the database. An id with no stored version counts as
 * created, and an id whose stored version differs counts as updated. Deleted ids are whatever the
 * database reports as missing from the comma-separated list of ids still present.
 */
package com.renratro.android.sync.service;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.renratro.android.common.SimContact;
import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.database.SyncDatabase;
import com.renratro.android.sync.domain.DifferentialResults;
import com.renratro.android.sync.domain.FullSyncResults;
import com.renratro.android.sync.resources.SyncResourceBundle;
import com.renratro.android.sync.service.http.ContactSyncResponseHandler;
import com.renratro.android.sync.service.http.DifferentialContactSyncContentProducer;
import com.renratro.android.sync.service.http.FullContactSyncContentProducer;
import com.renratro.android.sync.service.http.SyncSummary;
import com.renratro.android.sync.util.QueryUtil;

import java.util.Locale;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ContentProducer;

public class PBSyncModule extends PBBaseSyncModule {
	
	private static final Logger s_logger = LoggerFactory.getLogger(PBSyncModule.class);
	
	public PBSyncModule(Context context, JabberServiceDao jabberServiceDao, Locale currentLocale, SyncResourceBundle resourceBundle) {
		
		super(context, jabberServiceDao, resourceBundle);
	}

	@Override
	protected ResponseHandler<SyncSummary> getContactSyncResponseHandler(Context context, ISyncCallback mCallback, String accountNames, String syncDirection) {
		return new ContactSyncResponseHandler(context, mCallback, accountNames, syncDirection);
	}
	
	@Override
	protected ContentProducer getDifferentialSyncContentProducer(DifferentialResults diffResult, ISyncCallback callback, Context context, String syncDirection) {
		return new DifferentialContactSyncContentProducer(diffResult, callback, context, syncDirection);
	}
	
	@Override
	protected ContentProducer getFullContactSyncContentProducer(Context context, ISyncCallback callback, FullSyncResults fullResults, String includeAccounts, String syncDirection, SimContact simContact) {
		return new FullContactSyncContentProducer(context, callback, fullResults, includeAccounts, syncDirection, simContact);
	}
	
	/**
	 * Reads the current version from the contacts provider, not from the sync database. It returns
	 * null when the cursor is null or no row matches the id.
	 */
	@Override
	protected Integer retrieveRawContactVersion(Long rawContactId) {
		String[] projection = {RawContacts.VERSION};
		
		Cursor rawContactsCursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI, projection, RawContacts._ID + " = ?", new String[] {Long.toString(rawContactId)}, null);
		Integer version = null;
		
		if(null != rawContactsCursor) {
			if(rawContactsCursor.moveToNext()) {
				version = rawContactsCursor.getInt(0);
			}
		}
		
		if(null != rawContactsCursor)
			rawContactsCursor.close();
		
		return version;
	}	
		
	/**
	 * The contact and group passes share one database handle, and it is closed only after both
	 * have run.
	 */
	@Override
	protected DifferentialResults determineDifferences() {
		DifferentialResults results = new DifferentialResults();
		SyncDatabase syncDatabase = new SyncDatabase(mContext);

		determineContactDifferences(results, syncDatabase);
		determineGroupDifferences(results, syncDatabase);

		syncDatabase.close();

		return results;
	}

	/**
	 * Selects non-deleted raw contacts whose account type is not in the excluded list, or is null.
	 * The IS NULL branch is needed because in SQL NOT IN yields null for a null account type,
	 * which would otherwise drop contacts that have no account.
	 */
	private void determineContactDifferences(DifferentialResults results, SyncDatabase syncDatabase) {
		String whereClause = RawContacts.DELETED + " = 0";
		
		String exclusionClause = null;
		
		// Stays null because the exclusion list is built straight into the clause text.
		String[] selectArgs = null;
		
		String excludeAccounts = mAppPrefs.getExcludeAccountType();
		
		exclusionClause = " AND (" + RawContacts.ACCOUNT_TYPE + " NOT IN (" + QueryUtil.generateExcludeAccountTypes(excludeAccounts)
				+ ") OR " + RawContacts.ACCOUNT_TYPE + " IS NULL)";
		whereClause = whereClause + exclusionClause;
		
		String[] projection = {RawContacts._ID,
				RawContacts.VERSION};
		Cursor rawCursor;
		
		s_logger.debug("WhereClause: " + whereClause);
		s_logger.debug("SelectionArgs: " + selectArgs);
		
		rawCursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI, projection, whereClause, selectArgs, null);
		s_logger.debug("STARTING");
		// For example, stored version 3 against provider version 4 adds the id to the updated
		// list, no stored version adds it to the created list, and equal versions add it to
		// neither. numContacts counts every row scanned, changed or not.
		while (rawCursor.moveToNext()) {
			results.numContacts++;
			Long rawContactId = rawCursor.getLong(0);
			Integer rawContactVersion = rawCursor.getInt(1);
			Integer previousVersion = syncDatabase.retrieveRawContactVersion(rawContactId);
			
			s_logger.debug("Checking RawContact: [RawContactId: " + rawContactId + "][RawContactVersion: " + rawContactVersion + "][LastSyncVersion: " + previousVersion + "]");
				
			if(null == previousVersion) {
				results.createdContactList.add(rawContactId);
			} else {
				// equals compares the boxed values, and == would compare Integer identity and
				// could flag unchanged contacts as updated.
				if(!previousVersion.equals(rawContactVersion)) {					
					results.updatedContactList.add(rawContactId);
				}
			}
		}
		rawCursor.close();
		
		// Collect the ids still present so the database can report the ones that were removed
		String[] deleteProjections = {RawContacts._ID};
		// Reuses the same filter as the version pass, so the list of present ids covers the same
		// set of contacts.
		rawCursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI, deleteProjections, whereClause, null, null);		
		StringBuilder strBuilder = new StringBuilder();
		while (rawCursor.moveToNext()) {
			strBuilder.append(Long.toString(rawCursor.getLong(0)));
			
			// The isLast check keeps a trailing comma off the list, so ids 5, 9 and 12 give
			// "5,9,12". With no rows the string is empty.
			if(!rawCursor.isLast()){
				strBuilder.append(",");
			}
		}
		rawCursor.close();
		
		results.deletedContactList.addAll(syncDatabase.retrieveMissingRawContacts(strBuilder.toString()));    
	}

	private void determineGroupDifferences(DifferentialResults results, SyncDatabase syncDatabase) {
		// Only groups that are both not deleted and visible take part, in the version pass and in
		// the deletion pass alike.
		String whereClause = Groups.DELETED + " = 0 AND " + Groups.GROUP_VISIBLE + " = 1";
		
		String[] projection = {Groups._ID,
				Groups.VERSION};
		Cursor groupCursor;
		
		s_logger.debug("WhereClause: " + whereClause);
		groupCursor = mContext.getContentResolver().query(Groups.CONTENT_URI, projection, whereClause, null, null);
		s_logger.debug("STARTING");
		
		// Uses the same created and updated rules as contacts, with numGroups counting every
		// visible group scanned.
		while (groupCursor.moveToNext()) {
			results.numGroups++;
			Long groupId = groupCursor.getLong(0);
			Integer groupVersion = groupCursor.getInt(1);
			Integer lastSyncVersion = syncDatabase.retrieveGroupVersion(groupId);
			
			s_logger.debug("Checking RawContact: [GroupId: " + groupId + "][GroupVersion: " + groupVersion + "][LastSyncVersion: " + lastSyncVersion + "]");
				
			if(null == lastSyncVersion) {
				results.createdGroupList.add(groupId);
			} else {
				if(!lastSyncVersion.equals(groupVersion)) {					
					results.updatedGroupList.add(groupId);
				}
			}
		}
		groupCursor.close();
		
		// Collect the ids still present so the database can report the ones that were removed
		String[] deleteProjections = {Groups._ID};
		whereClause = Groups.DELETED + " = 0 AND " + Groups.GROUP_VISIBLE + " = 1";
		groupCursor = mContext.getContentResolver().query(Groups.CONTENT_URI, deleteProjections, whereClause, null, null);		
		StringBuilder strBuilder = new StringBuilder();
		while (groupCursor.moveToNext()) {
			strBuilder.append(Long.toString(groupCursor.getLong(0)));
			
			if(!groupCursor.isLast()){
				strBuilder.append(",");
			}
		}
		groupCursor.close();
		
		// The database compares the ids it has stored against this list and returns the missing
		// ones as deleted groups.
		results.deletedGroupList.addAll(syncDatabase.retrieveMissingGroups(strBuilder.toString()));
		
	}

}
