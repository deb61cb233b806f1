/*
 * Streams the body of an acknowledgement request: opening tags, then one record per queued media
 * item with the file base64-encoded inside CDATA, then one self-closing record per entry in mAcks,
 * then closing tags. Callers fill the per-type id lists through transmit and fill mAcks before the
 * entity is written. writeTo closes the output stream and also the SyncDatabase opened in the
 * constructor, which it uses for content hashes. While files are sent, the ISyncCallback receives
 * the file title and its progress as a percentage.
 */
package com.renratro.android.sync.service.http;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.database.SyncDatabase;
import com.renratro.android.util.Base64Util;
import com.renratro.android.util.XmlEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

public class ContentSyncAckContentProducer implements ContentProducer, ProtocolConstants, MediaDBConstants {
	
	private static final Logger s_logger = LoggerFactory.getLogger(ContentSyncAckContentProducer.class);
	
	protected final Context f_context;
	private final SyncDatabase f_database;
	private final ContentResolver f_resolver;
	private Uri mMediaUri;
	private ArrayList<Uri> mMediaUris;
	private final ISyncCallback mCallback;
	/**
	 * Written after all media records, each as a self-closing record.
	 */
	public ArrayList<SyncSummary.Ack> mAcks = new ArrayList<SyncSummary.Ack>();
	/**
	 * The three id lists stay null until transmit adds an id of that type; getList picks one of
	 * them by collection uri.
	 */
	public ArrayList<Long> mAudioTransmit;
	public ArrayList<Long> mImageTransmit;
	public ArrayList<Long> mVideoTransmit;
	
	public ContentSyncAckContentProducer(Context context, ISyncCallback callback, Uri mediaUri) {
		f_context = context;
		f_database = new SyncDatabase(context);
		f_resolver = context.getContentResolver();
		mCallback = callback;
		mMediaUri = mediaUri;
	}

	public ContentSyncAckContentProducer(Context context, ISyncCallback callback, ArrayList<Uri> mediaUris) {
		f_context = context;
		f_database = new SyncDatabase(context);
		f_resolver = context.getContentResolver();
		mCallback = callback;
		mMediaUris = mediaUris;
	}
	
	@Override
	public void writeTo(final OutputStream os) throws IOException {
		final BufferedOutputStream bos = new BufferedOutputStream(os);
		bos.write(TAG_ASYNCML);
		bos.write(TAG_ACK);
		
		// Each constructor sets only one of the two uri fields; the list form takes precedence
		// when it is set.
		if(mMediaUris != null) {
			writeAllContent(bos);
		} else if(mMediaUri != null) {
			writeContent(mMediaUri,bos);
		}
		
		for (final SyncSummary.Ack ack : mAcks) {
			writeAck(ack, bos);
		}
		bos.write(TAG_ACK_END);
		bos.write(TAG_ASYNCML_END);
		

		bos.flush();
		bos.close();
		f_database.close();
	}
	
	private void writeAllContent(final OutputStream os) throws IOException {
		for(Uri mediaUri : mMediaUris) {
			writeContent(mediaUri,os);
		}
	}
	
	private void writeContent(final Uri mediaUri, final OutputStream os) throws IOException {
		// Only the three external media collections have a content type; any other uri writes
		// nothing.
		final String contentType = getContentType(mediaUri);
		if (contentType == null) {
			return;
		}

		final ArrayList<Long> list = getList(mediaUri);
		if (list == null) {
			return;
		}

		for (final Long dataId : list) {
			Uri uri = ContentUris.withAppendedId(mediaUri, dataId);
			// A row that is missing is skipped silently, and no record is written for it.
			Cursor mediaCursor = (f_context.getContentResolver().query(uri ,MEDIA_QUERY , null, null, null));
			if (mediaCursor == null || !mediaCursor.moveToFirst()) {
				if (mediaCursor != null) {
					mediaCursor.close();
				}
				continue;
			}
			
			final long id = mediaCursor.getLong(0);
			final String title = mediaCursor.getString(1);
			final String mimeType = mediaCursor.getString(3);			
			// The third column is treated as a file path, used only for its size; a missing file
			// gives 0, which turns off per-chunk progress.
			final long length = new File(mediaCursor.getString(2)).length();
			mediaCursor.close();
			s_logger.debug("Sending the binary title: " + title + ", mimeType: " + mimeType);
			final String hash = getHash(id, contentType);
			 
			try{
				// Callback failures are only printed, so they never stop a transfer.
				mCallback.setProgressMax(100);
				mCallback.onProgressUpdate(0);
				mCallback.onEventTextChange("Sending file: " + title);
			}catch(RemoteException e){
				e.printStackTrace();
			}
			
			final InputStream inputStream = f_resolver.openInputStream(uri);
			// Mime type and title are XML-escaped because they are placed inside attribute values.
			writeData(inputStream, hash, id, contentType, XmlEncoder.encode(mimeType), XmlEncoder.encode(title), length, os);
			inputStream.close();
		}
	}
	
	private String getHash(final long id, final String contentType) {
		return f_database.retrieveHash(id, contentType);
	}
	
	private void writeData(final InputStream inputStream, final String hash, final long id, final String contentType, final String mimeType, final String title, final long length, final OutputStream os) throws IOException {		
		
		// The media row id is sent as sourceid, and masterid is left empty.
		os.write(("<record masterid=\"\" sourceid=\"" + id + "\" result=\"SUCCESS\" data-type=\"" + getDataType(contentType) + "\">").getBytes());
		os.write(CDATA);
		os.write(("<content xmlns=\"http://content.android.sync.ama.example\"" + " id=\"" + id + "\" name=\"" + title + "\" hash=\""	+ hash + "\" content-type=\"" + contentType + "\" mime-type=\"" + mimeType + "\" size=\"" + length
				+ "\">").getBytes());
		// the content is sent base64 encoded, chunk by chunk
		final byte[] b = new byte[2850];
		int readCount;
		long totalReadCount = 0;
		do {
			readCount = inputStream.read(b);
			if (readCount > 0) {
				// 2850 is divisible by 3, so each full chunk encodes to 3800 characters and, with
				// standard base64, needs no padding in the middle of the stream.
				final String base64Data = Base64Util.encode(b, 0, readCount);
				os.write(base64Data.getBytes());
			}
			totalReadCount += readCount;
			if (length > 0) {
				try{
					// For example, with length 5700 the first full chunk reports 2850 * 100 / 5700
					// = 50.
					mCallback.onProgressUpdate((int) (totalReadCount * 100 / length));
				}catch(RemoteException e){
					e.printStackTrace();
				}
			}
		} while (readCount > 0);
		try{
			mCallback.onProgressUpdate(100);
		}catch(RemoteException e){
			e.printStackTrace();
		}
		os.write("</content>".getBytes());
        os.write(CDATA_END);
        os.write(TAG_RECORD_CONTENT_END);
	}
	
	private void writeAck(final SyncSummary.Ack ack, final OutputStream os) throws IOException {
		// String concatenation writes any null field, including an unknown data type, as the text
		// null.
		os.write(("<record masterid=\"" + ack.masterId + "\" sourceid=\"" + ack.sourceId + "\" result=\"" + ack.result + "\" data-type=\"" + getDataType(ack.contentType) + "\" />").getBytes());
	}
	
	private String getContentType(final Uri uri) {
		// Maps a collection uri to the content type string used for hash lookup and for
		// getDataType.
		return uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? 
				"vnd.android.cursor.dir/image" : uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) ? 
						"vnd.android.cursor.dir/audio" : uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) ? 
								"vnd.android.cursor.dir/video" : null;
	}
	
	private ArrayList<Long> getList(final Uri uri) {
		return uri.toString().equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()) ? mAudioTransmit
				: uri.toString().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) ? mImageTransmit
						: uri.toString().equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()) ? mVideoTransmit
								: null;
	}

	/**
	 * Ids are parsed with Long.valueOf, so a non-numeric id throws NumberFormatException. Unknown
	 * types are ignored, and a duplicate id is queued and sent twice.
	 */
	public void transmit(final String contentType, final String id) {
		if (contentType.equals("vnd.android.cursor.dir/audio")) {
			if (mAudioTransmit == null)
				mAudioTransmit = new ArrayList<Long>();
			mAudioTransmit.add(Long.valueOf(id));
		} else if (contentType.equals("vnd.android.cursor.dir/image")) {
			if (mImageTransmit == null)
				mImageTransmit = new ArrayList<Long>();
			mImageTransmit.add(Long.valueOf(id));
		} else if (contentType.equals("vnd.android.cursor.dir/video")) {
			if (mVideoTransmit == null)
				mVideoTransmit = new ArrayList<Long>();
			mVideoTransmit.add(Long.valueOf(id));
		}
	}
	
	public String getDataType(final String contentType) {
		// Gives the data-type attribute; any content type other than the three media types yields
		// null.
		return contentType.equals("vnd.android.cursor.dir/audio") 
				? "file-audio" : contentType.equals("vnd.android.cursor.dir/image") 
						? "file-image" : contentType.equals("vnd.android.cursor.dir/video") 
								? "file-video" : null;
	}

	
}
