/*
 * Downloads queued image and video files, decrypts each with AES/CBC as it streams in, writes it
 * under the external storage media folder, registers it with the MediaStore and reports the result
 * to the sync server as an ack. Callers first pass FileData entries to enqueueDownload, which
 * sorts them into per-type lists and adds up their sizes. The public downloadAndAck then checks
 * free space, sets up progress bars through the ISyncCallback, and runs the private per-list loop
 * for images first and then videos. Byte counters, the time-remaining helper and the keep-alive
 * timestamp are fields shared by these calls, and the database is closed when the public call
 * ends.
 */
package com.renratro.android.sync.service.http;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import com.renratro.android.http.EasyHttpClient;
import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.database.SyncDatabase;
import com.renratro.android.sync.domain.FileData;
import com.renratro.android.sync.exception.OutOfSpaceException;
import com.renratro.android.sync.exception.SyncCancelledException;
import com.renratro.android.sync.exception.SyncException;
import com.renratro.android.sync.service.PBBaseSyncModule;
import com.renratro.android.util.Base64Util;
import com.renratro.android.util.HexPrinter;
import com.renratro.android.util.NiceString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;

public class PBContentSyncDownloadHelper {

    private static final String TAG = PBContentSyncDownloadHelper.class.getSimpleName();
    protected final static Logger s_logger = LoggerFactory.getLogger(PBContentSyncDownloadHelper.class);

    /**
     * Size of each network read; the decrypt output buffer is sized from it.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * Divisor that turns byte counts into the KB values the progress callbacks receive.
     */
    private static final int BYTES_IN_KB = 1024;

    private final SyncDatabase mDatabase;
    /**
     * Created lazily by enqueueDownload; null means no entry of that type was accepted, which
     * downloadAndAck treats the same as an empty list.
     */
    private ArrayList<FileData> imageDownloadList;
    private ArrayList<FileData> videoDownloadList;
    private final ISyncCallback mCallback;
    protected final Context mContext;
    protected final ContentResolver mContentResolver;
    private final ArrayList<Uri> mMediaUris;
    /**
     * Sums of the declared sizes of queued files, used for the free-space check and the progress
     * maxima.
     */
    private long mTotalImageSizeBytes = 0;
    private long mTotalVideoSizeBytes = 0;
    /**
     * Bytes read so far for the list being downloaded; reset before each list so per-type progress
     * starts at zero.
     */
    private long mTotalDownloadSizeBytes = 0;
    private TimeRemainingHelper mTimeRemainingHelper;

    /**
     * Keep-alive reference time; reset at the start of each file and after each blank ack, so a
     * keep-alive goes out only when a single file's transfer runs long.
     */
    private long mTimeSinceLastAck = 0;
    
    public PBContentSyncDownloadHelper(Context context, ISyncCallback callback, ArrayList<Uri> mediaUris) {
        mDatabase = new SyncDatabase(context);
        mCallback = callback;
        mContext = context;
        mContentResolver = context.getContentResolver();
        mMediaUris = mediaUris;
        
    }

    /**
     * Accepts an entry only if its content type is image or video and the matching external
     * MediaStore URI is in mMediaUris; anything else is dropped without notice. The size string is
     * parsed and added to the running total, so sizes "2048" and "1024" give mTotalImageSizeBytes
     * 3072.
     */
    public void enqueueDownload(FileData data) {
        if (data.contentType.equals("vnd.android.cursor.dir/image") && mMediaUris.contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            if (imageDownloadList == null)
                imageDownloadList = new ArrayList<FileData>();
            mTotalImageSizeBytes += Long.parseLong(data.size);
            imageDownloadList.add(data);
        } else if (data.contentType.equals("vnd.android.cursor.dir/video") && mMediaUris.contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            if (videoDownloadList == null)
                videoDownloadList = new ArrayList<FileData>();
            mTotalVideoSizeBytes += Long.parseLong(data.size);
            videoDownloadList.add(data);
        }
    }

    /**
     * True once enqueueDownload has accepted at least one entry, since the lists are created only
     * then.
     */
    public boolean isInitialized() {
        return (imageDownloadList != null || videoDownloadList != null);
    }

    public void closeDb() {
        mDatabase.close();
    }

    public void downloadAndAck(EasyHttpClient httpClient, PBBaseSyncModule syncModule) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
    InvalidAlgorithmParameterException, SyncException, OutOfSpaceException {

        try {
            // Thread.interrupted clears the flag while checking, so a cancel request is consumed
            // here and turned into SyncCancelledException.
            if (Thread.interrupted()) {

                throw new SyncCancelledException("Sync cancelled");

            }

            // Free space is available blocks times block size, e.g. 1,000 blocks of 4,096 bytes
            // gives 4,096,000; if the queued totals exceed that, the error goes to the callback
            // and OutOfSpaceException ends the pass before any file is written.
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
            if (sdAvailSize < mTotalImageSizeBytes + mTotalVideoSizeBytes) {
                try {
                    String ossMessage = mTotalImageSizeBytes + " " + mTotalVideoSizeBytes + " " + sdAvailSize;
                    mCallback.onError(ossMessage, "35", "create");

                    throw new OutOfSpaceException(ossMessage);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }

            }

            // initialize photo progress bars/handler
            if (imageDownloadList != null && imageDownloadList.size() != 0) {
                try {
                    // Image progress uses 4 as the content-type code and counts in KB, e.g.
                    // 3,145,728 bytes gives a maximum of 3072.
                    mCallback.setNumberMax(imageDownloadList.size(), 4);
                    mCallback.setProgressMaxByContentType((int) (mTotalImageSizeBytes / BYTES_IN_KB), 4);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            } else {
                try {
                    // With nothing of this type to download, the bars get a maximum of 100 and are
                    // filled to 100, so they show complete with a count of zero.
                    mCallback.setNumberMax(0, 4);
                    mCallback.setProgressMaxByContentType(100, 4);
                    mCallback.onProgressUpdateNumber(0, 4);
                    mCallback.onProgressUpdateByContentType(100, 4);
                } catch (RemoteException e1) {

                    e1.printStackTrace();
                }
            }

            // initialize video progress bars/handler
            if (videoDownloadList != null && videoDownloadList.size() != 0) {
                try {
                    // Videos use code 8 with the same KB scaling.
                    mCallback.setNumberMax(videoDownloadList.size(), 8);
                    mCallback.setProgressMaxByContentType((int) (mTotalVideoSizeBytes / BYTES_IN_KB), 8);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mCallback.setNumberMax(0, 8);
                    mCallback.setProgressMaxByContentType(100, 8);
                    mCallback.onProgressUpdateNumber(0, 8);
                    mCallback.onProgressUpdateByContentType(100, 8);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // The empty-type bars above are still set before this early return, so the UI shows no
            // pending work.
            if (imageDownloadList == null && videoDownloadList == null) {
                Log.d(TAG, "Lists are null. No data to download.");
                return;
            }
            
            // The time-remaining estimate spans both lists together, while the progress bars are
            // per type.
            mTimeRemainingHelper = new TimeRemainingHelper(mCallback, mTotalImageSizeBytes + mTotalVideoSizeBytes);

            if (imageDownloadList != null && imageDownloadList.size() != 0) {
                // Reset so each type's bar counts only its own bytes.
                mTotalDownloadSizeBytes = 0;
                downloadAndAck(httpClient, syncModule, imageDownloadList, 4);
                try {
                    // Forces the bar to full after the list ends, because the running counter
                    // counts bytes read, which can differ from the declared sizes.
                    mCallback.onProgressUpdateByContentType((int) (mTotalImageSizeBytes / BYTES_IN_KB), 4);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

            if (videoDownloadList != null && videoDownloadList.size() != 0) {
                mTotalDownloadSizeBytes = 0;

                downloadAndAck(httpClient, syncModule, videoDownloadList, 8);
                try {
                    mCallback.onProgressUpdateByContentType((int) (mTotalVideoSizeBytes / BYTES_IN_KB), 8);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }

            }

        } finally {
            // Runs on every exit, including the early return and exceptions, so the database
            // opened in the constructor is released when the pass ends.
            mDatabase.close();
        }
    }

    /**
     * Handles one list in order. For each file it opens a target under the media folder, fetches
     * the encrypted content, decrypts it chunk by chunk into a hashing output, inserts the
     * MediaStore row, records the hash and sends a success ack. If the file can't be opened, or an
     * IllegalStateException occurs, a failure ack is sent and the loop moves on to the next entry.
     */
    private void downloadAndAck(EasyHttpClient httpClient, PBBaseSyncModule syncModule, ArrayList<FileData> downloadList,
                                int contentType) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
                                InvalidAlgorithmParameterException, SyncException {

        final int listLength = downloadList.size();

        for (int pos = 0; pos < listLength; pos++) {

            // The keep-alive timer restarts for every file.
            mTimeSinceLastAck = System.currentTimeMillis();

            // Cancellation is checked between files as well as inside the read loop.
            if (Thread.interrupted()) {

                throw new SyncCancelledException("Sync cancelled");

            }

            FileData file = downloadList.get(pos);

            OutputStream os = null;

            try {

                Log.d(TAG, "ASDF " + file.locator);
                mCallback.onEventTextChange("Receiving file: " + file.name);

                mCallback.setProgressMax(100);
                mCallback.onProgressUpdate(0);
                // The count is 1-based, so the third file shows 3.
                mCallback.onProgressUpdateNumber(pos + 1, contentType);

            } catch (RemoteException e3) {
                e3.printStackTrace();
            }

            s_logger.debug("Create contentType[" + file.contentType + "]mimeType[" + file.mimeType + "]name[" + file.name + "]hash[" + file.hash + "]sourceId[" + file.masterId + "]");

            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.TITLE, file.name);
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name);

            // MIME type is set only when present; otherwise the column is left out of the insert.
            if (file.mimeType != null && !file.mimeType.equals("")) {
                cv.put(MediaStore.MediaColumns.MIME_TYPE, file.mimeType);
            }

            String path = Environment.getExternalStorageDirectory() + "/media/";
            String fileName = file.name;

            File outputDir = new File(path);
            // mkdirs also creates missing parents; its result is not checked, so a failure shows
            // up only when the file is opened.
            if (!outputDir.exists()) {
                new File(path).mkdirs();
            }
            // Accumulates the decrypted bytes written through DigestOutputStream, for comparison
            // with file.hash after the download.
            MessageDigest md = MessageDigest.getInstance("SHA-256");

          
            try {
                File f = new File(path, fileName);
                // The name from the server is resolved against the media folder; a name such as
                // "../x.jpg" points outside it, is rejected here, and leads to a failure ack
                // because os stays null.
                if (!isInsideDirectory(outputDir, f)) {
                    throw new FileNotFoundException("Invalid file name: " + fileName);
                }
                os = new DataOutputStream(new FileOutputStream(f));
                // With this wrapping order, every byte written is hashed before it reaches the
                // file.
                os = new DigestOutputStream(os, md);
                // The DATA column is set only when the file opened.
                cv.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
            } catch (FileNotFoundException e) {
                s_logger.error("Failed to open outputstream", e);
            }

            if (os == null) {
                // failed to open file, send failure ack
                sendFailureAck(httpClient, syncModule, file, mCallback);

            }

            else {

                try {
                   
                    String[] encodingSplit = file.locator.split("http://");
                    String encodingString = encodingSplit[encodingSplit.length - 1];
                    String[] urlSplit = encodingString.split("&Key=");
                    String url = urlSplit[0];

                    HttpEntity entity = syncModule.receiveContent(httpClient, "http://" + url).getEntity();

                    DataInputStream is = new DataInputStream(entity.getContent());
                    // HttpEntity reports a negative length when it is unknown; the value is stored
                    // as SIZE as-is.
                    long length = entity.getContentLength();
                    long timeUpdateCounter = 0;
                    cv.put(MediaStore.MediaColumns.SIZE, length);

                    byte[] bKey = Base64Util.decode(URLDecoder.decode(urlSplit[1], "UTF-8"));

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                    if (is != null && cipher != null) {

                        byte[] iv = new byte[16];

                        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bKey, "AES"), new IvParameterSpec(iv));

                        int noBytesRead; // number of bytes read
                        int noBytesProcessed; // number of bytes processed
                        byte[] buffer = new byte[BUFFER_SIZE]; // a buffer for
                                                               // storing data
                                                               // read from the
                                                               // file
                        byte[] refreshBuffer = new byte[cipher.getOutputSize(BUFFER_SIZE)];

                        try {

                            // read returns -1 at end of stream; a zero-byte read just loops again.
                            while ((noBytesRead = is.read(buffer)) >= 0) {

                                if (Thread.interrupted()) {

                                    throw new SyncCancelledException("Sync cancelled");

                                }

                                // if external storage is not found, throw
                                // exception

                                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                                    throw new SyncException("Sync interrupted. External storage not found.", "37", "create");

                                } else {
                                    // storage is there, keep writing data.

                                    noBytesProcessed = cipher.update(buffer, 0, noBytesRead, refreshBuffer, 0);
                                    // In CBC decryption update can return fewer bytes than it was
                                    // given, because it holds back data until it has a full block
                                    // plus the padding block, so only noBytesProcessed bytes are
                                    // written.
                                    os.write(refreshBuffer, 0, noBytesProcessed);

                                    // Progress counts encrypted bytes read, not decrypted bytes
                                    // written.
                                    mTotalDownloadSizeBytes += noBytesRead;
                                    timeUpdateCounter += noBytesRead;
                                    
                                    mTimeRemainingHelper.calculateTimeRemaining(noBytesRead);

                                    try {
                                        mCallback.onProgressUpdateByContentType((int) (mTotalDownloadSizeBytes / BYTES_IN_KB), contentType);
                                    } catch (RemoteException e1) {
                                        e1.printStackTrace();
                                    }
                                    
                                    // Called for every chunk, but it sends only after enough time
                                    // has passed since mTimeSinceLastAck.
                                    sendBlankAck(httpClient, syncModule, System.currentTimeMillis(), mCallback);
                                    
                                }

                            }

                            try {
                                // doFinal flushes the held-back final block and strips the
                                // padding; any failure here, including bad padding, becomes an
                                // IOException that ends the whole download.
                                noBytesProcessed = cipher.doFinal(refreshBuffer, 0);
                                os.write(refreshBuffer, 0, noBytesProcessed);

                            } catch (Exception e) {
                                throw new IOException(e.getMessage());
                            }

                            mCallback.onProgressUpdateByContentType((int) (mTotalDownloadSizeBytes / BYTES_IN_KB), contentType);

                            // The row is inserted only after the file is fully written; the last
                            // path segment of the returned URI is the row id, which is stored with
                            // the server hash and copied into sourceId so the success ack carries
                            // it.
                            Uri result = mContentResolver.insert(getMediaUri(file.contentType), cv);
                            long dataId = Long.valueOf(result.getLastPathSegment());
                            mDatabase.setHash(dataId, file.contentType, file.hash);
                            file.sourceId = String.valueOf(dataId);

                            // A mismatch is only logged; the success ack is still sent.
                            byte[] digest = md.digest();
                            String hashCode = NiceString.varByte(digest, HexPrinter.getPrinter());

                            if (!hashCode.equals(file.hash)) {
                                s_logger.warn("Hash mismatch for " + file.name + ": generated: " + hashCode + " != " + file.hash);
                            }

                            sendSuccessAck(httpClient, syncModule, file, mCallback);

                        } catch (ShortBufferException e) {
                            e.printStackTrace();
                            // A too-small output buffer is reported as a cancellation.
                            throw new SyncCancelledException("short buffer exception");
                        } catch (RemoteException e2) {
                            // A RemoteException from the callback after the loop skips the insert
                            // and the ack for this file, and the loop goes on to the next entry.
                            e2.printStackTrace();
                        } finally {
                            // Both streams are closed whether the file succeeded or not.
                            try {
                                if (is != null) {
                                    is.close();
                                }
                                if (os != null) {
                                    os.close();
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (java.lang.IllegalStateException exc) {
                    sendFailureAck(httpClient, syncModule, file, mCallback);
                    exc.printStackTrace();
                }
            }
        }
    }

    private void sendSuccessAck(HttpClient httpClient, PBBaseSyncModule syncModule, FileData file, ISyncCallback callback) {
        sendAck(httpClient, syncModule, file, "SUCCESS", callback);
    }

    /**
     * Sends a SUCCESS or FAILURE ack for one file. A null or empty sourceId and a null size are
     * sent as 0; errors while sending are only logged, so a lost ack never stops the download
     * loop.
     */
    private void sendAck(HttpClient httpClient, PBBaseSyncModule syncModule, FileData file, String result, ISyncCallback callback) {
        try {

            mCallback.setProgressMax(100);
            mCallback.onProgressUpdate(0);
            mCallback.onEventTextChange("Sending Ack: " + file.name);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }

        SyncSummary.Ack ack = new SyncSummary.Ack(file.sourceId, file.masterId, file.contentType, result, file.operation, file.locator);

        Log.d(TAG, "SENDING ACK: " + ack.toString());

        try {
            syncModule.sendAck(httpClient, new PBContentSyncAckContentProducer(mContext, ack, file.hash, file.sourceId == null || file.sourceId.equals("") ? 0
                    : Long.parseLong(file.sourceId), file.contentType, file.mimeType, file.name, file.size == null ? 0 : Long.parseLong(file.size),
                    ack.locator, "true"), false, false, mContext, callback);
            mCallback.onProgressUpdate(100);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        } catch (NumberFormatException e) {
            Log.d(TAG, "file data: " + file.toString());
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendFailureAck(HttpClient httpClient, PBBaseSyncModule syncModule, FileData file, ISyncCallback callback) {
        sendAck(httpClient, syncModule, file, "FAILURE", callback);
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the trailing separator keeps a sibling such
     * as "/sdcard/media2/x" from matching "/sdcard/media". If a canonical path can't be resolved,
     * the file counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps a content type to its external MediaStore URI and returns null for any other type.
     */
    private Uri getMediaUri(String contentType) {
        Uri uri = null;
        if (contentType.equals("vnd.android.cursor.dir/audio"))
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        else if (contentType.equals("vnd.android.cursor.dir/image"))
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        else if (contentType.equals("vnd.android.cursor.dir/video"))
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        return uri;
    }
    
    // sends an empty keep-alive ack once 20 minutes have passed since the last one
    private void sendBlankAck(EasyHttpClient httpClient, PBBaseSyncModule syncModule, long time, ISyncCallback callback) throws ClientProtocolException, IOException {
            
        // Minutes are truncated, so 1,250,000 ms gives 20.8, which becomes 20 and sends a
        // keep-alive, while 1,190,000 ms gives 19 and sends nothing.
        float convert = (time - mTimeSinceLastAck) / 60000.0F;
        int elapsedMinutes = (int) convert;
        
        if (elapsedMinutes >= 20) {
            mTimeSinceLastAck = System.currentTimeMillis();
            syncModule.sendEmptyAck(httpClient, true, false, mContext, callback);
        }
    }
}
