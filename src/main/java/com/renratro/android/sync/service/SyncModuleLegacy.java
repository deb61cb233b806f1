/*
 * Performs the same created, updated and deleted detection and request and response wiring as
 * SyncModule, but against the People and Groups tables of android.provider.Contacts, whose rows
 * carry the _SYNC_DIRTY and _SYNC_VERSION columns. determineDifferences shares one SyncDatabase
 * across a contact pass and a group pass and closes it afterwards. Each pass reads every row with
 * no selection, classifies it by the stored version, then queries the ids again and passes them to
 * SyncDatabase as a comma-separated string for the deletion lookup. The factory overrides return
 * the Legacy producers and response handler.
 */
package com.renratro.android.sync.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.SyncConstValue;

import com.renratro.android.common.SimContact;
import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.database.SyncDatabase;
import com.renratro.android.sync.domain.DifferentialResults;
import com.renratro.android.sync.domain.FullSyncResults;
import com.renratro.android.sync.resources.SyncResourceBundle;
import com.renratro.android.sync.service.http.SyncSummary;
import com.renratro.android.sync.service.http.legacy.ContactSyncResponseHandlerLegacy;
import com.renratro.android.sync.service.http.legacy.DifferentialContactSyncContentProducerLegacy;
import com.renratro.android.sync.service.http.legacy.FullContactSyncContentProducerLegacy;

import java.util.Locale;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ContentProducer;

/** 
 * SyncModuleLegacy contains all the source code required to send and receive
 * data to and from the given server. Normally this class should only 
 * be instantiated by the <code>SyncService</code>. This implementation
 * synchronizes the data in a differential fashion. 
 * 
 */
public class SyncModuleLegacy extends BaseSyncModule {
    /**
     * Shared by all instances and used only for debug output during the version checks.
     */
    private static final Logger s_logger = LoggerFactory.getLogger(SyncModuleLegacy.class);
    
    /**
     * Cached at construction and used by the contact queries and by retrieveRawContactVersion; the
     * group queries fetch a resolver from mContext instead.
     */
    protected ContentResolver mContentResolver;
    
    /**
     * Constructor for creating instances of the <code>SyncModuleLegacy</code>.<br>
     *
     * @param context
     * @param jabberServiceDao
     * @param localeToUse
     */
    public SyncModuleLegacy(
            final Context context, 
            final JabberServiceDao jabberServiceDao,
            final Locale localeToUse, 
            final SyncResourceBundle resourceBundle) {
        super(context, jabberServiceDao, resourceBundle);
        mContentResolver = context.getContentResolver();
    }
    
    @Override
    protected DifferentialResults determineDifferences() {
        DifferentialResults retVal = new DifferentialResults();
        // Both passes compare against this database, so it is closed only after the group pass has
        // finished.
        SyncDatabase syncDatabase = new SyncDatabase(mContext);
        
        // Determine what contacts were added, updated and deleted
        determineContactsDifferences(retVal, syncDatabase);
        
        // Determine what groups were added, updated and deleted
        determineGroupsDifferences(retVal, syncDatabase);
        
        syncDatabase.close();
        
        return retVal;
    }
    
    /**
     * Determines which contacts were newly added, updated or deleted.
     *
     * @param differences
     * @param syncDatabase
     */
    protected void determineContactsDifferences(
            final DifferentialResults differences,
            final SyncDatabase syncDatabase) {
        Cursor contactsCursor;
        // The column order fixes the indexes read below: 0 is the id, 1 the dirty flag and 2 the
        // sync version.
        String[] contactsProjection = {Contacts.People._ID, SyncConstValue._SYNC_DIRTY, SyncConstValue._SYNC_VERSION};
        
        // With no selection or arguments, every People row is read; no account or deletion filter
        // applies in this class.
        contactsCursor = mContentResolver.query(
                Contacts.People.CONTENT_URI, 
                contactsProjection,
                null,
                null,
                null);
        
        Long contactId;
        Integer contactVersion;
        Integer lastSyncVersion;
        boolean dirty;
        
        s_logger.debug("STARTING");
        
        while (contactsCursor.moveToNext()) {
            differences.numContacts++;
            contactId = contactsCursor.getLong(0);
            // A _SYNC_DIRTY value of 1 marks the row dirty; any other value, including 0, counts
            // as clean.
            dirty = (contactsCursor.getInt(1) == 1) ? true : false;
            contactVersion = contactsCursor.getInt(2);
            lastSyncVersion = syncDatabase.retrieveRawContactVersion(contactId);
            
            s_logger.debug("Checking RawContact: [RawContactId: " + contactId + "]" +
                    "[RawContactVersion: " + contactVersion + "]" + 
                    "[LastSyncVersion: " + lastSyncVersion + "]");
            
            // A row with no stored version is created whatever its dirty flag. With stored 2,
            // current 2 and dirty it is updated; with stored 2, current 3 and clean it is also
            // updated.
            if (lastSyncVersion == null) {
                differences.createdContactList.add(contactId);
            } else if (!lastSyncVersion.equals(contactVersion) || dirty) { // a dirty contact counts as changed
                differences.updatedContactList.add(contactId);
            }
        }
        
        contactsCursor.close();
        
        // Determine the deleted contacts
        contactsProjection = new String[]{Contacts.People._ID};
        // The second query fetches only ids, to build the list of People rows still present.
        contactsCursor = mContentResolver.query(
                Contacts.People.CONTENT_URI, 
                contactsProjection,
                null,
                null,
                null);
        
        StringBuilder strBuilder = new StringBuilder();
        String currentId;
        
        // For ids 4, 7 and 9 this produces "4,7,9"; the isLast check prevents a trailing comma,
        // and no rows give an empty string.
        while (contactsCursor.moveToNext()) {
            currentId = Long.toString(contactsCursor.getLong(0));
            strBuilder.append(currentId);
            
            if (!contactsCursor.isLast()) {
                strBuilder.append(",");
            }
        }
        
        contactsCursor.close();
        
        // The ids that SyncDatabase returns for the current id list are appended as deleted
        // contacts.
        differences.deletedContactList.addAll(syncDatabase.retrieveMissingRawContacts(strBuilder.toString()));
    }
    
    /**
     * Determines which groups were newly added, updated or deleted.
     * 
     * @param differences
     * @param syncDatabase
     */
    protected void determineGroupsDifferences(
            final DifferentialResults differences,
            final SyncDatabase syncDatabase) {
        // Figure out which groups were created and updated
        Cursor groupsCursor;
        // Same column layout as the contact projection: id, dirty flag, sync version.
        String[] groupsProjection = {Contacts.Groups._ID, SyncConstValue._SYNC_DIRTY, SyncConstValue._SYNC_VERSION};
        
        groupsCursor = mContext.getContentResolver().query(
                Contacts.Groups.CONTENT_URI, 
                groupsProjection,
                null,
                null,
                null);
        
        Long groupId;
        Integer groupVersion;
        Integer lastSyncVersion;
        boolean dirty;
        
        s_logger.debug("STARTING");
        
        while (groupsCursor.moveToNext()) {
            differences.numGroups++;
            groupId = groupsCursor.getLong(0);
            dirty = (groupsCursor.getInt(1) == 1) ? true : false;
            groupVersion = groupsCursor.getInt(2);
            lastSyncVersion = syncDatabase.retrieveGroupVersion(groupId);

            s_logger.debug("Checking RawContact: [GroupId: " + groupId + "]" +
                    "[GroupVersion: " + groupVersion + "]" + 
                    "[LastSyncVersion: " + lastSyncVersion + "]");
                
            // Groups are classified on version alone: with no stored version a group is created,
            // and with a stored version different from the current one it is updated.
            if (lastSyncVersion == null) {
                differences.createdGroupList.add(groupId);
            } else if (!lastSyncVersion.equals(groupVersion)) {
                differences.updatedGroupList.add(groupId);
            }
        }
        
        groupsCursor.close();
        
        // Determine the deleted groups
        groupsProjection = new String[]{Contacts.Groups._ID};
        
        // Reads every group id, with no selection, for the deletion lookup.
        groupsCursor = mContext.getContentResolver().query(
                Contacts.Groups.CONTENT_URI, 
                groupsProjection,
                null,
                null,
                null);
        StringBuilder strBuilder = new StringBuilder();
        
        String currentId;
        
        // Builds the comma-separated group id string the same way as the contact pass.
        while (groupsCursor.moveToNext()) {
            currentId = Long.toString(groupsCursor.getLong(0));
            strBuilder.append(currentId);
            
            if (!groupsCursor.isLast()) {
                strBuilder.append(",");
            }
        }
        
        groupsCursor.close();
        
        // The ids that SyncDatabase returns are appended as deleted groups.
        differences.deletedGroupList.addAll(syncDatabase.retrieveMissingGroups(strBuilder.toString()));
    }
    
    @Override
    protected Integer retrieveRawContactVersion(final Long rawContactId) {
        Integer retVal = null;
        String[] contactsProjection = {SyncConstValue._SYNC_VERSION};
        // The row is addressed by appending the id to the People URI, for example id 15 gives a
        // URI ending in /15, so no selection is needed.
        Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, rawContactId);
        
        Cursor contactsCursor = mContentResolver.query(
                uri, 
                contactsProjection,
                null,
                null,
                null);
        
        // The result stays null when the row does not exist; otherwise it is the _SYNC_VERSION of
        // the single row.
        if (contactsCursor.moveToNext()) {
            retVal = contactsCursor.getInt(0);
        }
        
        contactsCursor.close();
        
        return retVal;
    }
    
    @Override
    protected ResponseHandler<SyncSummary> getContactSyncResponseHandler(
            final Context context, 
            final ISyncCallback callback, 
            final String validAccountTypes, 
            final String syncDirection) {
        // Builds the Legacy response handler from the context, the callback and the sync
        // direction.
        return new ContactSyncResponseHandlerLegacy(context, callback, syncDirection);
    }
    
    @Override
    protected ContentProducer getDifferentialSyncContentProducer(
            final DifferentialResults differentialResults, 
            final ISyncCallback callback, 
            final Context context, 
            final String syncDirection) {
        // Returns the Legacy producer that writes the differential request body from the given
        // DifferentialResults.
        return new DifferentialContactSyncContentProducerLegacy(
                differentialResults, 
                callback, 
                context, 
                syncDirection);
    }
    
    @Override
    protected ContentProducer getFullContactSyncContentProducer(
            final Context context, 
            final ISyncCallback callback, 
            final FullSyncResults fullSyncResults, 
            final String excludeAccountTypes, 
            final String syncDirection, 
            final SimContact simContact) {
        // Returns the Legacy full-sync producer, built from the context, callback, full results
        // and sync direction.
        return new FullContactSyncContentProducerLegacy(
                context, 
                callback, 
                fullSyncResults,
                syncDirection);
    }
}
