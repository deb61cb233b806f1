/*
 * Applies one server-sent contact change to the legacy Contacts provider and returns an
 * acknowledgement for the sync summary. handleContactXml parses the XML into a LegacyContact
 * holding an ordered list of operations, each a target URI with ContentValues and an id, then
 * branches on the operation string. Create inserts the person row first and ties the remaining
 * rows to its new id; update applies each operation, then deletes phone, organization and
 * contact-method rows the server did not mention; delete removes the person row.
 * getAllDataForContact gathers the existing row ids that the update path treats as delete
 * candidates.
 */
package com.renratro.android.sync.service.http.legacy;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.domain.LegacyContact;
import com.renratro.android.sync.exception.ContactHandlerException;
import com.renratro.android.sync.service.http.SyncSummary;
import com.renratro.android.sync.service.http.base.BaseContactSyncResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This object handles synchronization of the Android contacts database
 */
public class ContactSyncResponseHandlerLegacy extends BaseContactSyncResponseHandler {

	private static final Logger s_logger = LoggerFactory.getLogger(ContactSyncResponseHandlerLegacy.class);  
	/**
	 * Taken from the context at construction and used for every provider call in this class.
	 */
	private ContentResolver mContentResolver;

	public ContactSyncResponseHandlerLegacy(Context ctx, ISyncCallback callback, String syncDirection) {
		super(ctx, callback, null, syncDirection);
		
		mContentResolver = ctx.getContentResolver();
	}
	
	/**
	 * Returns an Ack carrying the local contact id, the server source id, type contact, status
	 * SUCCESS and the operation name. Either parse failure is wrapped in ContactHandlerException,
	 * and an operation other than create, update or delete also throws it.
	 */
	@Override
	protected SyncSummary.Ack handleContactXml(String contactXml, String operation) throws ContactHandlerException
	{
		LegacyContact contact = null;
		try {
			contact = LegacyContact.parseXml(contactXml);
		} catch (XmlPullParserException e) {
			throw new ContactHandlerException("Failed to parse contact xml", e);
		} catch (IOException e) {
			throw new ContactHandlerException("Failed to parse contact xml", e);
		}

		ArrayList<LegacyContact.ContactOperation> operationList = contact.mOperations;
		if (operation.equals("create")) {  // *************** CREATE ********************
			// The first operation is taken as the person row and removed, so the loop below sees
			// only detail rows; an empty list makes remove(0) throw.
			LegacyContact.ContactOperation first = operationList.remove(0);
			
			// ****** (1) Insert a new people entry
			Uri newContactUri;
			long newContactId;
			
			s_logger.debug("INSERTING into " + first.mTargetUri);
			newContactUri = mContentResolver.insert(first.mTargetUri, first.mCv);
			// The new id is the inserted URI's last path segment, e.g. a URI ending in /17 gives
			// 17; a non-numeric segment makes parseLong throw.
			newContactId = Long.parseLong(newContactUri.getLastPathSegment());
			
			// for the ack message back to host
			contact.mLocalContactId = String.valueOf(newContactId);
			
			// ****** (2) Loop and insert individual items
			for (LegacyContact.ContactOperation work: operationList) {
				// Targets are matched by comparing URI strings, so an operation only takes a
				// special branch when its URI equals the provider constant exactly.
				if (work.mTargetUri.toString().equals(Contacts.GroupMembership.CONTENT_URI.toString())) {
					// memberships are added through the People helper
					Contacts.People.addToGroup(
							mContentResolver, 
							newContactId, 
							(Long)work.mCv.get(Contacts.GroupMembership.GROUP_ID));
				}
				else if (work.mTargetUri.toString().equals(Contacts.Photos.CONTENT_URI.toString())) {
					// photos are set through the People helper
					Contacts.People.setPhotoData(
							mContentResolver,
							newContactUri,
							work.mCv.getAsByteArray(Contacts.Photos.DATA));
				}
				else {
					// any other data row is linked to the new person
					work.mCv.put("person", newContactId);
					mContentResolver.insert(work.mTargetUri, work.mCv);
				}
			}
		}
		else if (operation.equals("update")) {  // *************** UPDATE ********************
			// Maps each table URI to the ids of this contact's existing rows. Updated ids are
			// removed during the loop and whatever is left is deleted afterwards: phones [5, 6]
			// with an update for 5 leaves [6], so phone 6 is deleted.
			HashMap<Uri, ArrayList<Long>> allData = new HashMap<Uri, ArrayList<Long>>();
			getAllDataForContact(contact.mLocalContactId, allData);
			
			// iterate
			for (LegacyContact.ContactOperation work: operationList) {
				long dataId = work.mId;
				Uri uri = work.mTargetUri;
				ContentValues cv = work.mCv;
				
				// The person row is addressed by the local contact id, not by the operation's own
				// id.
				if (uri.toString().equals(Contacts.People.CONTENT_URI.toString())) {
					Uri peopleUri = 
						ContentUris.withAppendedId(uri, Long.parseLong(contact.mLocalContactId));
					mContentResolver.update(peopleUri, cv, null, null);
				}
				else if (uri.toString().equals(Contacts.Photos.CONTENT_URI.toString())) {
					// do same logic as CREATE
					s_logger.debug("UPDATING [UPDATE] Setting Photo");
					
					// Reconstruct URI
					Uri contactUri = ContentUris.withAppendedId(
							Contacts.People.CONTENT_URI,
							Long.parseLong(contact.mLocalContactId));

					// Same logic as CREATE
					Contacts.People.setPhotoData(
							mContentResolver,
							contactUri, cv.getAsByteArray(Contacts.Photos.DATA));
				}
				else if (uri.toString().equals(Contacts.GroupMembership.CONTENT_URI.toString())) {
					s_logger.debug("UPDATING [INSERT] Insert GroupMembership");
					
					// Memberships never appear in allData, so they are replaced here by an insert
					// followed by a delete of the row named by the operation's id, rather than by
					// the deletion pass.
					cv.put(Contacts.GroupMembership.PERSON_ID, contact.mLocalContactId);
					Uri result = mContentResolver.insert(Contacts.GroupMembership.CONTENT_URI, cv);
					
					// once the new membership is in, delete the old one
					if (result != null) {
						s_logger.debug("UPDATING [DELETE] Delete GroupMembership");
						Uri deleteUri = 
							ContentUris.withAppendedId(Contacts.GroupMembership.CONTENT_URI, dataId);
						
						mContentResolver.delete(deleteUri, null, null);
					}
				}					
				else {
					// An id of -1 marks a row that does not exist locally yet; any other id is an
					// existing row updated in place.
					if (dataId != -1) {
						s_logger.debug("UPDATING [UPDATE] DataId = " + dataId + 
								", ContentUri = " + uri.toString());
						Uri updateUri = ContentUris.withAppendedId(uri, dataId);
						
						mContentResolver.update(updateUri, work.mCv, null, null);

						// updated rows are kept, so take them off the delete list
						ArrayList<Long> list = allData.get(uri);
						if (list != null) {
							s_logger.debug("UPDATING [UPDATE] Removing DataId = " + dataId + " from the list");
							list.remove(Long.valueOf(dataId));
						}
					}
					else {
						s_logger.debug("UPDATING [INSERT] DataId = " + dataId + 
								", ContentUri = " + uri.toString());
						cv.put("person", contact.mLocalContactId);
						// Rows inserted here are not in allData, so the deletion pass below leaves
						// them alone.
						Uri insertUri = mContentResolver.insert(uri, cv);
						ContentUris.parseId(insertUri);
					}
				}
			}			

			// delete the local items not in the operation list
			Iterator<Map.Entry<Uri, ArrayList<Long>>> itr = allData.entrySet().iterator();
			// Only phones, organizations and contact methods can be deleted here, since those are
			// the only tables getAllDataForContact fills.
			while (itr.hasNext()) {
				Map.Entry<Uri, ArrayList<Long>> pairs = itr.next();
				
				Uri uri = pairs.getKey();
				ArrayList<Long> list = pairs.getValue();
				for (Iterator<Long> iter = list.iterator(); iter.hasNext();) {
					Long id = iter.next();
					
					s_logger.debug("UPDATING [DELETE] DataId = " + id + 
							", ContentUri = " + uri.toString());
					Uri deleteUri = ContentUris.withAppendedId(uri, id);
					mContentResolver.delete(deleteUri, null, null);
				}
			}
		}
		else if (operation.equals("delete")) {  // *************** DELETE ********************
			// Removes the people row whose _id equals the local contact id, passed as a bound
			// argument.
			mContentResolver.delete(Contacts.People.CONTENT_URI, "_id=?", new String[] { contact.mLocalContactId });
			s_logger.debug("[DELETE] RawContactId[" + contact.mLocalContactId + "]");
			
		}
		else {
			// Any other operation string ends the call here without touching the provider.
			throw new ContactHandlerException("INVALID OPERATION: " + operation);
		}

		s_logger.debug("SourceId: " + contact.mSourceId);
		s_logger.debug("MasterId: " + contact.mLocalContactId);
		
		return new SyncSummary.Ack(
				contact.mLocalContactId, 
				contact.mSourceId, 
				"contact", 
				"SUCCESS", 
				operation, "");		
	}

	/**
	 * Fills allData with the _id of every phone, organization and contact-method row for this
	 * person, one list per table URI. A table with no rows gets no entry, which the update path's
	 * null check allows for. All three queries share one projection and one selection bound to
	 * rawContactId.
	 */
	private void getAllDataForContact(String rawContactId, HashMap<Uri, ArrayList<Long>> allData) {
		String[] projection = new String[] 
		   {
			Contacts.Phones._ID 
    		};
		String[] selectionArgs = new String[] { rawContactId };

		// Phone
		Cursor c = mContentResolver.query(Contacts.Phones.CONTENT_URI, projection,
			Contacts.Phones.PERSON_ID + " = ?", selectionArgs, null);
		
		if (c.getCount() > 0) {
			ArrayList<Long> value = new ArrayList<Long>();
			while (c.moveToNext()) {
				value.add(c.getLong(0));
			}
			allData.put(Contacts.Phones.CONTENT_URI, value);
		}
		c.close();

		// Organizations
		c = mContentResolver.query(Contacts.Organizations.CONTENT_URI, projection,
				Contacts.Organizations.PERSON_ID + " = ?", selectionArgs, null);
			
			if (c.getCount() > 0) {
				ArrayList<Long> value = new ArrayList<Long>();
				while (c.moveToNext()) {
					value.add(c.getLong(0));
				}
				allData.put(Contacts.Organizations.CONTENT_URI, value);
			}
		c.close();

		// ContactsMethod
		c = mContentResolver.query(Contacts.ContactMethods.CONTENT_URI, projection,
			Contacts.ContactMethods.PERSON_ID + " = ?", selectionArgs, null);
		
		if (c.getCount() > 0) {
			ArrayList<Long> value = new ArrayList<Long>();
			while (c.moveToNext()) {
				value.add(c.getLong(0));
			}
			
			allData.put(Contacts.ContactMethods.CONTENT_URI, value);
		}
		c.close();
	}
	
	private String transformListToWhereString(ArrayList<Long> clientToCheck) {
		StringBuilder str = new StringBuilder();
		for (Long id: clientToCheck) {
			str.append(id + ",");
		}
		str.deleteCharAt(str.length() - 1);
		return str.toString();
	}
}
