/*
 * Streams an XML sync request body with one record per item in the device's image, audio and video
 * media collections. Each record carries the item's id, display name, SHA-256 hash, content type,
 * MIME type and file size. The constructor first fills the hash cache in SyncDatabase for one
 * collection URI or a list of them, and hashes only ids that have no stored hash. writeTo then
 * walks the same collections, writes the records, drops cache entries for ids that have
 * disappeared and stores counts in SyncResults. A thread interrupt during either pass surfaces as
 * SyncCancelledException, which writeTo turns into an IOException.
 */
package com.renratro.android.sync.service.http;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.database.SyncDatabase;
import com.renratro.android.sync.domain.SyncResults;
import com.renratro.android.sync.exception.SyncCancelledException;
import com.renratro.android.util.SHA256Util;
import com.renratro.android.util.XmlEncoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

public class ContentSyncContentProducerHelper implements ContentProducer, ProtocolConstants, MediaDBConstants
{
   private static final Logger s_logger = LoggerFactory.getLogger(ContentSyncContentProducerHelper.class);

   private final ISyncCallback mCallback;

   protected final Context mContext;

   /**
    * Static, so the image and video byte totals keep growing across every instance and every sync
    * until a caller resets them with the setters.
    */
   private static long mTotalSizeOfImages = 0;

   private static long mTotalSizeOfVideos = 0;


   private SyncResults mSyncResults;
   
   /**
    * Only one of mMediaUris and mMediaUri is set, depending on which constructor ran, and writeTo
    * checks the list first.
    */
   private ArrayList<Uri> mMediaUris;
    
   private Uri mMediaUri;
   

   private final ContentResolver mResolver;

   private final SyncDatabase mDatabase;

   public ContentSyncContentProducerHelper(Context context, ISyncCallback callback,
	SyncResults aSyncResults, ArrayList<Uri> mediaUris)
	throws SyncCancelledException
   {
	mContext = context;
	// The database opened here is closed at the end of writeTo, so the hash pass in the
	// constructor must run before the stream is written.
	mDatabase = new SyncDatabase(context);
	mResolver = context.getContentResolver();
	mCallback = callback;
	mMediaUris = mediaUris;
	mSyncResults = aSyncResults;
	// Hashing happens during construction, so building this object can take a long time and can
	// itself throw SyncCancelledException.
	populateAllMediaHash();
   }
   
   public ContentSyncContentProducerHelper(Context context, ISyncCallback callback,
       SyncResults aSyncResults, Uri aMediaUris)
       throws SyncCancelledException
      {
       mContext = context;
       mDatabase = new SyncDatabase(context);
       mResolver = context.getContentResolver();
       mCallback = callback;
       mMediaUri = aMediaUris;
       mSyncResults = aSyncResults;
       populateMediaHash();
      }
   

   @Override
   public void writeTo(OutputStream aOutputStream) throws IOException
   {
	// write the "async" tag
	aOutputStream.write(TAG_ASYNCML);
	// write the "request" tag
	aOutputStream.write(TAG_REQUEST);

	// write the "sync tag"
	aOutputStream.write(TAG_SYNC);
	// If neither a list nor a single URI was given, only the empty asyncml/request/sync envelope
	// is written.
	if (mMediaUris != null)
	{
	  try
	  {
	   writeAllContent(aOutputStream);
	  }
	  catch (SyncCancelledException e)
	  {
	   // ContentProducer.writeTo may only throw IOException, so cancellation is wrapped to pass
	   // through the HTTP entity.
	   throw new IOException("Sync cancelled");
	  }
	}
	else if (mMediaUri !=null)
	{
	  try 
	  {
	    writeContent(mMediaUri, aOutputStream);
	  } 
	  catch (SyncCancelledException e) 
	  {
	    throw new IOException("Sync cancelled");
	  }
	}
	// write the "sync" end tag
	aOutputStream.write(TAG_SYNC_END);

	// write the request end tag
	aOutputStream.write(TAG_REQUEST_END);
	// write the end "async" tag
	aOutputStream.write(TAG_ASYNCML_END);

	// make sure we flush the data
	aOutputStream.flush();

	// close the stream
	aOutputStream.close();

	mDatabase.close();

   }

   /**
    * A failure other than cancellation is logged and skips the rest of that URI, and the loop
    * moves on to the next URI.
    */
   public void populateAllMediaHash() throws SyncCancelledException
   {
	s_logger.info("Populating media hashes");
	if (mMediaUris != null)
	{
	  for(Uri mediaUri : mMediaUris)
	  {
	    Cursor mediaCursor = null;
	    try
	    {
	      String contentType = getContentType(mediaUri);
	      mediaCursor = mContext.getContentResolver().query(mediaUri,
	        MEDIA_QUERY, null, null, null);
	      // One 4096-byte buffer is reused for hashing every row of this collection.
	      byte[] buf = new byte[4096];
	      while (mediaCursor.moveToNext())
	      {
	        long id = mediaCursor.getLong(0);
	        setHash(id, mediaUri, contentType, buf);
	        // Interruption is checked after each row, and Thread.interrupted clears the flag as it
	        // reads it.
	        if (Thread.interrupted())
	        {
	          throw new SyncCancelledException("Sync cancelled");
	        }
	      }
	    }
	    catch (SyncCancelledException e)
	    {
	     // This rethrow keeps the general Exception handler below from swallowing a cancellation.
	     throw e;
	    }
	    catch (Exception e)
	    {
	      s_logger.warn("Failed to populate hash", e);
	    }
	    finally
	    {
	      if (mediaCursor != null)
	      {
	        try
	        {
	          mediaCursor.close();
	        }
	        catch (Exception e)
	        {
	          s_logger.debug("Failed to close media cursor. Oh well", e);
	        }
	      }
	    }
	    
	  }
	}
   }


   // initialize the media DB with ids and hashes for which they map
   public void populateMediaHash() throws SyncCancelledException
   {
	// This single-URI version of the hash pass logs any non-cancellation failure and returns,
	// leaving the rows already hashed in the database.
	if (mMediaUri != null)
	{
	  Cursor mediaCursor = null;
	  try
	  {
	    String contentType = getContentType(mMediaUri);
	    mediaCursor = mContext.getContentResolver().query(mMediaUri,
	        MEDIA_QUERY, null, null, null);
	    // create a buffer to use for hashing
	    byte[] buf = new byte[4096];
	    while (mediaCursor.moveToNext())
	    {
	      long id = mediaCursor.getLong(0);
	      setHash(id, mMediaUri, contentType, buf);

	      // if the thread has been interrupted
	      if (Thread.interrupted())
	      {
	        // throw cancellation exception because it means the sync is
	        // being cancelled
	        throw new SyncCancelledException("Sync cancelled");
	      }
	    }
	  }
	  catch (SyncCancelledException e)
	  {
	    throw e;
	  }
	  catch (Exception e)
	  {
	    s_logger.warn("Unable to populateMediaHash:", e);
	  }
	  finally
	  {
	    if (mediaCursor != null)
	    {
	      try
	      {
	        mediaCursor.close();
	      }
	      catch (Exception e)
	      {
	      }
	    }
	  }
	}
      }
   
   /**
    * Reads the file through the resolver only when the database holds no hash for this id and
    * type. Otherwise it does nothing, so later syncs reuse earlier results.
    */
   public void setHash(long id, Uri aMediaUri, String aContentType, byte[] aBuffer) throws IOException
   {
     String hash = mDatabase.retrieveHash(id, aContentType);
     if (hash == null)
     {
       Uri uri = ContentUris.withAppendedId(aMediaUri, id);
       InputStream is = mResolver.openInputStream(uri);
       hash = SHA256Util.generateSHA256HashString(is, aBuffer);
       mDatabase.setHash(id, aContentType, hash);
     }
   }

   protected void writeAllContent(OutputStream aOutputStream)
		   throws IOException, SyncCancelledException
   {
	for (Uri mediaUri: mMediaUris)
	{
	  writeContent(mediaUri, aOutputStream);
	}
	
   }
   
   private void writeContent(Uri mediaUri, OutputStream aOutputStream)
	throws IOException, SyncCancelledException 
   {
	// Checked once per collection before any query, so cancellation between collections is caught
	// even when a cursor is empty.
	if (Thread.interrupted())
	{
	  throw new SyncCancelledException("Sync cancelled");
	}
	s_logger.info("Writing Content");
	String contentType = getContentType(mediaUri);
	ArrayList<Uri> imageToRemove = new ArrayList<Uri>();
	// Starts with every id cached for this type and removes each id the cursor returns. For
	// example, cached 5, 7 and 9 against a cursor returning 5 and 9 leaves 7, which is deleted
	// from the database and counted as one server delete.
	ArrayList<Long> hashToRemove = mDatabase.getListForContentType(contentType);
	// A URI that getContentType does not recognise gives null, and then nothing is written for
	// that collection.
	if(contentType != null)
	{
	Cursor mediaCursor = mContext.getContentResolver().query(mediaUri,
	    MEDIA_QUERY, null, null, null);

	byte[] buf = new byte[4096];
	while (mediaCursor.moveToNext())
	{
	  // whenever we get a request to write the data, check for
	  // cancellation of sync
	  if (Thread.interrupted())
	  {
	    throw new SyncCancelledException("Sync cancelled");
	  }

	  // get next id
	  long id = mediaCursor.getLong(0);// id
	  // Columns are read by position, so the order of MEDIA_QUERY must be id, display name, data
	  // path, MIME type.
	  String name = mediaCursor.getString(1);// display_name
	  String mimeType = mediaCursor.getString(3);// mimetype

	  String hash = getHash(id, mediaUri, contentType, buf);

	  File file = new File(mediaCursor.getString(2));// _data
	  // The size comes from the file on disk, and File.length returns 0 when the path does not
	  // exist.
	  long size = file.length();
	  // Only image and video sizes feed the static totals; audio sizes appear only in the records.
	  if(contentType.equals("vnd.android.cursor.dir/image"))
	  {
	    mTotalSizeOfImages = mTotalSizeOfImages+size;
	  }
	  else if(contentType.equals("vnd.android.cursor.dir/video"))
	  {
	    mTotalSizeOfVideos = mTotalSizeOfVideos+size;
	  }

	  // add the hash and id
	  writeHash(hash, id, contentType, mimeType, name, size, aOutputStream);
	  hashToRemove.remove(id);
	  if(contentType.equals("vnd.android.cursor.dir/image"))
	  {
	    mSyncResults.mNumTotalImages = mSyncResults.mNumTotalImages + 1;
	  }
	  if(contentType.equals("vnd.android.cursor.dir/audio"))
	  {
	    mSyncResults.mNumTotalAudios = mSyncResults.mNumTotalAudios + 1;
	  }
	  if(contentType.equals("vnd.android.cursor.dir/video"))
	  {
	    mSyncResults.mNumTotalVideos = mSyncResults.mNumTotalVideos + 1;
	  }	
	}
	// clear hashes of media no longer present from the db
	for(Long id : hashToRemove)
	{
	  mDatabase.removeHash(id, contentType);
	}
	if(contentType.equals("vnd.android.cursor.dir/image"))
	{
	  // Delete counts are assigned rather than added, so each type's count reflects only its own
	  // collection on this pass.
	  mSyncResults.mImageDeleteServer = hashToRemove.size();
	}
	if(contentType.equals("vnd.android.cursor.dir/audio"))
	{
	  mSyncResults.mAudioDeleteServer = hashToRemove.size();
	}
	if(contentType.equals("vnd.android.cursor.dir/video"))
	{
	  mSyncResults.mVideoDeleteServer = hashToRemove.size();
	}
	// The cursor is closed only when the loop ends normally.
	mediaCursor.close();
	s_logger.info("Finished writing content");
	}
   }
   /**
    * Write the hash data to the output stream.
    */
   public void writeHash(String aHash, long aId, String aContentType, String aMimeType, String aDisplayName, long aSize,
	OutputStream aOutputStream) throws IOException
   {

	// write the record content tag
	aOutputStream.write(TAG_RECORD_CONTENT);

	// begin the CDATA
	aOutputStream.write(CDATA);

	// The tag is built by hand. Name, content type and MIME type go through XmlEncoder, while id,
	// hash and size are numeric or hex and are appended as they are.
	StringBuilder builder = new StringBuilder();

	builder.append("<");

	builder.append("content");
	builder.append(" xmlns=\"http://content.android.sync.example\"");

	// add the attributes of the <content> tag
	builder.append(" ");
	builder.append("id");
	builder.append("=\"");
	builder.append(aId);
	builder.append("\"");
	builder.append(" ");
	builder.append("name");
	builder.append("=\"");
	builder.append(XmlEncoder.encode(aDisplayName));
	builder.append("\"");
	builder.append(" ");
	builder.append("hash");
	builder.append("=\"").append(aHash).append("\"");

	builder.append(" ");
	builder.append("content-type").append("=\"");
	builder.append(XmlEncoder.encode(aContentType));
	builder.append("\"");

	builder.append(" ");
	builder.append("mime-type").append("=\"");
	builder.append(XmlEncoder.encode(aMimeType));
	builder.append("\"");
	
        builder.append(" ");
        builder.append("size").append("=\"").append(aSize);
        builder.append("\"");

	// close the <content> tag
	builder.append("/");
	builder.append(">");

	// write the tag and its attributes
	aOutputStream.write(builder.toString().getBytes());

	// end the CDATA
	aOutputStream.write(CDATA_END);
	// write the end record content tag
	aOutputStream.write(TAG_RECORD_CONTENT_END);
   }


   /**
    * Returns the image bytes summed by writeContent since the last reset.
    */
   public static long getTotalSizeOfImages()
   {
       return mTotalSizeOfImages;
   }


   /**
    * Lets a caller zero the static total before a new sync.
    */
   public static void setTotalSizeOfImages(long val)
   {
       mTotalSizeOfImages = val;
   }


   /**
    * Returns the video bytes summed by writeContent since the last reset.
    */
   public static long getTotalSizeOfVideos()
   {
       return mTotalSizeOfVideos;
   }


   /**
    * Lets a caller zero the static total before a new sync.
    */
   public static void setTotalSizeOfVideos(long val)
   {
       mTotalSizeOfVideos = val;
   }


   /**
    * Gets a hash for a particular id and content type
    * 
    * @param aBuf
    *            A buffer to use to perform file operations
    */
   private String getHash(long aId, Uri mediaUri, String aContentType, byte[] aBuf)
	throws IOException
   {
	// Normally a cache hit, because the constructor's pass already stored hashes for the same
	// rows. A miss means the item appeared after that pass, and it is hashed now.
	String hash = mDatabase.retrieveHash(aId, aContentType);

	if (hash == null)
	{
	  Uri uri = ContentUris.withAppendedId(mediaUri, aId);
	  InputStream is = mResolver.openInputStream(uri);
	  hash = SHA256Util.generateSHA256HashString(is, aBuf);
	  mDatabase.setHash(aId, aContentType, hash);
	}
	return hash;
   }

   /**
    * Matches only the exact external-storage URIs for images, audio and video. Any other URI,
    * including internal-storage ones, maps to null.
    */
   private String getContentType(Uri aUri)
   {
	if (aUri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
	{
	  return "vnd.android.cursor.dir/image";
	}
	if (aUri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI))
	{
	  return "vnd.android.cursor.dir/audio";
	}
	if (aUri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
	{
	  return "vnd.android.cursor.dir/video";
	}
	return null;
   }

}
