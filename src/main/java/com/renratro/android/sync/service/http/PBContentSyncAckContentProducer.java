package com.renratro.android.sync.service.http;

import android.content.Context;

import com.renratro.android.sync.database.SyncDatabase;
import com.renratro.android.util.XmlEncoder;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

/**
 * Builds the ack request for one uploaded media item.
 */
public class PBContentSyncAckContentProducer implements ContentProducer,
		ProtocolConstants
{
	public final SyncSummary.Ack mAck;
	private final long mId;
	private final String mName;
	private final long mSize;
	private final String mHash;
	private final String mMimeType;
	private final String mLocator;
	private final String mContentType;
	protected final Context f_context;
	private final SyncDatabase f_database;
	private final String mKeepAlive;

	public PBContentSyncAckContentProducer(Context context,
			SyncSummary.Ack ack, String hash, long id, String contentType,
			String mimeType, String name, long size, String locator,
			String keepAlive)
	{
		f_context = context;
		f_database = new SyncDatabase(context);
		mAck = ack;
		mHash = hash;
		mId = id;
		mContentType = contentType;
		mMimeType = mimeType;
		mName = name;
		mSize = size;
		mLocator = locator;
		mKeepAlive = keepAlive;
	}

	@Override
	public void writeTo(OutputStream os) throws IOException
	{
		os.write(TAG_ASYNCML);
		os.write(TAG_ACK);

		writeAck(os);

		os.write(TAG_ACK_END);
		os.write(TAG_ASYNCML_END);
		os.flush();
		os.close();
		// Closes the database opened in the constructor, so writeTo must run only once.
		f_database.close();
	}

	private void writeAck(OutputStream os) throws IOException
	{

		// A null data type from getDataType would be written as the text "null".
		String ackUpdate = "<record masterid=\"" + "" + "\" sourceid=\""
				+ mAck.sourceId + "\" result=\"" + mAck.result
				+ "\" data-type=\"" + getDataType(mAck.contentType) + "\">";
		os.write(ackUpdate.getBytes());
		os.write(CDATA);
		// Text fields go through XmlEncoder. The id, size and hash are written as they are.
		String content = "<content xmlns=\"http://content.android.sync.example\" id=\""
				+ mId
				+ "\" name=\""
				+ XmlEncoder.encode(mName)
				+ "\" hash=\""
				+ mHash
				+ "\" content-type=\""
				+ XmlEncoder.encode(mContentType)
				+ "\" mime-type=\""
				+ XmlEncoder.encode(mMimeType)
				+ "\" size=\""
				+ mSize
				+ "\" locator=\""
				+ XmlEncoder.encode(mLocator)
				+ "\">";
		os.write(content.getBytes());
		os.write("</content>".getBytes());
		os.write(CDATA_END);
		// Closes the <record> element opened by hand at the top of this method.
		os.write(TAG_RECORD_CONTENT_END);
	}

	/**
	 * Maps the media directory type to the wire data type. Unknown types give null, and a null
	 * argument throws NullPointerException.
	 */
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
