/*
 * Streams one file into an HTTP request body while encrypting it with a caller-initialized Cipher,
 * so the declared length is the padded ciphertext size. writeTo reads up to the plain length in 1
 * KB pieces, encrypts each with update, writes the result, updates shared progress and the time
 * estimate, and may send an empty ack. A static byte counter spans all entities of one content
 * type and must be reset with resetTotalProgress between types.
 */
package com.renratro.android.sync.service.http;

import android.content.Context;
import android.os.Environment;
import android.os.RemoteException;

import com.renratro.android.http.EasyHttpClient;
import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.service.PBBaseSyncModule;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.InputStreamEntity;

public class PBInputStreamEntity extends InputStreamEntity {
	private static final Logger s_logger = LoggerFactory.getLogger(PBInputStreamEntity.class);

	private static final int BUFFER_SIZE = 1024;
	private static final int BYTES_IN_KB = 1024;
	/**
	 * Static, so it accumulates across every file of a type until resetTotalProgress zeroes it.
	 */
	private static long total_complete_bytes = 0;
	private final long mPlainLength;
	private final InputStream mContent;
	private final Context mContext;
	private int mContentType = 0;
	private ISyncCallback mCallback;
	private final Cipher cipher;
	/**
	 * Start of the current 20-minute window for empty acks, set at construction and again at each
	 * empty ack.
	 */
	private long mTimeSinceLastAck;
	private final PBBaseSyncModule mSyncModule;

	private static final int SEND_BLANK_ACK_MINUTES = 20;
	private final EasyHttpClient mHttpClient;
	private final TimeRemainingHelper mTimeRemainingHelper;


	public PBInputStreamEntity(Context context, InputStream instream, long length,
			ISyncCallback callback, int callbackContentType, Cipher cipher, PBBaseSyncModule syncmodule, EasyHttpClient httpclient, TimeRemainingHelper trh)
					throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
		// The declared length is the PKCS5-padded ciphertext size, which always adds up to one
		// full block: 1000 plain bytes with 16-byte blocks give (62 + 1) × 16 = 1008, and 1024
		// give 1040.
		super(instream,(length/cipher.getBlockSize() + 1) * cipher.getBlockSize());
		if (instream == null) {
			throw new IllegalArgumentException("Source input stream may not be null");
		}
		if (length < 0) {
			throw new IllegalArgumentException("Length of file may not be less than 0: " + length);
		}
		mContent = instream;
		mPlainLength = length;
		mCallback = callback;
		mContentType = callbackContentType;
		this.cipher = cipher;
		mTimeSinceLastAck = System.currentTimeMillis();
		mSyncModule = syncmodule;
		mHttpClient = httpclient;
		mContext = context;
		mTimeRemainingHelper = trh;
	}

	public void writeTo(final OutputStream outputstream) throws IOException {
		s_logger.debug("Writing file: " + this.mPlainLength);
		if (outputstream == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		long time_update_counter = 0;

		long endTime = 0;
		DataInputStream instream = new DataInputStream(mContent);
		DataOutputStream outstream = new DataOutputStream(outputstream);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			// Sized for update output of a full buffer; doFinal reuses it later, since at most one
			// buffered block plus padding remains.
			byte[] outBuffer = new byte[cipher.getOutputSize(BUFFER_SIZE)];

			int bytesRead = 0;
			int processedBytes = 0;
			long total = mPlainLength;

			// Read until the expected plain length has been consumed
			while (total > 0) {
				if (Thread.interrupted()) {
					throw new IOException("Sync cancelled");
				} else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					throw new IOException("Sync interrupted!  External storage not found");
				}

				// Never reads past mPlainLength, so extra bytes in the stream are ignored, while a
				// stream shorter than expected fails just below.
				bytesRead = instream.read(buffer, 0, (int)Math.min(BUFFER_SIZE, total));
				if (bytesRead == -1) {
					throw new IOException("Input stream ended " + total + " bytes short of expected total " + mPlainLength);
				}

				//encrypt data
				processedBytes = cipher.update(buffer, 0, bytesRead, outBuffer, 0);

				//pushes data through the OutputStream
				outstream.write(outBuffer, 0, processedBytes);

				total -= bytesRead;
				//update Notification/Progress
				try {
					total_complete_bytes += bytesRead;

					time_update_counter += bytesRead;
					mTimeRemainingHelper.calculateTimeRemaining(BUFFER_SIZE);
					// Checked after every piece, so an empty ack goes out at most once per 20
					// minutes and only while data is flowing.
					sendBlankAck(endTime, mCallback,false);
					//don't update the actual total_complete_bytes instead divide it before sending to callback
					//Divide by 1024 since media size calculated in KB
					mCallback.onProgressUpdateByContentType((int)(total_complete_bytes / BYTES_IN_KB), mContentType);
				} catch (RemoteException e) {
					s_logger.error("remote exception while trying to send progress update", e);
				}
			} //end while
			// Emits the last partial block with padding, bringing the written total to the length
			// given to the superclass.
			processedBytes = cipher.doFinal(outBuffer,0);
			//pushes remaining data into output stream
			outstream.write(outBuffer, 0, processedBytes);
			try {
				mCallback.onProgressUpdateByContentType((int)(total_complete_bytes / BYTES_IN_KB), mContentType);
			} catch (RemoteException e) {
				s_logger.error("remote exception while trying to send progress update", e);
			}
			s_logger.debug("Processed [" + total_complete_bytes + "] Bytes");
		} catch (IllegalStateException e){
			throw new IOException(e.getMessage());
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		} finally {
			// Closes both streams, including the caller's output stream, whether or not writing
			// succeeded.
			instream.close();
			outstream.close();
			s_logger.debug("closing streams done!!");
		}
	}

	private void sendBlankAck(long endTime, ISyncCallback callback, boolean syncCanceled) throws ClientProtocolException, IOException {
		endTime = System.currentTimeMillis();
		// Minutes since the window began; for example 1,200,000 ms gives 20.0, which meets the
		// threshold and sends the empty ack.
		float minutesDuration = ((float)(endTime - mTimeSinceLastAck) / (float)60000);
		//sending a blank ack update
		if (minutesDuration >= SEND_BLANK_ACK_MINUTES) {
			mTimeSinceLastAck = System.currentTimeMillis();
			mSyncModule.sendEmptyAck(mHttpClient, true, syncCanceled, mContext, callback);
		}
		//end blank ack callback update
	}

	/**
	 * Must be called before each content type so progress reported for it starts at zero.
	 */
	public static void resetTotalProgress() {
		total_complete_bytes = 0l;
	}
}
