/*
 * Works out which raw contacts and groups in the ContactsContract provider were created, updated
 * or deleted since the last sync, and supplies the request producers and response handler that the
 * BaseSyncModule hooks ask for. determineDifferences opens one SyncDatabase, runs the contact pass
 * and then the group pass into a single DifferentialResults, and closes the database once both are
 * done. Each pass reads the current ids and VERSION values from the provider and compares them
 * with the versions stored in SyncDatabase. It then queries the ids again and passes them to
 * SyncDatabase as a comma-separated string to find deletions.
 */
package com.renratro.android.sync.service;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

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

/** 
 * SyncModule contains all the source code required to send and receive
 * data to and from the given server. Normally this class should only 
 * be instantiated by the <code>SyncService</code>. This implementation
 * synchronizes the data in a differential fashion. 
 * 
 */
public class SyncModule extends BaseSyncModule {
    
    /**
     * Shared by all instances and used only for debug output of the selection clauses and the
     * per-row version checks.
     */
    private static final Logger s_logger = LoggerFactory.getLogger(SyncModule.class);
    
    /**
     * Constructor for creating instances of the <code>SyncModule</code>.<br>
     *
     * @param context
     * @param jabberServiceDao
     * @param localeToUse
     */
    public SyncModule(
            final Context context, 
            final JabberServiceDao jabberServiceDao,
            final Locale localeToUse, 
            final SyncResourceBundle resourceBundle) {
        // The context, DAO and resource bundle are held by BaseSyncModule; the inherited mContext
        // and mAppPrefs used by the queries below come from there.
        super(context, jabberServiceDao, resourceBundle);
    }
    
    /**
     * Hook override that returns the handler turning the server's HTTP response into a
     * SyncSummary; validAccountTypes and syncDirection are passed to it unchanged.
     */
    @Override
    protected ResponseHandler<SyncSummary> getContactSyncResponseHandler(
            final Context context, 
            final ISyncCallback callback, 
            final String validAccountTypes, 
            final String syncDirection) {
        return new ContactSyncResponseHandler(context, callback, validAccountTypes, syncDirection);
    }
    
    /**
     * Returns the producer that writes the differential request body, built around the given
     * DifferentialResults and the sync direction.
     */
    @Override
    protected ContentProducer getDifferentialSyncContentProducer(
            final DifferentialResults differentialResults, 
            final ISyncCallback callback, 
            final Context context, 
            final String syncDirection) {
        return new DifferentialContactSyncContentProducer(
                differentialResults, 
                callback, 
                context, 
                syncDirection);
    }
    
    /**
     * Full-sync counterpart: the excluded account types and the SIM account reach the producer
     * unchanged, so it can apply the same filters as the differential queries.
     */
    @Override
    protected ContentProducer getFullContactSyncContentProducer(
            final Context context, 
            final ISyncCallback callback, 
            final FullSyncResults fullSyncResults, 
            final String excludeAccountTypes, 
            final String syncDirection, 
            final SimContact simContact) {
        return new FullContactSyncContentProducer(
                context, 
                callback, 
                fullSyncResults, 
                excludeAccountTypes, 
                syncDirection, 
                simContact);
    }
    
    /**
     * Reads the provider's current VERSION for one raw contact by _ID. The result is null when the
     * query returns no cursor or no row, for example after the contact has been removed, so
     * callers must handle null and not treat it as 0.
     */
    @Override
    protected Integer retrieveRawContactVersion(final Long rawContactId) {
        Integer retVal = null;
        // A single-column projection, so the value is read at column index 0.
        String[] rawContactsProjection = 
            {ContactsContract.RawContacts.VERSION};
        
        Cursor rawContactsCursor = mContext.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI, 
                rawContactsProjection,
                ContactsContract.RawContacts._ID + " = ?", 
                new String[]{Long.toString(rawContactId)}, 
                null);
        
        // On a fresh cursor, moveToNext lands on the first row; a row with id 12 and version 4
        // yields 4.
        if ((rawContactsCursor != null) && rawContactsCursor.moveToNext()) {
            retVal = rawContactsCursor.getInt(0);
        }
        
        // The cursor is closed whether or not a row was found.
        if (rawContactsCursor != null) {
            rawContactsCursor.close();
        }
        
        return retVal;
    }
    
    @Override
    protected DifferentialResults determineDifferences() {
        DifferentialResults retVal = new DifferentialResults();
        
        // Both passes compare against this database, so it is closed only after the group pass.
        SyncDatabase syncDatabase = new SyncDatabase(mContext);
        determineContactDifferences(retVal, syncDatabase);
        determineGroupDifferences(retVal, syncDatabase);
        syncDatabase.close();
        
        return retVal;
    }
    
    /**
     * Fills numContacts and the created, updated and deleted contact lists. It covers non-deleted
     * raw contacts that pass the exclusion preferences, and it classifies each one by comparing
     * its VERSION with the last synced version.
     */
    private void determineContactDifferences(
            final DifferentialResults differentialResults, 
            final SyncDatabase syncDatabase) {
        // build where clause takes NOT NULLs into account 
        String whereClause = ContactsContract.RawContacts.DELETED + " = 0";
        String[] whereArguments = null;
        // A null or empty preference adds no account-type filter.
        String excludedAccountTypes = mAppPrefs.getExcludeAccountType();
        
        if ((excludedAccountTypes != null) && !excludedAccountTypes.equals("")) {
            // The IS NULL branch is needed because in SQL a NULL account type makes NOT IN yield
            // NULL, not true, so contacts without an account would otherwise be dropped. The list
            // built by QueryUtil is placed inside the parentheses as is.
            whereClause = whereClause + " AND " +
                    "(" + ContactsContract.RawContacts.ACCOUNT_TYPE + " NOT IN (" +
                    QueryUtil.generateExcludeAccountTypes(excludedAccountTypes) + ") " +   
                    "OR " + ContactsContract.RawContacts.ACCOUNT_TYPE + " IS NULL)";
        }
        
        SimContact simContact = mAppPrefs.getExcludeAccountSimContact();

        if (simContact != null) {
            // A row whose account name or account type equals the SIM account's is excluded. Each
            // test also accepts NULL, for the same NOT-comparison reason as above, so contacts
            // without an account stay in.
            whereClause = whereClause + " AND " + 
                    "((" + ContactsContract.RawContacts.ACCOUNT_NAME + " IS NULL OR " +
                    ContactsContract.RawContacts.ACCOUNT_NAME + " <> ?) " +
                    "AND (" + ContactsContract.RawContacts.ACCOUNT_TYPE + " IS NULL OR " +
                    ContactsContract.RawContacts.ACCOUNT_TYPE + " <> ?))";
            // These fill the two ? placeholders in order: first the name, then the type.
            whereArguments = new String[]{
                    String.valueOf(simContact.account_name),
                    String.valueOf(simContact.account_type)};
        }
        
        Cursor rawContactsCursor;
        String[] rawContactsProjection = 
            {ContactsContract.RawContacts._ID, 
                ContactsContract.RawContacts.VERSION};
        
        s_logger.debug("WhereClause: " + whereClause);
        s_logger.debug("SelectionArgs: " + whereArguments);
        
        // The same clause and arguments are used by both queries, so the id set checked for
        // deletions matches the set classified here.
        rawContactsCursor = mContext.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI, 
                rawContactsProjection,
                whereClause,
                whereArguments,
                null);
        
        s_logger.debug("STARTING");
        
        // numContacts counts every row. With a stored version of 3 and a current version of 5 the
        // contact is updated, with no stored version it is created, and with 5 and 5 it goes into
        // neither list.
        while (rawContactsCursor.moveToNext()) {
            differentialResults.numContacts++;
            Long rawContactId = rawContactsCursor.getLong(0);
            Integer rawContactVersion = rawContactsCursor.getInt(1);
            Integer lastSyncVersion = syncDatabase.retrieveRawContactVersion(rawContactId);
            
            s_logger.debug("Checking RawContact: [RawContactId: " + rawContactId + "]" +
                    "[RawContactVersion: " + rawContactVersion + "]" + 
                    "[LastSyncVersion: " + lastSyncVersion + "]");
            
            if (lastSyncVersion == null) {
                differentialResults.createdContactList.add(rawContactId);
            } else if (!lastSyncVersion.equals(rawContactVersion)) {
                differentialResults.updatedContactList.add(rawContactId);
            }
        }
        
        if (rawContactsCursor != null) {
            rawContactsCursor.close();
        }
        
        // Do a comparison on the raw contact set from the database
        // to determine what was deleted.
        
        // Query to get a list of all the raw contact ids in the contacts db
        rawContactsProjection = new String[]{ContactsContract.RawContacts._ID};
        // The second query fetches ids only, to build the list of contacts still present.
        rawContactsCursor = mContext.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI, 
                rawContactsProjection,
                whereClause,
                whereArguments,
                null);
        StringBuilder strBuilder = new StringBuilder();
        
        String currentId;
        
        // For ids 4, 7 and 9 the builder holds "4,7,9"; the isLast check keeps a trailing comma
        // off, and an empty cursor leaves an empty string.
        while (rawContactsCursor.moveToNext()) {
            currentId = Long.toString(rawContactsCursor.getLong(0));
            strBuilder.append(currentId);
            
            if (!rawContactsCursor.isLast()) {
                strBuilder.append(",");
            }
        }
        
        // Close the rawcontact cursor
        if (rawContactsCursor != null) {
            rawContactsCursor.close();
        }
        
        // The ids returned for the current id list are appended as deletions. A contact that the
        // filters now exclude is absent from this list as well as from the created and updated
        // lists.
        differentialResults.deletedContactList.addAll(syncDatabase.retrieveMissingRawContacts(strBuilder.toString()));
    }
    
    /**
     * Uses the same two-query scheme for groups, limited to non-deleted groups with GROUP_VISIBLE
     * = 1; no account filters apply here.
     */
    private void determineGroupDifferences(
            final DifferentialResults differentialResults, 
            final SyncDatabase syncDatabase) {
        // Determine "create" and "update" group differences
        Cursor groupsCursor;
        String[] groupsProjection = 
            {ContactsContract.Groups._ID, 
                ContactsContract.Groups.VERSION};
        // Both group queries use this clause, so a group that becomes invisible drops out of the
        // id list just as a deleted one does.
        String whereClause = ContactsContract.Groups.DELETED + " = 0" +
                " AND " + ContactsContract.Groups.GROUP_VISIBLE + " = 1";  
        
        s_logger.debug("WhereClause: " + whereClause);
        groupsCursor = mContext.getContentResolver().query(
                ContactsContract.Groups.CONTENT_URI, 
                groupsProjection,
                whereClause,
                null,
                null);
        
        Long groupId;
        Integer groupVersion;
        Integer lastSyncVersion;
        
        s_logger.debug("STARTING");
        
        while (groupsCursor.moveToNext()) {
            differentialResults.numGroups++;
            groupId = groupsCursor.getLong(0);
            groupVersion = groupsCursor.getInt(1);
            // A null result means no version was stored for this group, which puts it in the
            // created list.
            lastSyncVersion = syncDatabase.retrieveGroupVersion(groupId);
                
            s_logger.debug("Checking RawContact: [GroupId: " + groupId + "]" +
                    "[GroupVersion: " + groupVersion + "]" + 
                    "[LastSyncVersion: " + lastSyncVersion + "]");
                
            if (lastSyncVersion == null) {
                differentialResults.createdGroupList.add(groupId);
            } else if (!lastSyncVersion.equals(groupVersion)) {
                differentialResults.updatedGroupList.add(groupId);
            }
        }
        
        if (groupsCursor != null) {
            groupsCursor.close();
        }

        groupsProjection = new String[]{ContactsContract.Groups._ID};
        whereClause = ContactsContract.Groups.DELETED + " = 0" +
                " AND " + ContactsContract.Groups.GROUP_VISIBLE + " = 1";
        
        groupsCursor = mContext.getContentResolver().query(
                ContactsContract.Groups.CONTENT_URI, 
                groupsProjection,
                whereClause,
                null,
                null);
        StringBuilder strBuilder = new StringBuilder();
        
        String currentId;
        
        // Builds the comma-separated group id string the same way as the contact pass, for example
        // "2,5".
        while (groupsCursor.moveToNext()) {
            currentId = Long.toString(groupsCursor.getLong(0));
            strBuilder.append(currentId);
            
            if (!groupsCursor.isLast()) {
                strBuilder.append(",");
            }
        }
        
        // Close the groups cursor
        if (groupsCursor != null) {
            groupsCursor.close();
        }
        
        // The ids returned for the current group list are appended as deleted groups.
        differentialResults.deletedGroupList.addAll(syncDatabase.retrieveMissingGroups(strBuilder.toString()));
    }
}
