package com.renratro.android.sync.service;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;

import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.common.SimContact;
import com.renratro.android.dao.JabberServiceDao;
import com.renratro.android.domain.Location;
import com.renratro.android.http.EasyHttpClient;
import com.renratro.android.sync.ProgressUpdater;
import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.database.SyncDatabase;
import com.renratro.android.sync.domain.DifferentialResults;
import com.renratro.android.sync.domain.FullSyncResults;
import com.renratro.android.sync.domain.RawContactVersion;
import com.renratro.android.sync.domain.SyncResults;
import com.renratro.android.sync.exception.ErrorCodes;
import com.renratro.android.sync.exception.SyncException;
import com.renratro.android.sync.resources.SyncResourceBundle;
import com.renratro.android.sync.service.http.ContactSyncAckContentProducer;
import com.renratro.android.sync.service.http.ContentSyncAckContentProducer;
import com.renratro.android.sync.service.http.ContentSyncContentProducerHelper;
import com.renratro.android.sync.service.http.ContentSyncResponseHandler;
import com.renratro.android.sync.service.http.LocationSyncContentProducer;
import com.renratro.android.sync.service.http.LocationSyncResponseHandler;
import com.renratro.android.sync.service.http.SmsAckContentProducer;
import com.renratro.android.sync.service.http.SmsResponseHandler;
import com.renratro.android.sync.service.http.SyncSummary;

import java.io.IOException;
import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;

/**
 * Sends the sync requests: contacts (full or differential, then the acks), media, locations and
 * the status acks of SMS commands. Subclasses choose the contact producers and handler for their
 * contacts API and tell what changed since the last sync.
 */
public abstract class BaseSyncModule extends BaseModule {

	private static final Logger s_logger = LoggerFactory.getLogger(BaseSyncModule.class);

	protected Context mContext;
	protected ApplicationPreferences mAppPrefs;

	protected BaseSyncModule(Context context, JabberServiceDao jabberServiceDao, SyncResourceBundle resourceBundle) {
		super(jabberServiceDao, resourceBundle);
		mContext = context;
		mAppPrefs = new ApplicationPreferences(context);
	}

	protected abstract ResponseHandler<SyncSummary> getContactSyncResponseHandler(Context context, ISyncCallback callback, String validAccountTypes, String syncDirection);

	protected abstract ContentProducer getDifferentialSyncContentProducer(DifferentialResults differentialResults, ISyncCallback callback, Context context, String syncDirection);

	protected abstract ContentProducer getFullContactSyncContentProducer(Context context, ISyncCallback callback, FullSyncResults fullSyncResults, String excludeAccountTypes, String syncDirection, SimContact simContact);

	/**
	 * The contacts provider's current version of the raw contact, or null when it is gone.
	 */
	protected abstract Integer retrieveRawContactVersion(Long rawContactId);

	protected abstract DifferentialResults determineDifferences();

	/**
	 * Sends every contact and group, applies the server's operations, acks them, and then replaces
	 * the stored versions with the ones just sent. Send failures give codes "21"-"23".
	 */
	public SyncResults performFullContactSync(ISyncCallback callback, boolean autoSync, String syncDirection) throws SyncException {
		FullSyncResults fullSyncResults = new FullSyncResults();
		ContentProducer producer = getFullContactSyncContentProducer(mContext, callback, fullSyncResults,
				mAppPrefs.getExcludeAccountType(), syncDirection, mAppPrefs.getExcludeAccountSimContact());
		SyncSummary summary = sendContacts(callback, producer, REQUESTTYPE_SYNC, autoSync, syncDirection,
				ErrorCodes.ERROR_CODE_SENDING_FULL_CONTACTS_CLIENT_PROTOCOL, ErrorCodes.ERROR_CODE_SENDING_FULL_CONTACTS_IO,
				ErrorCodes.ERROR_CODE_SENDING_FULL_CONTACTS_INVALID_SERVER_RESPONSE);
		sendAck(new ContactSyncAckContentProducer(summary.ackList), REQUESTTYPE_ACK, autoSync);

		onEventTextChange(callback, f_resourceBundle.getDatabaseUpdateText());
		SyncDatabase syncDatabase = new SyncDatabase(mContext);
		try {
			syncDatabase.beginTransaction();
			syncDatabase.deleteAllContactVersions();
			for (RawContactVersion rawContactVersion : fullSyncResults.rawContactVersionList) {
				syncDatabase.setRawContactVersion(rawContactVersion.rawContactId, rawContactVersion.version);
			}
			storeServerOperations(syncDatabase, summary);
			syncDatabase.commitTransaction();
		} finally {
			syncDatabase.endTransaction();
			syncDatabase.close();
		}
		return createSyncResults(summary, fullSyncResults.numContacts, 0, 0, fullSyncResults.numContacts);
	}

	/**
	 * Sends only what changed since the stored versions, applies the server's operations, acks
	 * them, and then stores the new versions. Send failures give codes "27"-"29".
	 */
	public SyncResults performDifferntialContactSync(ISyncCallback callback, boolean autoSync, String syncDirection) throws SyncException {
		DifferentialResults differences = determineDifferences();
		ContentProducer producer = getDifferentialSyncContentProducer(differences, callback, mContext, syncDirection);
		SyncSummary summary = sendContacts(callback, producer, REQUESTTYPE_SYNC_DIFFERENTIAL, autoSync, syncDirection,
				ErrorCodes.ERROR_CODE_SENDING_CONTACTS_CLIENT_PROTOCOL, ErrorCodes.ERROR_CODE_SENDING_CONTACTS_IO,
				ErrorCodes.ERROR_CODE_SENDING_CONTACTS_INVALID_SERVER_RESPONSE);
		sendAck(new ContactSyncAckContentProducer(summary.ackList), REQUESTTYPE_ACK, autoSync);

		onEventTextChange(callback, f_resourceBundle.getDatabaseUpdateText());
		SyncDatabase syncDatabase = new SyncDatabase(mContext);
		try {
			syncDatabase.beginTransaction();
			for (Long id : differences.createdContactList) {
				syncDatabase.setRawContactVersion(id, retrieveRawContactVersion(id));
			}
			for (Long id : differences.updatedContactList) {
				syncDatabase.updateRawContactVersion(id, retrieveRawContactVersion(id));
			}
			for (Long id : differences.deletedContactList) {
				syncDatabase.deleteRawContactVersion(id);
			}
			storeServerOperations(syncDatabase, summary);
			syncDatabase.commitTransaction();
		} finally {
			syncDatabase.endTransaction();
			syncDatabase.close();
		}
		return createSyncResults(summary, differences.createdContactList.size(), differences.updatedContactList.size(),
				differences.deletedContactList.size(), differences.numContacts);
	}

	/**
	 * Tells the server that the user cancelled the sync; an empty ack. Failures give codes "18"-"20".
	 */
	public void ackCancel(ISyncCallback callback) throws SyncException {
		sendAck(new ContactSyncAckContentProducer(new ArrayList<SyncSummary.Ack>()), REQUESTTYPE_ACK_CANCEL, false);
	}

	/**
	 * Sends the given location, or with none every stored location. Send failures give codes
	 * "9"-"11"; a server error comes back as code "2".
	 */
	public void performLocationSync(ProgressUpdater progressCallback, boolean autoSync, Location currentLocation) throws SyncException {
		if (progressCallback != null) {
			progressCallback.updateProgress(0.1f, f_resourceBundle.getConnectingText());
		}
		EasyHttpClient httpClient = createHttpClient(false);
		try {
			HttpResponse response = post(httpClient, new LocationSyncContentProducer(mContext, currentLocation), REQUESTTYPE_SYNC,
					DATATYPE_LOCATION, autoSync, null, ErrorCodes.ERROR_CODE_SENDING_LOCATIONS_CLIENT_PROTOCOL,
					ErrorCodes.ERROR_CODE_SENDING_LOCATIONS_IO, ErrorCodes.ERROR_CODE_SENDING_LOCATIONS_INVALID_SERVER_RESPONSE);
			Exception error = read(new LocationSyncResponseHandler(), response,
					ErrorCodes.ERROR_CODE_SENDING_LOCATIONS_CLIENT_PROTOCOL, ErrorCodes.ERROR_CODE_SENDING_LOCATIONS_IO);
			if (error != null) {
				throw (SyncException) error;
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		if (progressCallback != null) {
			progressCallback.updateProgress(1, f_resourceBundle.getCompletedText());
		}
	}

	/**
	 * Reports the result of an SMS command as a status record. Failures give codes "18"-"20"; a
	 * server error comes back as code "2".
	 */
	public void performSmsAck(String operation, String status, String content, long timestamp, boolean automatic) throws SyncException {
		EasyHttpClient httpClient = createHttpClient(false);
		try {
			HttpResponse response = post(httpClient, new SmsAckContentProducer(operation, status, content, timestamp),
					REQUESTTYPE_STATUS_UPDATE, DATATYPE_STATUS, automatic, null, ErrorCodes.ERROR_CODE_SENDING_ACKS_CLIENT_PROTOCOL,
					ErrorCodes.ERROR_CODE_SENDING_ACKS_IO, ErrorCodes.ERROR_CODE_SENDING_ACKS_INVALID_SERVER_RESPONSE);
			Exception error = read(new SmsResponseHandler(), response,
					ErrorCodes.ERROR_CODE_SENDING_ACKS_CLIENT_PROTOCOL, ErrorCodes.ERROR_CODE_SENDING_ACKS_IO);
			if (error != null) {
				throw (SyncException) error;
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Sends the hashes of the media under the given URIs, lets the handler store or queue what the
	 * server answers, and acks with the requested files. Failures give codes "12"-"16"; the
	 * handler's own error (a server error, or "35" when out of space) is thrown as it is.
	 */
	public SyncResults performMediaSync(ISyncCallback callback, ArrayList<Uri> mediaUris, boolean autoSync, String syncDirection) throws SyncException {
		SyncResults syncResults = new SyncResults();
		ContentSyncContentProducerHelper producer = new ContentSyncContentProducerHelper(mContext, callback, syncResults, mediaUris);
		ContentSyncAckContentProducer ack = new ContentSyncAckContentProducer(mContext, callback, mediaUris);
		ContentSyncResponseHandler handler = new ContentSyncResponseHandler(mContext, callback, ack, syncResults);
		EasyHttpClient httpClient = createHttpClient(false);
		try {
			HttpResponse response = post(httpClient, producer, REQUESTTYPE_SYNC, DATATYPE_FILE, autoSync, syncDirection,
					ErrorCodes.ERROR_CODE_SENDING_PLUGINS_CLIENT_PROTOCOL, ErrorCodes.ERROR_CODE_SENDING_PLUGINS_IO,
					ErrorCodes.ERROR_CODE_SENDING_PLUGINS_INVALID_SERVER_RESPONSE);
			read(handler, response, ErrorCodes.ERROR_CODE_READING_PLUGINS_CLIENT_PROTOCOL, ErrorCodes.ERROR_CODE_READING_PLUGINS_IO);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		if (handler.getSyncException() != null) {
			throw handler.getSyncException();
		}
		sendAck(ack, REQUESTTYPE_ACK, autoSync);
		return syncResults;
	}

	/**
	 * Posts the contacts and lets the handler apply the server's operations. Reading failures give
	 * codes "24" and "25".
	 */
	private SyncSummary sendContacts(ISyncCallback callback, ContentProducer producer, String requestType, boolean autoSync,
			String syncDirection, String protocolErrorCode, String ioErrorCode, String statusErrorCode) throws SyncException {
		onEventTextChange(callback, f_resourceBundle.getSendingContactsText());
		EasyHttpClient httpClient = createHttpClient(false);
		try {
			HttpResponse response = post(httpClient, producer, requestType, DATATYPE_CONTACT, autoSync, syncDirection,
					protocolErrorCode, ioErrorCode, statusErrorCode);
			onEventTextChange(callback, f_resourceBundle.getReceivingContactsText());
			String validAccountTypes = mAppPrefs.get(ApplicationPreferences.SERVER_PROPERTY_VALID_ACCOUNT_TYPE, null);
			return read(getContactSyncResponseHandler(mContext, callback, validAccountTypes, syncDirection), response,
					ErrorCodes.ERROR_CODE_READING_CONTACTS_CLIENT_PROTOCOL, ErrorCodes.ERROR_CODE_READING_CONTACTS_IO);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Posts an ack on a client that shares the cookies of the last request. Failures give codes
	 * "18"-"20".
	 */
	private void sendAck(ContentProducer producer, String requestType, boolean automatic) throws SyncException {
		EasyHttpClient httpClient = createHttpClient(true);
		try {
			post(httpClient, producer, requestType, null, automatic, null, ErrorCodes.ERROR_CODE_SENDING_ACKS_CLIENT_PROTOCOL,
					ErrorCodes.ERROR_CODE_SENDING_ACKS_IO, ErrorCodes.ERROR_CODE_SENDING_ACKS_INVALID_SERVER_RESPONSE);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	private HttpResponse post(EasyHttpClient httpClient, ContentProducer producer, String requestType, String dataType, boolean automatic,
			String syncDirection, String protocolErrorCode, String ioErrorCode, String statusErrorCode) throws SyncException {
		HttpPost httpPost = new HttpPost(mJabberServiceDao.getServerUrl());
		writeHeaders(httpPost, requestType, dataType, automatic);
		if (syncDirection != null) {
			httpPost.addHeader(HEADER_SYNC_DIRECTION, syncDirection);
		}
		httpPost.setEntity(new EntityTemplate(producer));

		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			throw new SyncException("Failed to send " + requestType, protocolErrorCode, e, null);
		} catch (IOException e) {
			throw unwrap(e, "Failed to send " + requestType, ioErrorCode);
		}
		if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new SyncException("Invalid status code receieved from server: " + httpResponse.getStatusLine().getStatusCode(), statusErrorCode, null);
		}
		return httpResponse;
	}

	private <T> T read(ResponseHandler<T> handler, HttpResponse response, String protocolErrorCode, String ioErrorCode) throws SyncException {
		try {
			return handler.handleResponse(response);
		} catch (ClientProtocolException e) {
			throw new SyncException("Failed to read the response", protocolErrorCode, e, null);
		} catch (IOException e) {
			throw unwrap(e, "Failed to read the response", ioErrorCode);
		}
	}

	/**
	 * Producers and handlers may only throw IOException, so a cancellation or a server error
	 * travels as its cause; that one is thrown as it is.
	 */
	private static SyncException unwrap(IOException e, String message, String errorCode) {
		if (e.getCause() instanceof SyncException) {
			return (SyncException) e.getCause();
		}
		return new SyncException(message, errorCode, e, null);
	}

	/**
	 * Stores the versions of the contacts that the server's operations created, updated or
	 * deleted, so the next differential sync does not send them back.
	 */
	private void storeServerOperations(SyncDatabase syncDatabase, SyncSummary summary) {
		for (SyncSummary.Ack ack : summary.ackList) {
			if (ack.sourceId == null) {
				continue;
			}
			Long id = Long.valueOf(ack.sourceId);
			if ("create".equals(ack.operation)) {
				syncDatabase.setRawContactVersion(id, retrieveRawContactVersion(id));
			} else if ("update".equals(ack.operation)) {
				syncDatabase.updateRawContactVersion(id, retrieveRawContactVersion(id));
			} else if ("delete".equals(ack.operation)) {
				syncDatabase.deleteRawContactVersion(id);
			}
		}
	}

	private static SyncResults createSyncResults(SyncSummary summary, int createdOnServer, int updatedOnServer, int deletedOnServer, int numContacts) {
		SyncResults syncResults = new SyncResults();
		syncResults.mContactCreateClient = summary.createCount;
		syncResults.mContactUpdateClient = summary.updateCount;
		syncResults.mContactDeleteClient = summary.deleteCount;
		syncResults.mContactCreateServer = createdOnServer;
		syncResults.mContactUpdateServer = updatedOnServer;
		syncResults.mContactDeleteServer = deletedOnServer;
		syncResults.mTotalNumContacts = numContacts + summary.createCount - summary.deleteCount;
		return syncResults;
	}

	private static void onEventTextChange(ISyncCallback callback, String event) {
		if (callback != null) {
			try {
				callback.onEventTextChange(event);
			} catch (RemoteException e) {
				s_logger.error("Failed to report the event", e);
			}
		}
	}
}
