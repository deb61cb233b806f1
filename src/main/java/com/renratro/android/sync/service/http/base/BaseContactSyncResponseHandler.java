/*
 * Parses the XML body of a contact sync HTTP response and turns it into a SyncSummary. Leading
 * empty "processing" elements are skipped, and an "error" element is raised as a SyncException.
 * Otherwise each "operation" element's text goes to the subclass's handleContactXml, and the
 * returned acks are counted by operation type. Acks are handed to commitContactBatch every
 * CONTACTS_BATCH_SAVE handled contacts and once more at the end. Progress goes to the
 * ISyncCallback through update() and the "summary" element's totals; handleResponse wraps every
 * failure in an exception type that ResponseHandler allows.
 */
package com.renratro.android.sync.service.http.base;

import android.accounts.Account;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.exception.ContactHandlerException;
import com.renratro.android.sync.exception.SyncCancelledException;
import com.renratro.android.sync.exception.SyncException;
import com.renratro.android.sync.service.http.SyncSummary;
import com.renratro.android.sync.util.QueryUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class BaseContactSyncResponseHandler implements
		ResponseHandler<SyncSummary> {
	private static final String TAG = BaseContactSyncResponseHandler.class.getSimpleName() ;
	
	protected static final Logger s_logger = LoggerFactory
			.getLogger(BaseContactSyncResponseHandler.class);

	protected final Context mContext;
	protected final String mValidAccountTypes;

	protected Account mDefaultAccount = null;
	protected ISyncCallback mCallback;

	public static final String UPDATE_COUNT = "update-count";
	public static final String DELETE_COUNT = "delete-count";
	public static final String CREATE_COUNT = "create-count";

	public static final int TYPE = 0;
	public static final int NAME = 1;
	public static final int GROUPID = 2;
	/**
	 * Filled from getAccountTypeAndName only when a connected account type is set in preferences;
	 * otherwise it keeps its prior value.
	 */
	public String[] accounts;

	private String mSyncDirection = "" ;
	/**
	 * Progress maximum taken from the summary element's totals, raised to 1 when the total is
	 * zero.
	 */
	private int mTotalCount ;
	/**
	 * Number of update() calls so far; it only grows, so one handler instance tracks a single
	 * response.
	 */
	private int mCurrentCount ;
	protected final ApplicationPreferences mAppPref;

	public BaseContactSyncResponseHandler(Context context,
			ISyncCallback callback, String validAccountTypes, String direction) {
		mContext = context;
		mCallback = callback ;
		mValidAccountTypes = validAccountTypes;
		mSyncDirection = direction ;
		mAppPref = new ApplicationPreferences(mContext);
		// The batch size is read once here, so preference changes after construction do not affect
		// this handler.
		CONTACTS_BATCH_SAVE = mAppPref.getSyncSaveBatch() ;
	}

	/**
	 * XML and parser-state failures become ClientProtocolException; a SyncException is wrapped as
	 * the cause of an IOException, because the ResponseHandler signature permits only these
	 * checked types.
	 */
	public SyncSummary handleResponse(HttpResponse response)
			throws ClientProtocolException, IOException {
		try {
			return _handleResponse(response);
		} catch (XmlPullParserException e) {
			throw new ClientProtocolException(e);
		} catch (IllegalStateException e) {
			throw new ClientProtocolException(e);
		} catch (SyncException e) {
			SyncSummary retVal = new SyncSummary();
			retVal.syncException = e;

			IOException ioe = new IOException();
			ioe.initCause(e);

			throw ioe;
		}
	}

	public int CONTACTS_BATCH_SAVE ;
	private SyncSummary _handleResponse(HttpResponse response)
			throws XmlPullParserException, IllegalStateException, IOException,
			SyncException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		InputStream in = response.getEntity().getContent();
		parser.setInput(in, null);
		parser.nextTag();

		// Each "processing" element must be empty, a start tag directly followed by its end tag,
		// or require() throws.
		while (parser.getName().equals("processing")) {
			parser.require(XmlPullParser.START_TAG, null, "processing");
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, "processing");
			parser.nextTag();
		}

		parser.require(XmlPullParser.START_TAG, null, "asyncml");
		parser.nextTag(); // 'response' or 'error' tag

		if(parser.getName().equals("error")) {		
			String errorMessage = parser.getAttributeValue(null, "message");
			String operatorError = parser.getAttributeValue(null, "operation");
			// The error element's message attribute is used as both message arguments, with
			// "operation" as the last one.
			throw new SyncException(errorMessage, "2", errorMessage, operatorError);
		}

		// The default account is only looked up when account types were supplied; otherwise
		// mDefaultAccount stays null for subclasses.
		if (mValidAccountTypes != null && !mValidAccountTypes.equals("")) {
			mDefaultAccount = QueryUtil.findAccount(mContext, mValidAccountTypes);
		}

		parser.require(XmlPullParser.START_TAG, null, "response");
		int contactCount = 0 ;
		// Holds the contact count at which the current uncommitted batch began.
		int startContactCount = contactCount ;
		s_logger.debug("getConnectedBlurAccountType() = " +mAppPref.getConnectedBlurAccountType());
		if(mAppPref.getConnectedBlurAccountType() != null) {
			accounts = getAccountTypeAndName(); 
		}

		parser.nextTag();

		SyncSummary summary = new SyncSummary();
		summary.ackList = new ArrayList<SyncSummary.Ack>();

		SyncSummary.Ack ack = null ;
		// Any tag other than "operation" or "summary" ends the loop, and that tag must then be the
		// end of "response".
		while (parser.getName().equals("operation")
				|| parser.getName().equals("summary")) {
			// Thread.interrupted() also clears the interrupt flag, so cancellation is reported
			// once, through SyncCancelledException.
			if (Thread.interrupted()) {
				throw new SyncCancelledException("Sync cancelled");
			}
			if (parser.getName().equals("operation")) {
				String operationType = parser.getAttributeValue(null, "type");
				// next() rather than nextTag() is used so the parser stops on the operation's text
				// content, which holds the contact data.
				parser.next();
				String xmlStr = parser.getText();

				ack = null ;
				try {
					// contactCount and progress advance only when the subclass does not throw; a
					// ContactHandlerException is logged and that operation is skipped without
					// stopping the sync.
					ack = handleContactXml(xmlStr, operationType);
					this.update() ;
					contactCount++ ;
				} catch (ContactHandlerException e) {
					s_logger.error("Failed to handle contact. Skipping.", e);
				}

				// A null ack, whether from failure or returned by the subclass, is neither stored
				// nor counted.
				if (ack != null) {
					summary.ackList.add(ack);
					
					if (operationType.equals("create")) {
						summary.createCount += 1;
					} else if (operationType.equals("update")) {
						summary.updateCount += 1;
					} else if (operationType.equals("delete")) {
						summary.deleteCount += 1;
					} else {
						s_logger.error("Invalid operationType: "
								+ operationType);
					}
				}
				// With a batch size of 50, after the 50th handled contact commitContactBatch gets
				// all acks so far with start 0, and startContactCount becomes 50 for the next
				// batch.
				if(contactCount%CONTACTS_BATCH_SAVE == 0) {
					s_logger.debug("Saving batch of contacts : "+startContactCount+","+contactCount);
					Log.d(TAG, "Saving batch of contacts : "+startContactCount+","+contactCount);
					commitContactBatch(summary.ackList , startContactCount);
					startContactCount = contactCount ;
				}
				// Moves from the text content to the closing operation tag, which require() then
				// confirms.
				parser.nextTag(); // operation end tag

				parser.require(XmlPullParser.END_TAG, null, "operation");
			} else if (parser.getName().equals("summary")) {
				// Each attribute is parsed as an integer and added to totalOperation; a
				// non-numeric attribute is logged and adds nothing.
				int count = parser.getAttributeCount();
				if (count > -1) {
					for (int i = 0; i < count; i++) {
						try {
							int resultCount = Integer.parseInt(parser
									.getAttributeValue(i));
							summary.totalOperation += resultCount;
						} catch (NumberFormatException e) {
							s_logger.error("Can't parse the summary", e);
						}
						mTotalCount = summary.totalOperation ;
						try {
							if(mTotalCount == 0) {mTotalCount = 1 ;}
							// The maximum is re-sent after every attribute using the running sum,
							// so the last call carries the full total.
							mCallback.setProgressMax(mTotalCount);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					if("restore".equals(mSyncDirection)) {
						try {
							mCallback.setNumberMax(summary.totalOperation,1);
							mCallback.setProgressMaxByContentType(summary.totalOperation,1);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}

			}

			parser.nextTag(); // operation or '/response' tag
		}
		// Commits whatever remains after the last full batch, starting from the count where that
		// batch began.
		commitContactBatch(summary.ackList, startContactCount);
		parser.require(XmlPullParser.END_TAG, null, "response");

		parser.nextTag(); // '/asyncml' tag
		parser.require(XmlPullParser.END_TAG, null, "asyncml");

		return summary;
	}
	
	/**
	 * Default hook with no account data; when it returns null, accounts ends up null.
	 */
	public String[] getAccountTypeAndName() {
		return null ;
	}
	protected abstract SyncSummary.Ack handleContactXml(String xmlStr,
			String operationType) throws ContactHandlerException;

	/**
	 * Default does nothing and returns false, so without an override acks are only collected in
	 * the summary.
	 */
	protected boolean commitContactBatch(Collection<SyncSummary.Ack> ack, int totalContacts) throws SyncException {
		return false ;
	}
    /**
     * onProgressUpdate gets the count before incrementing (0 on the first call), while the restore
     * number callbacks get the count after it (1 on the first call).
     */
    private void update () {
        if(mCallback != null) {
        	Log.d(TAG, "sync direction :::::: "+mSyncDirection+" total count ? "+mTotalCount) ;
        	int progress = mCurrentCount++ ;
        	try {

        		if("restore".equals(mSyncDirection)) {
        			Log.d(TAG, "progress ? "+mCurrentCount) ;
        			mCallback.onProgressUpdateNumber(mCurrentCount,1);
        			mCallback.onProgressUpdateByContentType(mCurrentCount,1);
        		}
        		mCallback.onProgressUpdate(progress);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
    }
}
