/*
 * Turns server XML for groups and contacts into Android contacts-provider operations and reports
 * each result as a SyncSummary.Ack. A group is applied at once in its own one-operation batch.
 * Contact operations instead build up in a shared list across calls to handleContactXml.
 * commitContactBatch then applies that list in one batch and fills in the ids of newly inserted
 * raw contacts, using the batch index stored in each ack. When the inherited `accounts` array is
 * set, it decides the account of new contacts and adds a group membership row on create and
 * update.
 */
package com.renratro.android.sync.service.http;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.domain.Group;
import com.renratro.android.sync.domain.RawContact;
import com.renratro.android.sync.exception.ContactHandlerException;
import com.renratro.android.sync.service.http.base.BaseContactSyncResponseHandler;
import com.renratro.android.sync.util.QueryUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.xmlpull.v1.XmlPullParserException;

public class ContactSyncResponseHandler extends BaseContactSyncResponseHandler {
	private static final String TAG = ContactSyncResponseHandler.class.getSimpleName();
	protected static final Logger s_logger = LoggerFactory.getLogger(ContactSyncResponseHandler.class);

	/**
	 * Pending contact operations shared by successive handleContactXml calls. It is null until the
	 * first call and goes back to null only after commitContactBatch applies it successfully; if
	 * applyBatch throws, the list is kept and later calls append to it.
	 */
	private ArrayList<ContentProviderOperation> contentProviderOperationList = null;

	public ContactSyncResponseHandler(Context context, ISyncCallback f_callback, String validAccountTypes, String syncDirection) {
		super(context, f_callback, validAccountTypes, syncDirection);
	}
	
	/**
	 * Parses one group and applies its single operation immediately rather than queueing it. The
	 * ack's local id is the group's own id, or, when that is null, the id parsed from the first
	 * result's uri.
	 */
	protected SyncSummary.Ack handleGroupXml(String xml, String operation) throws ContactHandlerException {
		// parse the group xml
		Group group;
		try {
			group = Group.parseXml(xml);
		} catch (XmlPullParserException e) {
			throw new ContactHandlerException("Failed to parse contact xml", e);
		} catch (IOException e) {
			throw new ContactHandlerException("Failed to parse contact xml", e);
		}
		// A local list, so group changes never enter the pending contact batch and its indexes are
		// not shifted by them.
		ArrayList<ContentProviderOperation> ContentProviderOperationListGroup = new ArrayList<ContentProviderOperation>();
		// create the group
		if (operation.equals("create")) {
			// Only notes and title are written; no account columns are set on the new group.
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Groups.CONTENT_URI);
			builder.withValue(Groups.NOTES, group.notes);
			builder.withValue(Groups.TITLE, group.title);
			ContentProviderOperationListGroup.add(builder.build());
		} else if (operation.equals("update")) {

			// update the group
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(Groups.CONTENT_URI);
			builder.withSelection(Groups._ID + " = ?",
					new String[] { group.groupId });
			builder.withValue(Groups.NOTES, group.notes);
			builder.withValue(Groups.TITLE, group.title);
			ContentProviderOperationListGroup.add(builder.build());

		} else if (operation.equals("delete")) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(Groups.CONTENT_URI);
			builder.withSelection(Groups._ID + " = ?", new String[] { group.groupId });
			ContentProviderOperationListGroup.add(builder.build());
		} else {
			// Operation names are matched exactly and case-sensitively; any other value fails
			// before any provider call is made.
			throw new ContactHandlerException("INVALID OPERATION: " + operation);
		}
		s_logger.debug("ContentProviderOperationList: " + ContentProviderOperationListGroup);
		s_logger.debug("ContentProviderOperationList(SIZE): " + ContentProviderOperationListGroup.size());
		 		
		// apply the operations
		ContentProviderResult[] batchResultArray;
		
		try {
			// Both provider failures are wrapped so callers deal with a single exception type.
			batchResultArray = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ContentProviderOperationListGroup);
		
		} catch (RemoteException e) {
			throw new ContactHandlerException("Failed to apply contact batch", e);
		} catch (OperationApplicationException e) {
			throw new ContactHandlerException("Failed to apply contact batch", e);
		}

		String sourceId = group.groupId;

		// a newly created group takes its id from the uri of the insert
		if (sourceId == null) {
			s_logger.debug("SourceId is null, looking up uri of first insert to get the rawContactId");
			Uri tmpUri = null;
			try {
				// The batch holds one operation, so index 0 is the group's result. For an insert
				// whose uri ends in /42, sourceId becomes "42". An update or delete result carries
				// no uri, so a null groupId there ends in the catch and a ContactHandlerException.
				tmpUri = batchResultArray[0].uri;
				s_logger.debug("TmpUri: " + tmpUri);
				sourceId = Long.toString(ContentUris.parseId(batchResultArray[0].uri));
			} catch (Exception e) {
				throw new ContactHandlerException("Failed to parse uri from batch insert: " + tmpUri, e);
			}
		}
		s_logger.debug("SourceId: " + sourceId);
				
		// The second id is the server-side id taken from the XML, and the row type is reported as
		// "group".
		return new SyncSummary.Ack(sourceId, group.sourceId, "group", "SUCCESS", operation, "");
	}

	/**
	 * Queues one contact's operations into the shared pending list; during an update the provider
	 * is only read, never written. For a create, the ack carries the index of the raw contact
	 * insert so commitContactBatch can resolve the new id later; every other operation leaves that
	 * index at -1.
	 */
	@Override
	protected SyncSummary.Ack handleContactXml(String xml, String operation) throws ContactHandlerException {

		// parse the xml
		RawContact rawContact;
		try {
			rawContact = RawContact.parseXml(xml);
		} catch (XmlPullParserException e) {
			throw new ContactHandlerException("Failed to parse contact xml", e);
		} catch (IOException e) {
			throw new ContactHandlerException("Failed to parse contact xml", e);
		}

		// index of the raw contact insert in the pending batch, -1 if no raw contact is inserted
		int batchResultArrayId = -1;
		// the operations are collected here and applied in commitContactBatch
		if (contentProviderOperationList == null) {
			// Created lazily on the first contact after a commit, so batch indexes restart at 0
			// for each new batch.
			contentProviderOperationList = new ArrayList<ContentProviderOperation>();
			s_logger.debug("Creating contentProviderOperationList");
		}
		// insert the contact
		if (operation.equals("create")) {

			ContentProviderOperation.Builder rawContactBuilder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
			// The account columns are written several times and the last applicable value wins:
			// null first, then the default account, then the contact's own account, then the
			// `accounts` array.
			rawContactBuilder.withValue(RawContacts.ACCOUNT_TYPE, null);
			rawContactBuilder.withValue(RawContacts.ACCOUNT_NAME, null);
			if(mDefaultAccount != null) {
				rawContactBuilder.withValue(RawContacts.ACCOUNT_TYPE, mDefaultAccount.type);
				rawContactBuilder.withValue(RawContacts.ACCOUNT_NAME, mDefaultAccount.name);
			}
			if (rawContact.accountName != null && !rawContact.accountName.equals("")) {
				// The contact's own account is used only if a device account of its type exists
				// and that account's name equals the name in the XML.
				Account tmpAcc = QueryUtil.findAccount(mContext, rawContact.accountType);
				if (tmpAcc != null && tmpAcc.name.equals(rawContact.accountName) ) {
					rawContactBuilder.withValue(RawContacts.ACCOUNT_TYPE, rawContact.accountType);
					rawContactBuilder.withValue(RawContacts.ACCOUNT_NAME, rawContact.accountName);
				}
			}
			if(accounts != null) {
				s_logger.debug("accounts[TYPE] != null ");
				// Slot 0 holds the account type, slot 1 the account name and slot 2 the group row
				// id.
				rawContactBuilder.withValue(RawContacts.ACCOUNT_TYPE, accounts[0]);
				rawContactBuilder.withValue(RawContacts.ACCOUNT_NAME, accounts[1]);
			}
			
			s_logger.debug( "SourceId: " + rawContact.sourceId);
			
			contentProviderOperationList.add(rawContactBuilder.build());
			// This is the position of the insert in the whole pending list, not in this contact's
			// operations. If two earlier contacts queued 4 operations, this insert sits at index
			// 4, and every data row below back-references index 4 to get the new raw contact id.
			batchResultArrayId = contentProviderOperationList.size() - 1;
			// insert the data
			for (RawContact.RawContactData data : rawContact.dataList) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValue(ContactsContract.Data.MIMETYPE, data.mimeType);
				builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, batchResultArrayId);
				s_logger.debug("MimeType: " + data.mimeType);
				for (RawContact.RawContactData.RawContactDataField dataField : data.dataFieldList) {
					// Each field's type string is used directly as the Data column name.
					builder.withValue(dataField.type, dataField.data);
					s_logger.debug("[INSERT] Type[" + dataField.type + "] = Data[" + dataField.data + "]");
				}
				contentProviderOperationList.add(builder.build());
			}
			
			if(accounts != null) {
				s_logger.debug("accounts[GROUPID] = " + accounts[2]);
				// The membership row uses the same back-reference, so it attaches to the raw
				// contact inserted earlier in this batch.
				contentProviderOperationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(GroupMembership.RAW_CONTACT_ID, batchResultArrayId)
						.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
						.withValue(GroupMembership.GROUP_ROW_ID, accounts[2])
						.build());
			}

			// update the contact
		} else if (operation.equals("update")) {

			// Reads every existing data row of the raw contact as a map from row id to mime type.
			// This map drives the update, insert and delete choices that follow.
			Cursor c = mContext.getContentResolver().
			query(ContactsContract.Data.CONTENT_URI, new String[] { 
					ContactsContract.Data._ID, 
					ContactsContract.Data.MIMETYPE }, 
					ContactsContract.Data.RAW_CONTACT_ID + "=?",
					new String[] { rawContact.rawContactId }, null);
			
			// Store all existing data id
			HashMap<Long, String> dataIdList = new HashMap<Long, String>();
			try {
				while (c.moveToNext()) {
					dataIdList.put(c.getLong(0), c.getString(1));
					s_logger.debug("MIME_TYPE: " + c.getString(1));
				}
			} finally {
				c.close();
			}
			s_logger.debug("DataIdList: " + dataIdList);

			// update existing data
			for (RawContact.RawContactData data : rawContact.dataList) {
                // A row whose id belongs to this contact is updated in place. A row with no id, or
                // with an id this contact doesn't own, is inserted as a new row tied to the known
                // raw contact id.
                Long dataId = data.dataId;
                s_logger.debug("DataId = " + data.dataId);
                if ((dataId != null) && (dataIdList.containsKey(dataId))) {

                        // update the data
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                        .newUpdate(Data.CONTENT_URI);
                        builder.withSelection(Data._ID + " = ?", new String[] { Long.toString(dataId) });
                        for (RawContact.RawContactData.RawContactDataField dataField : data.dataFieldList) {
                                builder.withValue(dataField.type, dataField.data);
                                s_logger.debug("[Update(update)] Type[" + dataField.type + "] Data[" + dataField.data + "] DataId[" + dataId + "]");
                        }
                        contentProviderOperationList.add(builder.build());
                } else {
                        // add the data
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                                        .newInsert(Data.CONTENT_URI);
                        builder.withValue(Data.MIMETYPE, data.mimeType);
                        builder.withValue(Data.RAW_CONTACT_ID, rawContact.rawContactId);
                        for (RawContact.RawContactData.RawContactDataField dataField : data.dataFieldList) {
                                builder.withValue(dataField.type, dataField.data);
                                s_logger.debug("[Update(new)] MimeType[" + data.mimeType + "] Type[" + dataField.type + "] Data[" + dataField.data + "] RawContactId[" + rawContact.rawContactId + "]");
                        }
                        contentProviderOperationList.add(builder.build());                      
                }

                // remove the data id from our map of all existing data ids
                if (dataId != null) {
                        // After the loop, the map holds only rows the XML no longer lists; those
                        // rows are deleted below.
                        dataIdList.remove(dataId);
                }
			}

			// delete the data id's to be removed
			
			final boolean ignoreContactPhoto = new ApplicationPreferences(mContext).getIgnoreContactPhoto();
			
			// For example, existing ids {10, 11, 12} with XML rows for 10 and none listed give one
			// update for 10 and deletes for 11 and 12.
			for (Long dataId : dataIdList.keySet()) {
				
				// When the ignore-photo preference is set, existing photo rows survive even though
				// the XML omits them.
				if(dataIdList.get(dataId).equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE) && ignoreContactPhoto){
					continue;
				}
				
				ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(Data.CONTENT_URI);
				builder.withSelection(Data._ID + " = ?",
						new String[] { Long.toString(dataId) });
				contentProviderOperationList.add(builder.build());
				s_logger.debug("[Update(delete)] DataId[" + dataId + "]");
			}
			
			if(accounts != null) {
				s_logger.debug("accounts[GROUPID] = " + accounts[2]);
				// The raw contact id already exists here, so it is passed as a plain value rather
				// than as a back-reference.
				contentProviderOperationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValue(GroupMembership.RAW_CONTACT_ID, rawContact.rawContactId)
						.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
						.withValue(GroupMembership.GROUP_ROW_ID, accounts[2])
						.build());
			}

			// delete the contact
		} else if (operation.equals("delete")) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI);
			// The raw contact is removed by its _ID; no data rows are deleted separately.
			builder.withSelection(RawContacts._ID + " = ?", new String[] { rawContact.rawContactId });
			contentProviderOperationList.add(builder.build());
			s_logger.debug("[DELETE] RawContactId[" + rawContact.rawContactId + "]");
		} else {
			throw new ContactHandlerException("INVALID OPERATION: " + operation);
		}
		s_logger.debug("ContentProviderOperationList: " + contentProviderOperationList);
		s_logger.debug("ContentProviderOperationList(SIZE): " + contentProviderOperationList.size());
		/*
		 * The source id of a new contact is still null here; it is resolved
		 * in commitContactBatch from the batch result at batchResultArrayId.
		 */
		String sourceId = rawContact.rawContactId;
		s_logger.debug("SourceId: " + sourceId);

		s_logger.debug("MasterId: " + rawContact.sourceId);
		// sourceId here is the id from the XML; for a create it stays as parsed until
		// commitContactBatch fills it from batchResultArrayId.
		return new SyncSummary.Ack(sourceId, rawContact.sourceId, "contact", "SUCCESS", operation, "", batchResultArrayId);
	}
	
	/**
	 * Applies all queued contact operations in one call. It returns true only when a pending list
	 * existed and applyBatch succeeded; with no pending list it returns false and leaves acks
	 * untouched.
	 */
	@Override
	public boolean commitContactBatch(Collection<SyncSummary.Ack> acks, int startContactCount) {

		if (contentProviderOperationList != null) {
			try {
				s_logger.debug("Saving contact batch");

				// apply the operations
				ContentProviderResult[] BatchResultArray = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProviderOperationList);
				
				s_logger.debug("Total Query : " + BatchResultArray.length);
				
				/*
				 * Handle the sourceId for newly inserted contacts: it is the
				 * _ID of the inserted raw contact.
				 */
				
				int count = 0;
				// count follows the collection's iteration order. Acks before startContactCount
				// are skipped, so their batch indexes are never looked up in this result array.
				for (SyncSummary.Ack ack : acks) {
					if(count >= startContactCount){
						s_logger.debug("Get Source ID for....: " + count);
						if (ack.sourceId == null && ack.batchResultArrayId != -1) {
							s_logger.debug("SourceId is null, looking up uri of first insert to get the rawContactId");
							try{
								// For example, an ack with index 4 whose result uri ends in /57
								// gets sourceId "57".
								ack.sourceId = Long.toString(ContentUris.parseId(BatchResultArray[ack.batchResultArrayId].uri));
								s_logger.debug("sourceId: " + ack.sourceId + "@" + ack.batchResultArrayId);
							}catch(Exception e){
								// A failed lookup only logs; the ack keeps its null sourceId and
								// the loop moves on to the next ack.
								s_logger.error("No idea why there is an exception, Just skip this contacts from the ack list : " + e);
							}
						}
					}
					count++;
				}
				// Resetting to null makes the next handleContactXml start a fresh list, with
				// indexes counted from 0 again.
				contentProviderOperationList.clear();
				contentProviderOperationList = null;
				return true;
			} catch (RemoteException e) {
				s_logger.error("Failed to apply contact batch : " + e);
			} catch (OperationApplicationException e) {
				s_logger.error("Failed to apply contact batch : " + e);
			}
		}
		return false;

	}

	/**
	 * Returns {type, name, group _ID} for a device account whose type matches, ignoring case. The
	 * connected type is tried over all accounts before the unconnected type. The group id comes
	 * from the first row of an unsorted query. Returns null when there are no accounts or none
	 * match with a group row.
	 */
	@Override
	public String[] getAccountTypeAndName() {
		AccountManager am = AccountManager.get(mContext);
		Account[] accounts = am.getAccounts();
		String blurAccount[] = new String[3];
		int i;

		String f_ConnectedBlurAccountType = mAppPref.getConnectedBlurAccountType();
		String f_UnConnectedBlurAccountType = mAppPref.getUnConnectedBlurAccountType();

		if (accounts != null && accounts.length > 0) {
			
			for (i = 0; i < accounts.length; i++) {

				s_logger.debug("accounts[i].type = " + accounts[i].type);
				if (f_ConnectedBlurAccountType != null && accounts[i].type.equalsIgnoreCase(f_ConnectedBlurAccountType)) {

					Cursor c = mContext.getContentResolver().
					query(Groups.CONTENT_URI, new String[] { Groups._ID }, 
							Groups.ACCOUNT_TYPE + " = ?",
							new String[] { accounts[i].type }, null);
					// An account type with no group rows is skipped, and the search continues with
					// the next account.
					if (!c.moveToFirst()) {
						c.close();
						continue;
					}
					s_logger.debug("Connected Account - cursor.getString(0) = " + c.getLong(c.getColumnIndex(Groups._ID)));
					blurAccount[0] = accounts[i].type;
					blurAccount[1] = accounts[i].name;
					// The group row id is stored as a decimal string in slot 2 of the returned
					// array.
					blurAccount[2] = String.valueOf(c.getLong(c.getColumnIndex(Groups._ID)));
					c.close();
					return blurAccount;
				}
			}
			for (i = 0; i < accounts.length; i++) {
				if (f_ConnectedBlurAccountType != null && accounts[i].type.equalsIgnoreCase(f_UnConnectedBlurAccountType)) {

					Cursor c = mContext.getContentResolver().
					query(Groups.CONTENT_URI, new String[] { Groups._ID },
						Groups.ACCOUNT_TYPE + " = ?",
						new String[] {accounts[i].type }, null);
					if (!c.moveToFirst()) {
						c.close();
						continue;
					}
					s_logger.debug("Connected Account - cursor.getString(0) = " + c.getLong(c.getColumnIndex(Groups._ID)));
					blurAccount[0] = accounts[i].type;
					blurAccount[1] = accounts[i].name;
					blurAccount[2] = String.valueOf(c.getLong(c.getColumnIndex(Groups._ID)));
					c.close();
					return blurAccount;
				}
			}
		}
		return null;
	}
	
}
