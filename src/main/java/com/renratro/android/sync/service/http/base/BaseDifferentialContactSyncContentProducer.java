/*
 * Streams a differential sync request body: fixed asyncml/request/sync envelope bytes wrap one
 * "record" element per created, updated and deleted contact, then per created, updated and deleted
 * group. Inside each record's CDATA section the subclass's writeContact or writeGroup writes that
 * item's data. The constructor sends the progress maximum to the ISyncCallback from the contact
 * list sizes alone, and update() runs only after each contact record. Interrupts and
 * SyncExceptions are raised as IOException, since writeTo may only throw that, and the stream is
 * always flushed and closed.
 */
package com.renratro.android.sync.service.http.base;

import android.content.Context;
import android.os.RemoteException;
import android.util.Xml;

import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.domain.DifferentialResults;
import com.renratro.android.sync.exception.SyncCancelledException;
import com.renratro.android.sync.exception.SyncException;
import com.renratro.android.sync.service.http.ProtocolConstants;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;
import org.xmlpull.v1.XmlSerializer;

public abstract class BaseDifferentialContactSyncContentProducer implements
		ContentProducer, ProtocolConstants {
	private static final String TAG = BaseDifferentialContactSyncContentProducer.class.getSimpleName() ;
	protected final DifferentialResults mDifferentialResults;
	/**
	 * One serializer per instance, so writeTo is meant to run once per producer.
	 */
	protected final XmlSerializer mSerializer;
	protected final Context mContext;

	protected final ISyncCallback mCallback ;
	private String mSyncDirection ;
	private int mTotalCount ;
	private int mCurrentCount = 0 ;
	public BaseDifferentialContactSyncContentProducer(
			DifferentialResults differentialParamters, ISyncCallback callback, Context context,String syncDirection) {
		this.mDifferentialResults = differentialParamters;
		mContext = context;
		mSerializer = Xml.newSerializer();
		mCallback = callback ;
		mSyncDirection = syncDirection ;
		// Only contact lists count toward the total; group records advance no progress.
		mTotalCount = mDifferentialResults.createdContactList.size()
	          + mDifferentialResults.updatedContactList.size()
	          + mDifferentialResults.deletedContactList.size();
		if(mCallback != null) {
			try {
				// For backup, the raw total, possibly 0, goes to the number and content-type
				// maxima before the zero guard below.
				if("backup".equals(mSyncDirection)) {
					mCallback.setNumberMax(mTotalCount, 1);
					mCallback.setProgressMaxByContentType(mTotalCount,1);
				}
				// A zero total is raised to 1 so the progress maximum is never zero.
				if(mTotalCount == 0) {mTotalCount = 1 ;}
				mCallback.setProgressMax(mTotalCount);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void writeTo(OutputStream os) throws IOException {
		try {
			// The serializer and the raw fixed-byte writes share os, so every switch between them
			// is preceded by a flush.
			mSerializer.setOutput(os, "UTF-8");
			os.write(TAG_ASYNCML);
			os.write(TAG_REQUEST);
			os.write(TAG_SYNC);

			for (Long id : mDifferentialResults.createdContactList) {
				// Thread.interrupted() clears the flag; cancellation reaches the caller as an
				// IOException whose cause is SyncCancelledException.
				if (Thread.interrupted()) {
					IOException e = new IOException();
					e.initCause(new SyncCancelledException("Sync Cancelled"));
					throw e;
				}
				mSerializer.startTag("", "record");
				mSerializer.attribute("", "operation", "create");
				mSerializer.attribute("", "data-type", "contact");

				// Flushing pushes the serializer's pending start tag onto the stream before the
				// raw CDATA bytes are written directly.
				mSerializer.flush();
				os.write(CDATA);

				try {
					// The subclass writes the contact bytes straight into os, between the CDATA
					// start and end markers.
					writeContact(id, os);
				} catch (SyncException e) {
					IOException ie = new IOException();
					ie.initCause(e);
					throw ie;
				}

				os.write(CDATA_END);
				mSerializer.endTag("", "record");

				mSerializer.flush();
				// Progress advances once per contact record, after its end tag is flushed.
				this.update() ;
			}

			for (Long id : mDifferentialResults.updatedContactList) {
				if (Thread.interrupted()) {
					IOException e = new IOException();
					e.initCause(new SyncCancelledException("Sync Cancelled"));
					throw e;
				}
				mSerializer.startTag("", "record");
				mSerializer.attribute("", "operation", "update");
				mSerializer.attribute("", "data-type", "contact");

				mSerializer.flush();
				os.write(CDATA);

				try {
					writeContact(id, os);
				} catch (SyncException e) {
					IOException ie = new IOException();
					ie.initCause(e);
					throw ie;
				}

				os.write(CDATA_END);
				mSerializer.endTag("", "record");
				mSerializer.flush();
				this.update() ;
			}

			for (Long id : mDifferentialResults.deletedContactList) {
				if (Thread.interrupted()) {
					IOException e = new IOException();
					e.initCause(new SyncCancelledException("Sync Cancelled"));
					throw e;
				}
				mSerializer.startTag("", "record");
				mSerializer.attribute("", "operation", "delete");
				mSerializer.attribute("", "data-type", "contact");

				mSerializer.flush();
				os.write(CDATA);

				try {
					writeContact(id, os);
				} catch (SyncException e) {
					IOException ie = new IOException();
					ie.initCause(e);
					throw ie;
				}

				os.write(CDATA_END);
				mSerializer.endTag("", "record");
				mSerializer.flush();
				this.update() ;
			}
			
			// Group records follow the same layout as contact records but call writeGroup and
			// never call update().
			for (Long id : mDifferentialResults.createdGroupList) {
				if (Thread.interrupted()) {
					IOException e = new IOException();
					e.initCause(new SyncCancelledException("Sync Cancelled"));
					throw e;
				}
				mSerializer.startTag("", "record");
				mSerializer.attribute("", "operation", "create");
				mSerializer.attribute("", "data-type", "group");

				mSerializer.flush();
				os.write(CDATA);

				try {
					writeGroup(id, os);
				} catch (SyncException e) {
					IOException ie = new IOException();
					ie.initCause(e);
					throw ie;
				}

				os.write(CDATA_END);
				mSerializer.endTag("", "record");

				mSerializer.flush();
			}

			for (Long id : mDifferentialResults.updatedGroupList) {
				if (Thread.interrupted()) {
					IOException e = new IOException();
					e.initCause(new SyncCancelledException("Sync Cancelled"));
					throw e;
				}
				mSerializer.startTag("", "record");
				mSerializer.attribute("", "operation", "update");
				mSerializer.attribute("", "data-type", "group");

				mSerializer.flush();
				os.write(CDATA);

				try {
					writeGroup(id, os);
				} catch (SyncException e) {
					IOException ie = new IOException();
					ie.initCause(e);
					throw ie;
				}

				os.write(CDATA_END);
				mSerializer.endTag("", "record");
				mSerializer.flush();
			}

			for (Long id : mDifferentialResults.deletedGroupList) {
				if (Thread.interrupted()) {
					IOException e = new IOException();
					e.initCause(new SyncCancelledException("Sync Cancelled"));
					throw e;
				}
				mSerializer.startTag("", "record");
				mSerializer.attribute("", "operation", "delete");
				mSerializer.attribute("", "data-type", "group");

				mSerializer.flush();
				os.write(CDATA);

				try {
					writeGroup(id, os);
				} catch (SyncException e) {
					IOException ie = new IOException();
					ie.initCause(e);
					throw ie;
				}

				os.write(CDATA_END);
				mSerializer.endTag("", "record");
				mSerializer.flush();
			}

			// The closing envelope is only written when every record succeeded; on an exception
			// the body is left unterminated.
			os.write(TAG_SYNC_END);
			os.write(TAG_REQUEST_END);
			os.write(TAG_ASYNCML_END);
		} finally {
			// Flush and close run even when writing fails, so os is always closed by this method.
			os.flush();
			os.close();
		}
	}

	/**
	 * Writes the data for one contact id into os; a SyncException is converted to IOException by
	 * writeTo.
	 */
	protected abstract void writeContact(Long id, OutputStream os)
			throws IOException, SyncException;

	protected abstract void writeGroup(Long id, OutputStream os)
	throws IOException, SyncException;

	 private void update () {
	        if(mCallback != null && mTotalCount != 0) {
	        	int progress = mCurrentCount++ ;
	        	// Maps the zero-based record index into the 10 to 99 range; with 20 contacts, the
	        	// fifth record has progress 4, so 4*90/20+10 = 28.
	        	progress = (( progress * 90 ) / mTotalCount)+10 ;
	        	try {
					mCallback.onProgressUpdate(progress);
			        if("backup".equals(mSyncDirection)) {
			        	// The backup callbacks get the count after incrementing, so the first
			        	// record reports 1.
			        	mCallback.onProgressUpdateByContentType(mCurrentCount,1);
			        	mCallback.onProgressUpdateNumber(mCurrentCount,1);
			        }
				} catch (RemoteException e) {
					e.printStackTrace();
				}
	        }
	    }

}
