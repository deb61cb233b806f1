/*
 * Collects image and video records to upload, then sends each file AES-encrypted to the upload
 * address carried in its locator and reports the outcome with a SUCCESS or FAILURE ack. Callers
 * first call enqueueTransmit for each candidate, which fills per-type lists and running kilobyte
 * totals. The public transmitAndAck then sets callback maxima from those totals and walks images
 * before videos. Each item goes through a MediaStore lookup, then a PBInputStreamEntity that
 * encrypts while streaming, then sendAck. The SyncDatabase supplies stored hashes and is closed
 * when the public transmitAndAck exits, so enqueueing and transmission form one pass per instance.
 */
package com.renratro.android.sync.service.http;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.renratro.android.http.EasyHttpClient;
import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.database.SyncDatabase;
import com.renratro.android.sync.domain.FileData;
import com.renratro.android.sync.exception.SyncCancelledException;
import com.renratro.android.sync.exception.SyncException;
import com.renratro.android.sync.service.PBBaseSyncModule;
import com.renratro.android.util.Base64Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;

public class PBContentSyncTransmitHelper implements MediaDBConstants {
	/**
	 * Bit values per content type; they are passed to callback methods to pick which progress bar
	 * moves, and ALL_TYPES combines them with OR.
	 */
	public static final int CONTACTS = 0x01;
	protected static final int AUDIOS = 0x02;
	public static final int IMAGES = 0x04;
	public static final int VIDEOS = 0x08;

	protected static final int ALL_TYPES = CONTACTS | AUDIOS | IMAGES | VIDEOS;
	protected static final int NONE = 0x00;


	public static final String urlPrefix = "http://";
	public static final String keyString = "&Key=";
	private static final Logger s_logger = LoggerFactory.getLogger(PBContentSyncTransmitHelper.class);
	private final SyncDatabase f_database;
	protected final Context f_context;
	protected final ContentResolver mContentResolver;
	private final ISyncCallback mCallback;
	private final ArrayList<Uri> mMediaUris;
	private ArrayList<FileData> mImageTransmitList;
	private ArrayList<FileData> mVideoTransmitList;
	/**
	 * Running totals in kilobytes, each file's byte length divided by 1024 with truncation; they
	 * set the progress maximum and, times 1024, the byte count for the time estimate.
	 */
	private int TOTAL_IMAGE_SIZE = 0;
	private int TOTAL_VIDEO_SIZE = 0;
	/**
	 * Created afresh in each transmit pass and shared by every PBInputStreamEntity of that pass.
	 */
	private TimeRemainingHelper mTimeRemainingHelper;

	public PBContentSyncTransmitHelper(Context context, ISyncCallback callback, ArrayList<Uri> mediaUris) {
		f_database = new SyncDatabase(context);
		mCallback = callback;
		f_context = context;
		mContentResolver = context.getContentResolver();
		mMediaUris = mediaUris;
		mTimeRemainingHelper = null;
	}

	/**
	 * True once enqueueTransmit has accepted at least one file, since the lists are only created
	 * there.
	 */
	public boolean isInitialized(){
		return mImageTransmitList != null || mVideoTransmitList != null;
	}

	public void closeDb() {
		// Make sure to close the database.
		f_database.close();
	}

	/**
	 * Runs the whole upload: interrupt check, callback maxima for both types, then each non-empty
	 * list in turn; exceptions other than those the per-item loop skips end the pass.
	 */
	public void transmitAndAck(EasyHttpClient httpClient, PBBaseSyncModule module) throws SyncException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
		try {
			// Check for thread interruption
			if (Thread.interrupted()) {
				throw new SyncCancelledException("Sync cancelled");
			}

			// Must have image uris set and have at least one image in it
			if (mImageTransmitList == null || mImageTransmitList.size() == 0) {
				try {
					mCallback.setNumberMax(0, IMAGES);
					mCallback.setProgressMaxByContentType(100, IMAGES); //set to non-zero, Sync Result Activity will not accept zero
					mCallback.onProgressUpdateNumber(0, IMAGES);
					mCallback.onProgressUpdateByContentType(100, IMAGES);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				try {
					mCallback.setNumberMax(mImageTransmitList.size(), IMAGES);
					mCallback.setProgressMaxByContentType(TOTAL_IMAGE_SIZE, IMAGES);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			// Must have video uris set and have at least one video in it
			if (mVideoTransmitList == null || mVideoTransmitList.size() == 0) {
				try {
					mCallback.setNumberMax(0, VIDEOS);
					mCallback.setProgressMaxByContentType(100, VIDEOS); //set to non-zero, Sync Result Activity will not accept zero
					mCallback.onProgressUpdateNumber(0, VIDEOS);
					mCallback.onProgressUpdateByContentType(100, VIDEOS);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				try {
					mCallback.setNumberMax(mVideoTransmitList.size(), VIDEOS);
					mCallback.setProgressMaxByContentType(TOTAL_VIDEO_SIZE, VIDEOS);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			// Reached only after the empty-type callbacks above, so the progress screen still gets
			// both types as finished when nothing was enqueued.
			if (mImageTransmitList == null && mVideoTransmitList == null) {
				s_logger.debug("Lists are null. No data to transmit.");
				return;
			}

			//Create a TimeRemainingHelper and add a timeRemaining update to the mCallback.
			long totalBytesToUpload = (TOTAL_IMAGE_SIZE + TOTAL_VIDEO_SIZE) * 1024L; //put value in bytes
			mTimeRemainingHelper = new TimeRemainingHelper(mCallback, totalBytesToUpload);

			// Transmit and ack each image.
			if (mImageTransmitList != null && mImageTransmitList.size() != 0) {
				// The entity's byte counter is static, so it is zeroed before each type and image
				// and video progress each start at 0.
				PBInputStreamEntity.resetTotalProgress();
				transmitAndAck(httpClient, module, mImageTransmitList, IMAGES);
				try {
					mCallback.onProgressUpdateByContentType(TOTAL_IMAGE_SIZE, IMAGES);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			// Transmit and ack each video.
			if (mVideoTransmitList != null && mVideoTransmitList.size() != 0) {
				PBInputStreamEntity.resetTotalProgress();
				transmitAndAck(httpClient, module, mVideoTransmitList, VIDEOS);
				try {
					mCallback.onProgressUpdateByContentType(TOTAL_VIDEO_SIZE, VIDEOS);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} finally {
			// Closes on every exit path, including the early return and any exception.
			f_database.close();
		}
	}

	/**
	 * Sends every item of one list in order. A ClientProtocolException or a missing file skips
	 * that item; a MediaStore lookup with no row becomes SyncException code "37"; a failed send
	 * acks FAILURE and then throws, ending the pass.
	 */
	private void transmitAndAck(EasyHttpClient httpClient, PBBaseSyncModule module, ArrayList<FileData> list, int callbackContentType) throws SyncException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
		// One Cipher serves the whole list; it is initialized again with each item's key before
		// use.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		for (int i = 0, mediaCount = list.size(); i < mediaCount; i++) {
			// Check for thread interruption
			try {
				if (Thread.interrupted()) {
					throw new SyncCancelledException("Sync cancelled");
				}

				FileData source = list.get(i);
				String lastOne = "false";
				// Only the final item gets "true", which is passed through sendAck to the ack
				// producer.
				if (i == (mediaCount - 1)) {
					lastOne = "true";
				}

				//setup iv for use in content encryption
				byte[] iv = new byte[16];

				// The type flag picks the MediaStore table; anything other than IMAGES is treated
				// as video.
				Uri uri = null;
				if (callbackContentType == IMAGES) {
					uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else {
					uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}

				//Get media info from the ContentResolver
				Cursor contentCursor = f_context.getContentResolver().query(uri, PBContentSyncTransmitHelper.MEDIA_QUERY, "_id=? AND mime_type=?", new String[] {source.sourceId, source.mimeType}, null);
				long contentFileSize;
				long _id;
				String title;
				String mimeType;
				try {
					// If no row matched, the reads below throw CursorIndexOutOfBoundsException,
					// caught at the end of the loop.
					contentCursor.moveToFirst();
					contentFileSize = (new File(contentCursor.getString(2))).length();

					_id = contentCursor.getLong(0);
					title = contentCursor.getString(1);
					mimeType = contentCursor.getString(3);
				} finally {
					contentCursor.close();
				}
				s_logger.debug("Sending the binary title: " + title + ", mimeType: " + mimeType);
				String contentType = getContentType(uri);
				// Hash stored earlier in SyncDatabase for this id and type; it travels with the
				// ack.
				String hash = this.getHash(_id, contentType);

				try {
					// Update the Progress Bar with the size of the file and notify the user
					s_logger.debug("ASDF " + source.locator.split(PBContentSyncTransmitHelper.keyString)[0]);
					mCallback.setProgressMax(100);
					mCallback.onProgressUpdate(0);
					mCallback.onEventTextChange("Sending file: " + title);
					mCallback.onProgressUpdateNumber(i + 1, callbackContentType);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				String[] url = source.locator.split("http://");
				String[] key_string = url[url.length - 1].split(keyString);
				String uploadUrl = key_string[0];
				// From here on keyString is this local; the split above used the class constant.
				String keyString = URLDecoder.decode(key_string[1], "UTF-8");
				byte[] passphrase = Base64Util.decode(keyString);

				// Addresses the item itself by appending its numeric source id to the table URI;
				// Long.parseLong throws NumberFormatException, which is not caught here, if the id
				// is not numeric.
				uri = ContentUris.withAppendedId(uri, Long.parseLong(source.sourceId));
				InputStream contentStream = mContentResolver.openInputStream(uri);

				try {
					mCallback.onProgressUpdate(30);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}

				// Init resets the cipher, so nothing from the previous file's doFinal carries
				// over; the IV array is created fresh for each item.
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(passphrase, "AES"), new IvParameterSpec(iv));

				// Send content and check of the result is a success or failure.
				boolean success = module.sendContent(httpClient, PBContentSyncTransmitHelper.urlPrefix + uploadUrl,
						new PBInputStreamEntity(f_context,
								contentStream, contentFileSize, mCallback, callbackContentType, cipher, module, httpClient, mTimeRemainingHelper));

				// sendContent reports failure as false; the FAILURE ack goes out before the
				// IOException so this item is still acknowledged.
				if (!success) {
					sendAck(httpClient, module, source.setContentType(contentType), lastOne, contentFileSize, _id, title, mimeType, contentType, hash, "FAILURE", mCallback);
					throw new IOException();
				}

				sendAck(httpClient, module, source.setContentType(contentType), lastOne, contentFileSize, _id, title, mimeType, contentType, hash, "SUCCESS", mCallback);
			} catch (ClientProtocolException e) {
				s_logger.warn("Failed to transmit/ack content[" + i + "]. Skipping.", e);
			} catch (CursorIndexOutOfBoundsException e) {
				throw new SyncException(e.getMessage(), "37", "");
			} catch (FileNotFoundException e) {
				s_logger.warn("Failed to transmit/ack content[" + i + "]. Skipping.", e);
			}
		}
	}

	/**
	 * Shows the ack step on the per-file bar (100, reset to 0, 100 when done) and sends a
	 * "transmit" ack built from the item's ids and locator plus file details; the callback
	 * parameter goes to the module while progress goes to mCallback.
	 */
	private void sendAck(HttpClient httpClient, PBBaseSyncModule module, FileData sourceData, String lastOne, long contentFileSize, long _id, String title, String mimeType, String contentType, String hash, String result, ISyncCallback callback) throws ClientProtocolException, IOException {
		try {
			// Update the Progress Bar with the size of the file and notify the user
			mCallback.onProgressUpdate(100);
			mCallback.setProgressMax(100);
			mCallback.onProgressUpdate(0);
			mCallback.onEventTextChange("Sending Ack: " + title);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		SyncSummary.Ack ack = new SyncSummary.Ack(sourceData.sourceId, sourceData.masterId, sourceData.contentType, result, "transmit", sourceData.locator);
		s_logger.debug("SENDING ACK: " + ack.toString());
		// Both boolean flags are false here; the producer also receives lastOne so the final
		// item's ack differs from the rest.
		module.sendAck(httpClient, new PBContentSyncAckContentProducer(f_context, ack, hash, _id, contentType, mimeType, title, contentFileSize, ack.locator, lastOne), false, false, f_context, callback);
		try {
			mCallback.onProgressUpdate(100);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private String getHash(long _id, String contentType) {
		return f_database.retrieveHash(_id, contentType);
	}

	/**
	 * Accepts a file only when its type is image or video and that type's external URI is among
	 * the requested media URIs; anything else is dropped without notice. Example: a 3000-byte
	 * image adds 2 to TOTAL_IMAGE_SIZE.
	 */
	public void enqueueTransmit(FileData file, String contentType, long contentFileSize) {
		if (contentType.equals("vnd.android.cursor.dir/image") && mMediaUris.contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
			TOTAL_IMAGE_SIZE += (contentFileSize / 1024);
			if (mImageTransmitList == null) {
				mImageTransmitList = new ArrayList<FileData>();
			}
			mImageTransmitList.add(file);
		} else if (contentType.equals("vnd.android.cursor.dir/video") && mMediaUris.contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
			TOTAL_VIDEO_SIZE += (contentFileSize / 1024);
			if (mVideoTransmitList == null) {
				mVideoTransmitList = new ArrayList<FileData>();
			}
			mVideoTransmitList.add(file);
		}
	}

	/**
	 * Maps the three external MediaStore tables to directory type strings, null for any other URI;
	 * transmitAndAck only passes the image or video table.
	 */
	private String getContentType(Uri uri) {
		if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
			return "vnd.android.cursor.dir/image";
		} else if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
			return "vnd.android.cursor.dir/audio";
		} else if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
			return "vnd.android.cursor.dir/video";
		}
		return null;
	}

}
