package com.renratro.android.sync.service.http;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.util.Xml;

import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.exception.SyncCancelledException;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;
import org.xmlpull.v1.XmlSerializer;

/**
 * Content Producer model to query all the sms data from the Sms Table
 */
public class SmsContentProducer implements ContentProducer, ProtocolConstants {
	// set a url for sms
	public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	public static final String SMS_ADDRESS = "address";
	public static final String SMS_DATE = "date";
	public static final String SMS_PROTOCOL = "protocol";
	public static final String SMS_READ = "read";
	public static final String SMS_STATUS = "status";
	public static final String SMS_TYPE = "type";
	public static final String SMS_SUBJECT = "subject";
	public static final String SMS_BODY = "body";
	public static final String SMS_SERVICE_CENTER = "service_center";
	public static final String SMS_LOCKED = "locked";

	// Logger
	private static final Logger sLogger = LoggerFactory.getLogger(CallLogContentProducer.class);

	// Default projection for older sdk
	private final static String[] SMS_OLD_PROJECTION = new String[] { 
		SMS_ADDRESS, SMS_DATE, SMS_PROTOCOL, SMS_READ, SMS_STATUS,
		SMS_TYPE, SMS_SUBJECT, SMS_BODY, SMS_SERVICE_CENTER };
	
	// Default projection for newer sdk
	private final static String[] SMS_NEW_PROJECTION = new String[] { 
		SMS_ADDRESS, SMS_DATE, SMS_PROTOCOL, SMS_READ, SMS_STATUS,
		SMS_TYPE, SMS_SUBJECT, SMS_BODY, SMS_SERVICE_CENTER, SMS_LOCKED };
	
	
	// Total count of the sms items in the sms coontent provider table
	private int mTotalCount = 0;	
	// Current sms item count in the sms coontent provider table that has been serialized
	private int mCurrentCount = 0;	
	// Percentage value representing the amount that has been serialized
	private int mProgress = 0;

	// AIDL callback to update the progress for sync
	private ISyncCallback mCallback = null;
	
	// Query cursor that is iterated to access the sms records
	private Cursor mSmsCursor;
	// Xml Serializar used to serialize
	private XmlSerializer mSerializer;
	 
	private String[]	mCurrentProjection;
	
	/**
	 * Query the content provider for sms data
	 * @param context - context that is used to query the content provider
	 * @param callback - AIDL callback
	 */
	public SmsContentProducer(Context context, ISyncCallback callback) {
		mCallback = callback;
		mSerializer = Xml.newSerializer();
		
		
		// Build.VERSION.SDK is the API level as a string; above level 5 the projection also asks
		// for the "locked" column.
		if(getSDKVersion() > 5){
			mCurrentProjection = SMS_NEW_PROJECTION;
		}else{
			mCurrentProjection = SMS_OLD_PROJECTION;
		}
		
		mSmsCursor = context.getContentResolver().query(
				SMS_CONTENT_URI, 
				mCurrentProjection, 
				null, null, null);
		
		// Get the total count of sms available
		mTotalCount = mSmsCursor.getCount();
		// With a callback, an empty table is reported as 1 so the progress max is never zero. This
		// adjusted value is also what writeTo sends as the count attribute.
		if (mCallback != null) {
			
			// In case there are no sms still update the progress bar
			if (mTotalCount == 0) mTotalCount = 1;
			
			// Update the progress bar max
			try {
				mCallback.setProgressMax(mTotalCount);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Usable once: the finally block closes both the stream and the cursor, even when the sync is
	 * cancelled.
	 */
	public void writeTo(final OutputStream os) throws IOException {
		try {
			// Iterate over all the sms items and serialize them into a
			// stream that is compatible for the sync packet protocol
			mSerializer.setOutput(os, "UTF-8");
	
			// These raw writes go out before the serializer has buffered anything, so they stay
			// ahead of the smses element.
			os.write(TAG_ASYNCML);
			os.write(TAG_REQUEST);
			os.write(TAG_SYNC);
			
			// serialize the total sms count first
			mSerializer.startTag("", TAG_SMSES);
			mSerializer.attribute(null, ATTRIBUTE_SMSES_COUNT, String.valueOf(mTotalCount));
		

			// Column index i is taken to follow the projection order given to the query.
			int counts = mCurrentProjection.length;
			while (mSmsCursor.moveToNext()) {
				// Check if sync has been cancelled
				if (Thread.interrupted()) { 					
					// Thread.interrupted() clears the flag. The cancellation travels as the cause
					// of an IOException because writeTo may only throw IOException.
					IOException ex = new IOException();
					// Pass the sync cancelled exception inside
					ex.initCause(new SyncCancelledException("Sync Cancelled"));
					throw ex;
				}
				
				
				mSerializer.startTag("", TAG_SMS);
				// Iterate through all the items and dump the content
				// into the xml format
				for (int i = 0; i < counts; i++) {
					// Only serialize items that are not null
					if (!mSmsCursor.isNull(i)) {
						mSerializer.attribute("", mSmsCursor.getColumnName(i), mSmsCursor.getString(i));
					}
				}
				mSerializer.endTag("", TAG_SMS);
				// Update the progress bar after processing a sms item
				update();
			}
			mSerializer.endTag("", TAG_SMSES);
			// Must flush before the raw end tags, or buffered SMS elements would land after them.
			mSerializer.flush();
					
			os.write(TAG_SYNC_END);
			os.write(TAG_REQUEST_END);
			os.write(TAG_ASYNCML_END);
		} finally {
			// Release all resources
			os.flush();
			os.close();
			mSmsCursor.close();
		}
	}
	
	private int getSDKVersion(){
		String ver = Build.VERSION.SDK;
		return Integer.parseInt(ver);
	}
	
	private void update() {
		// Calculate the progress value
		mCurrentCount++;
		// Multiplying before dividing keeps integer precision: 3 of 8 gives 37, not 0.
		mProgress = (mCurrentCount * 100) / mTotalCount;
		if (mCallback == null) {
			return;
		}
		try {
			// Update the progress bar
			mCallback.onProgressUpdate(mProgress);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
}
