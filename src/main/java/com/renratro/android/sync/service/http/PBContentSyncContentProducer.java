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
import com.renratro.android.sync.database.SyncDatabase;
import com.renratro.android.util.Base64Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

/**
 * Streams one media file as Base64 text and reports progress to both the sync callback and the ack
 * handler.
 */
public class PBContentSyncContentProducer implements ContentProducer,
		ProtocolConstants, MediaDBConstants
{

	private static final Logger s_logger = LoggerFactory
			.getLogger(PBContentSyncContentProducer.class);
	protected final Context f_context;
	private final SyncDatabase f_database;
	private final ContentResolver f_resolver;
	private final ISyncCallback mCallback;
	private final AckingCallback f_ackCallback;
	private Uri mMediaUri;
	private long mDataId;

	public PBContentSyncContentProducer(Context context, ISyncCallback callback,
			AckingCallback handler, Uri mediaUri, String id)
	{
		f_context = context;
		f_database = new SyncDatabase(context);
		f_resolver = context.getContentResolver();
		mCallback = callback;
		f_ackCallback = handler;
		mMediaUri = mediaUri;
		// The id must be a decimal long, or construction throws NumberFormatException.
		mDataId = Long.valueOf(id);
	}

	@Override
	public void writeTo(OutputStream os) throws IOException
	{

		try
		{
			BufferedOutputStream bos = new BufferedOutputStream(os);

			// With no media URI nothing is written, but the stream is still flushed and closed.
			if (mMediaUri != null)
				writeContent(mMediaUri, bos);

			bos.flush();
			bos.close();
		}
		catch (IOException e)
		{
			s_logger.error("writing to outputstream failed", e);
			throw e;
		}
		finally
		{
			// The database is closed on every path, so writeTo must run only once.
			f_database.close();
		}
	}

	private void writeContent(Uri mediaUri, OutputStream os) throws IOException
	{

		String contentType = getContentType(mediaUri);

		// Only the three external MediaStore collections are recognised. Any other URI sends
		// nothing.
		if (contentType != null)
		{
			Uri uri = ContentUris.withAppendedId(mediaUri, mDataId);

			Cursor c = f_context.getContentResolver().query(uri, MEDIA_QUERY,
					null, null, null);

			if (c == null || !c.moveToFirst())
			{
				if (c != null)
					c.close();
				return;
			}

			long uid = c.getLong(ID_COLUMN);
			String fileName = c.getString(DISPLAY_NAME_COLUMN);
			String mimeType = c.getString(MIMETYPE_COLUMN);
			// The size is read from the file on disk and serves only as the progress denominator.
			long fSize = new File(c.getString(DATA_COLUMN)).length();
			c.close();

			s_logger.debug("Sending the binary title: " + fileName
					+ ", mimeType: " + mimeType);

			String hash = getHash(uid, contentType);

			try
			{
				// The ack handler gets a 0% message before any data is read.
				Message m = Message.obtain();
				m.arg1 = 0;
				f_ackCallback.sendAckWithProgress(m);
				mCallback.setProgressMax(100);
				mCallback.onProgressUpdate(0);
				mCallback.onEventTextChange("Sending file: " + fileName);

			}
			catch (final RemoteException e)
			{
				e.printStackTrace();
			}

			InputStream is = f_resolver.openInputStream(uri);
			writeData(is, hash, uid, contentType, mimeType, fileName, fSize, os);
			is.close();
		}
	}

	private String getHash(long id, String mediaType)
	{
		return f_database.retrieveHash(id, mediaType);
	}

	private void writeData(InputStream is, String hash, long id,
			String contentType, String mimeType, String fileName, long fSize,
			OutputStream os) throws IOException
	{
		byte[] chunk = new byte[1000];
		int nRead = 0;
		int readSoFar = 0;

		do
		{
			nRead = is.read(chunk);

			if (nRead > 0)
			{
				os.write(Base64Util.encode(chunk, 0, nRead).getBytes());
				os.flush();
			}

			readSoFar += nRead;
			try
			{
				Message m = Message.obtain();
				// The 100L forces long arithmetic, so readSoFar * 100 cannot overflow int on files
				// over about 21 MB. For example, 2,500 bytes of 10,000 gives 25.
				m.arg1 = fSize > 0 ? (int) (((readSoFar * 100L) / fSize)) : 0;
				f_ackCallback.sendAckWithProgress(m);
				mCallback.onProgressUpdate(m.arg1);
			}
			catch (final RemoteException e)
			{
				e.printStackTrace();
			}
		} while (nRead > 0);

		// Hit 100% if not done already
		try
		{
			mCallback.onProgressUpdate(100);
		}
		catch (final RemoteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the directory MIME type for a supported collection URI, otherwise null.
	 */
	private String getContentType(Uri mUri)
	{

		String type = null;
		if (mUri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
			type = "vnd.android.cursor.dir/image";
		else if (mUri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI))
			type = "vnd.android.cursor.dir/audio";
		else if (mUri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
			type = "vnd.android.cursor.dir/video";

		return type;
	}

	public String getDataType(String mContentType)
	{
		if (mContentType.equals("vnd.android.cursor.dir/audio"))
			return "file-audio";
		if (mContentType.equals("vnd.android.cursor.dir/image"))
			return "file-image";
		if (mContentType.equals("vnd.android.cursor.dir/video"))
			return "file-video";

		return null;
	}
}
