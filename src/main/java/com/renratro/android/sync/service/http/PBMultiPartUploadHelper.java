/*
 * Looks up one media item by table URI and id, shows its title on the progress callbacks, sends a
 * zero-progress message through the acking callback, and opens an input stream to its content. The
 * opened stream and the file length are left in fields.
 */
package com.renratro.android.sync.service.http;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.renratro.android.sync.aidl.ISyncCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class PBMultiPartUploadHelper implements MediaDBConstants {
	private static final Logger s_logger = LoggerFactory.getLogger(PBContentSyncContentProducer.class);
	private static final long MAX_CHUNK_SIZE = 2097152; //2mb
	private final ContentResolver f_resolver;


	private long mDataId;
	private Uri mMediaUri;

	private final ISyncCallback mCallback;
	private final AckingCallback f_ackCallback;

	protected final Context f_context;
	private InputStream is = null;
	/**
	 * Byte length of the file found by the last uploadFile call.
	 */
	private long size = 0;


	/**
	 * The id string is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException
	 * here.
	 */
	public PBMultiPartUploadHelper(Context context, ISyncCallback callback, AckingCallback handler, Uri mediaUri, String id) {
		f_context = context;
		f_resolver = context.getContentResolver();
		mCallback = callback;
		f_ackCallback = handler;
		mMediaUri = mediaUri;
		mDataId = Long.valueOf(id);
	}


	// Currently always returns false
	public boolean uploadFile(){
		// Tables other than the three external media tables leave the method without any lookup.
		String mContentType = getContentType(mMediaUri);
		if (mContentType != null){
			Uri uri = ContentUris.withAppendedId(mMediaUri, mDataId);
			// Column 1 is the title, 2 a file path used for the length, 3 the MIME type;
			// moveToFirst is not checked, so a missing row throws on the reads.
			Cursor cursor = f_context.getContentResolver().query(uri, MEDIA_QUERY, null, null, null);
			cursor.moveToFirst();
			cursor.getLong(0);
			String title = cursor.getString(1);
			String mimeType = cursor.getString(3);
			size = (new File(cursor.getString(2))).length();
			cursor.close();
			s_logger.debug("Sending the binary title: " + title + ", mimeType: " + mimeType);
			try {
				// arg1 of 0 reports zero progress to the acking callback.
				Message m = Message.obtain();
				m.arg1 = 0;
				f_ackCallback.sendAckWithProgress(m);
				mCallback.setProgressMax(100);
				mCallback.onProgressUpdate(0);
				mCallback.onEventTextChange("Sending file: " + title);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				is = f_resolver.openInputStream(uri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				s_logger.error("File Not Found Exception!");
			}
		}
		return false;
	}


    /**
     * Same table-to-type mapping as in the transmit helper, null for any other URI.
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
