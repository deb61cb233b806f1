/*
 * Applies a sync server's XML response to the device's media store in two layers of SAX parsing.
 * handleResponse parses the outer document on the calling thread. Each <operation> element starts
 * a ParseCDATA thread, and the outer handler copies all text it sees into a pipe that this thread
 * reads as its own XML document; </operation> closes the pipe and waits for the thread. For each
 * <content> element, the inner thread transmits, creates or deletes a media item, Base64-decodes
 * the element's text into a created item, keeps hashes in SyncDatabase, counts into SyncResults
 * and adds acknowledgements to mAck. An <error> element or a failed decode is stored in
 * mSyncException, which stops the outer parse and is then exposed through getSyncException rather
 * than thrown.
 */
package com.renratro.android.sync.service.http;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.database.SyncDatabase;
import com.renratro.android.sync.domain.SyncResults;
import com.renratro.android.sync.exception.OutOfSpaceException;
import com.renratro.android.sync.exception.SyncException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContentSyncResponseHandler implements ResponseHandler<Void>
{
    protected static final Logger s_logger = LoggerFactory
            .getLogger( ContentSyncResponseHandler.class );

    /**
     * Opened in the constructor and closed in handleResponse's finally block; ParseCDATA writes
     * and removes hashes through it while a response is being parsed.
     */
    private final SyncDatabase f_database;

    private final ContentResolver mContentResolver;

    private final SyncResults mResults;

    /**
     * Written by the outer handler for an <error> element and by a ParseCDATA thread when decoding
     * fails; once it is non-null, the next outer start tag aborts the parse.
     */
    private SyncException mSyncException;

    private final ISyncCallback mCallback;

    /**
     * Shared with the inner threads, which add an Ack per created or deleted item and call
     * transmit for each transmitted one.
     */
    protected final ContentSyncAckContentProducer mAck;

    private static final String TAG = ContentSyncResponseHandler.class
            .getSimpleName();

    public ContentSyncResponseHandler(Context context, ISyncCallback callback,
            ContentSyncAckContentProducer ack, SyncResults syncResults)
    {
        mAck = ack;
        mCallback = callback;
        mContentResolver = context.getContentResolver();
        mResults = syncResults;

        f_database = new SyncDatabase( context );
    }

    public Void handleResponse( HttpResponse httpResponse )
            throws ClientProtocolException, IOException
    {

        try
        {
            // Returns null in every case; the outcome is delivered through the media store,
            // mResults, mAck and mSyncException.
            parseResponse( httpResponse );
        }
        catch ( IllegalStateException e )
        {
            // Rewrapped so that callers see only the declared ClientProtocolException or
            // IOException.
            throw new ClientProtocolException( e );
        }
        catch ( ParserConfigurationException e )
        {
            // A parse failure is a protocol failure, unless it only stopped the parse at a server
            // or decode error, which callers learn about through getSyncException.
            s_logger.error( "Failed to parse response", e );
            throw new ClientProtocolException( e );
        }
        catch ( SAXException e )
        {
            s_logger.error( "Failed to parse response", e );
            // With mSyncException set, this SAXException is the deliberate abort from startElement
            // or a failed pipe write after the inner thread stopped, so it is logged and the
            // method returns normally.
            if ( mSyncException == null ) throw new ClientProtocolException( e );
        }
        finally
        {
            //always required to close this stream... 
            httpResponse.getEntity().consumeContent();
            // Runs whether the parse finished or aborted, so the database is closed after every
            // response handled by this instance.
            f_database.close();
        }

        return null;
    }

    public SyncException getSyncException()
    {
        // Null unless an <error> element was seen or a decode failed during handleResponse.
        return mSyncException;
    }

    /* Turn off external entity resolution where the parser supports it */
    private static void disableExternalEntities( SAXParserFactory factory )
    {
        // Shared by the outer parser and every ParseCDATA parser; a factory that rejects either
        // feature throws, and the exception is only logged so that a parser can still be built.
        try
        {
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        }
        catch ( Exception e )
        {
            s_logger.info( "External entities could not be disabled", e );
        }
    }

    private void parseResponse( HttpResponse httpResponse ) throws
            ParserConfigurationException, SAXException, IllegalStateException,
            IOException
    {

        // use the factory to create a SAXParser instance
        SAXParserFactory factory = SAXParserFactory.newInstance();
        disableExternalEntities( factory );
        SAXParser parser = factory.newSAXParser();

        // DefaultHandler implements the ContentHandler interface
        DefaultHandler handler = new DefaultHandler()
        {

            @Override
            public void startDocument()
            {
            }

            // Replaced at each <operation>: pos is the write end used by characters(), pis the
            // read end handed to the ParseCDATA thread held in thread.
            PipedInputStream pis;

            PipedOutputStream pos;

            ParseCDATA thread;

            @Override
            public void startElement( String uri, String localName,
                    String qName, Attributes attributes ) throws SAXException
            {
                // Aborting at the next start tag, rather than where the error was recorded, lets
                // the <error> element itself and any text already forwarded be handled first.
                if ( mSyncException != null )
                {
                    throw new SAXException( mSyncException.getMessage() );
                }

                Log.d(TAG, "<" + localName + ">");

                if ( localName.equals( "error" ) )
                {
                    String errorMessage = attributes.getValue( "message" );
                    String operation = attributes.getValue( "operation" );
                    // The message attribute is passed both as the message and as a later argument,
                    // next to the operation attribute; the text "2" is passed as it stands.
                    mSyncException = new SyncException( errorMessage,
                            "2", errorMessage,
                            operation );
                }
                else if ( localName.equals( "operation" ) )
                {
                    String operation = attributes.getValue( "type" );
                    // These ids are only logged here; the inner parser reads its own ids from each
                    // <content> element.
                    String masterId = attributes.getValue( "masterid" );
                    String sourceId = attributes.getValue( "sourceid" );
                    pis = new PipedInputStream();
                    try
                    {
                        // The pipe is connected before the thread starts, so the reader never sees
                        // an unconnected stream.
                        pos = new PipedOutputStream( pis );
                        s_logger.debug( "Parsing operation[" + operation
                                + "]masterid[" + masterId + "]sourceId["
                                + sourceId + "]" );
                        thread = new ParseCDATA( pis, operation );
                        thread.start();
                    }
                    catch ( IOException e )
                    {
                        // If connecting fails, no new thread is started and the outer parse goes
                        // on.
                        s_logger.error( "Error parsing cdata", e );
                    }
                }

            }

            @Override
            public void endElement( String uri, String localName, String qName )
                    throws SAXException
            {
                Log.d(TAG, "</" + localName + ">");

                if ( localName.equals( "operation" ) )
                {
                    if ( thread != null )
                    {
                        // Close the connection and wait for the thread to
                        // finish
                        s_logger.info( "Stopping the thread from reading" );
                        try
                        {
                            // Closing the write end gives the inner parser end-of-stream so its
                            // parse can finish; join then waits, so only one operation's thread is
                            // working at a time, and its counts and acks are complete before the
                            // next <operation> begins.
                            pos.close();
                            thread.join();
                        }
                        catch ( InterruptedException e )
                        {
                            s_logger.info( "Thread interrupted", e );
                        }
                        catch ( IOException e )
                        {
                            s_logger.info( "Failed to close pos", e );
                        }
                    }
                }
            }

            @Override
            public void characters( char[] ch, int start, int length )
                    throws SAXException
            {
                try
                {
                    // All text, including whitespace between elements, is forwarded as bytes in
                    // the platform's default charset. A write blocks while the pipe's buffer is
                    // full until the inner thread reads, and it throws once the inner thread has
                    // closed its end, which is how an inner failure reaches the outer parse.
                    pos.write( new String( ch, start, length ).getBytes() );
                    pos.flush();
                }
                catch ( IOException e )
                {
                    throw new SAXException( e );
                }
            }

            @Override
            public void endDocument()
            {
            }
        };
        // Every callback of the handler above runs on this thread; only ParseCDATA parsing happens
        // elsewhere.
        parser.parse( httpResponse.getEntity().getContent(), handler );
    }

    private Uri getMediaUri( String contentType )
    {
        // Maps the three content-type strings to the external MediaStore audio, image and video
        // tables, and returns null for any other value.
        return contentType.equals( "vnd.android.cursor.dir/audio" ) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : contentType.equals( "vnd.android.cursor.dir/image" ) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : contentType.equals( "vnd.android.cursor.dir/video" ) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                : null;
    }

    /**
     * A thread that parses one operation's piped text; its per-item fields are overwritten at each
     * <content> element, and the operation type stays fixed for all of them.
     */
    private class ParseCDATA extends Thread
    {
        private InputStream is;

        private OutputStream os;

        private String mContentType;

        private String mSourceId;

        private String mMasterId;

        /**
         * Null until a create inserts a row or a delete builds an item uri; endElement and the
         * decode-failure cleanup rely on it.
         */
        private Uri mediaUri;

        private String mimeType, name;

        private String hash;

        private final String mOperation;

        public ParseCDATA( InputStream is, String operation )
        {
            this.is = is;
            mOperation = operation;
        }

        @Override
        public void run()
        {
            // use the factory to create a SAXParser instance
            SAXParserFactory factory = SAXParserFactory.newInstance();
            disableExternalEntities( factory );
            // DefaultHandler implements the ContentHandler interface
            DefaultHandler handler = new DefaultHandler()
            {
                @Override
                public void startDocument()
                {
                }

                @Override
                public void startElement( String uri, String localName,
                        String qName, Attributes attributes )
                        throws SAXException
                {

                    // The attribute string is built only for the debug log below.
                    String atts = "";
                    for ( int i = 0; i < attributes.getLength(); i++ )
                    {
                        atts = atts + " " + attributes.getLocalName( i ) + "="
                                + attributes.getValue( i );
                    }

                    Log.d(TAG, "  <" + localName + atts + ">");
                    if ( localName.equals( "content" ) )
                    {
                        mSourceId = attributes.getValue( "id" );
                        // The id attribute fills mSourceId and source-id fills mMasterId, and the
                        // acks pass them on in that order.
                        mMasterId = attributes.getValue( "source-id" );
                        mContentType = attributes.getValue( "content-type" );
                        mimeType = attributes.getValue( "mime-type" );
                        name = attributes.getValue( "name" );
                        hash = attributes.getValue( "hash" );
                        // Reset per item so that a create whose insert or stream fails leaves it
                        // null, and endElement then adds no SUCCESS ack.
                        mediaUri = null;

                        if ( mOperation.equals( "transmit" ) )
                        {
                            s_logger.debug( "Transmit contentType["
                                    + mContentType + "]mimeType[" + mimeType
                                    + "]name[" + name + "]hash[" + hash
                                    + "]srouceId[" + mMasterId + "]" );

                            // A transmit changes nothing locally: it only counts the item and
                            // tells mAck.
                            result( mContentType, mOperation );
                            mAck.transmit( mContentType, mSourceId );
                        }
                        else if ( mOperation.equals( "create" ) )
                        {
                        	try {
								mCallback.onEventTextChange("Receiving file: " + name);
							} catch (RemoteException e) {
								// A failed progress callback is only printed; the item is still
								// created.
								e.printStackTrace();
							}
                            s_logger.debug( "Create contentType["
                                    + mContentType + "]mimeType[" + mimeType
                                    + "]name[" + name + "]hash[" + hash
                                    + "]srouceId[" + mMasterId + "]" );

                            ContentValues cv = new ContentValues();
                            cv.put( "title", name );
                            cv.put( "_display_name", name );

                            // Use the mime type if we were sent one
                            if ( mimeType != null && !mimeType.equals( "" ) )
                            {
                            	cv.put( "mime_type", mimeType );
                            }

                            // Images are written through the resolver's own output stream for a
                            // new row; every other type is written to a file first and then
                            // registered with _data pointing at it.
                            if ( mContentType.equals( "vnd.android.cursor.dir/image" ) )
                            {
                                mediaUri = mContentResolver
                                        .insert(
                                                getMediaUri( mContentType ),
                                                cv );
                                s_logger.debug( "Creating file at "
                                        + mediaUri );
                                try
                                {
                                    os = mContentResolver.openOutputStream(
                                            mediaUri );
                                    // The item is counted as soon as its stream opens, before any
                                    // of its data has been decoded.
                                    result( mContentType, mOperation );
                                
 		                           // The new row's id, taken from the last segment of the returned
 		                           // uri, keys the stored hash.
 		                           f_database.setHash( Long.valueOf(mediaUri.getLastPathSegment()), mContentType, hash );
                                }
                                catch ( FileNotFoundException e )
                                {
                                    s_logger.error( "Failed to open outputstream",
                                            e );
                                }
                            }
                            else
                            {
                                // The folder sits at the root of external storage and is created,
                                // with any missing parents, on first use.
                                String path = Environment.getExternalStorageDirectory() + "/media/";
                                String fileName = name;
                                if ( !( new File( path ) ).exists() )
                                {
                                    new File( path ).mkdirs();
                                }

                                try
                                {
                                    File save = new File (
                                            path, name );
                                    // Compares canonical paths, so a name such as "../x" that
                                    // resolves outside the folder takes the FileNotFoundException
                                    // path: it is logged, os and mediaUri stay null, the item's
                                    // text is skipped and no ack is added.
                                    if ( !isInsideFolder( new File( path ), save ) )
                                    {
                                        throw new FileNotFoundException(
                                                "Invalid file name: " + name );
                                    }
                                    // path ends with "/", so this opens the same file as save.
                                    os = new FileOutputStream( path +
                                                 fileName );
                                    cv.put( "_data",
                                            save.getAbsolutePath() );
                                    mediaUri = mContentResolver.insert(
                                            getMediaUri( mContentType ), cv );
                                    result( mContentType, mOperation );

	                               f_database.setHash( Long.valueOf(mediaUri.getLastPathSegment()), mContentType, hash );
                                }
                                catch ( FileNotFoundException e )
                                {
                                    s_logger.error( "Failed to open outputstream",
                                            e );
                                }
                            }
                        }
                        else if ( mOperation.equals( "delete" ) )
                        {
                        	try {
								mCallback.onEventTextChange("Deleteing file: " + name);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
                            s_logger.debug( "Delete contentType["
                                    + mContentType + "]mimeType[" + mimeType
                                    + "]name[" + name + "]hash[" + hash
                                    + "]srouceId[" + mMasterId + "]" );

                            // The id attribute must parse as a long; it is appended to the table
                            // uri for the content type.
                            mediaUri = ContentUris.withAppendedId( getMediaUri( mContentType ), Long.valueOf( mSourceId) );
                            int result;
                            // For audio, the file is removed first and the row only when the file
                            // deletion succeeded, so result is 1 or 0 rather than a row count.
                            if ( "vnd.android.cursor.dir/audio".equals( mContentType ) )
                            {
                                Uri audioUri = mediaUri;
                                Cursor c = mContentResolver.query(
                                        audioUri,
                                        new String[] { "_data" },
                                        null, null, null );
                                c.moveToFirst();
                                String filePath = c.getString( 0 );

                                result = new File( filePath ).delete() ? 1 : 0;
                                if ( result > 0 )
                                {
                                    mContentResolver.delete(
                                            audioUri, null, null );
                                }
                            }
                            else                                            
                            {
                                // For other types, result is the number of rows the resolver
                                // deleted.
                                result = mContentResolver.delete(
                                        mediaUri, null, null );
                            }

                            // Only a successful delete removes the stored hash and changes the
                            // counts; either way exactly one ack is added per deleted item.
                            if ( result > 0 )
                            {
                                mAck.mAcks.add( new SyncSummary.Ack( mSourceId,
                                        mMasterId, mContentType,
                                        "SUCCESS",
                                        mOperation, "" ) );

		                       f_database.removeHash( Long.valueOf(mediaUri.getLastPathSegment()), mContentType );
                                result( mContentType, mOperation );
                            }
                            else
                            {
                                mAck.mAcks.add( new SyncSummary.Ack( mSourceId,
                                        mMasterId, mContentType,
                                        "FAILURE",
                                        mOperation, "" ) );
                            }
                        }
                        else
                        {
                            // Ends this thread's parse; run only logs it, so no error reaches
                            // mSyncException from here.
                            throw new SAXException( "Unsupported Operation: "
                                    + mOperation );
                        }
                    }
                }

                @Override
                public void endElement( String uri, String localName,
                        String qName )
                {
                    Log.d(TAG, "  </" + localName + ">");

                    // Closing at </content> finishes the written file or row, and the null makes
                    // characters() ignore text outside a created item.
                    if ( localName.equals( "content" ) && os != null )
                    {
                        try
                        {
                            os.close();
                        }
                        catch ( IOException e )
                        {
                            s_logger.error( "Failed to close outputstream", e );
                        }
                        os = null;
                    }

                    // A create is acknowledged only when its insert produced a row, after its data
                    // has been written.
                    if ( localName.equals( "content" ) && mOperation.equals( "create" )
                            && mediaUri != null )
                    {
                        mAck.mAcks.add( new SyncSummary.Ack( mSourceId,
                                mMasterId, mContentType,
                                "SUCCESS",
                                mOperation, "" ) );
                    }
                }

                @Override
                public void characters( char[] ch, int start, int length )
                        throws SAXException
                {
                    try
                    {
                        // Only a create opens os, so the text of transmit and delete items is
                        // dropped.
                        if ( os != null )
                        {
                            decode( new String( ch, start, length ), os );
                        }
                    }
                    catch ( IOException e )
                    {
                        s_logger.error( "Failed to decode", e );

                        // Removes the partly written item; audio follows the same file-first order
                        // as a delete.
                        if ( "vnd.android.cursor.dir/audio".equals( mContentType ) )
                        {
                            Uri uri = mediaUri;
                            Cursor c = mContentResolver
                                    .query(
                                            uri,
                                            new String[] { "_data" },
                                            null, null, null );
                            c.moveToFirst();
                            String filePath = c.getString( 0 );

                            int nRS = new File( filePath ).delete() ? 1 : 0;
                            if ( nRS > 0 )
                            {
                                mContentResolver.delete( uri, null, null );
                            }
                        }
                        else
                        {
                            mContentResolver.delete( mediaUri, null, null );
                        }

                        // Any write failure is reported as out of space; setting it before
                        // throwing lets the outer handler swallow its own resulting SAXException.
                        mSyncException = new OutOfSpaceException( e.getMessage() );
                        throw new SAXException( e.getMessage() );
                    }
                }

                @Override
                public void endDocument()
                {
                }
            };

            // Parse errors are logged and never rethrown; the finally block closes the read end in
            // every case, which is what makes further outer writes to the pipe fail.
            try
            {
                SAXParser parser = factory.newSAXParser();
                parser.parse( is, handler );
            }
            catch ( SAXException e )
            {
                s_logger.error( "Failed to parse xml", e );
            }
            catch ( IOException e )
            {
                s_logger.error( "Failed to parse xml", e );
            }
            catch ( ParserConfigurationException e )
            {
                s_logger.error( "Failed to parse xml", e );
            }
            finally
            {
                try
                {
                    // always required to close the stream
                    is.close();
                }
                catch ( IOException e )
                {
                    s_logger.info( "Failed to close stream", e );
                }
            }
        }

        /**
         * Decoding state is kept between calls because SAX may split an element's text at any
         * point, even inside a four-character group; mState is the 1-to-4 position within the
         * current group, and mOutput holds its three bytes.
         */
        byte[] mOutput = new byte[3];

        int mState = 1;

        /**
         * Decodes standard Base64 text into outputSteam, writing three bytes per complete group;
         * it returns true when the input ends on a group boundary or with correct padding, and
         * false at the first character outside the alphabet.
         */
        public boolean decode( String input, OutputStream outputSteam )
                throws IOException
        {
            int i = 0;
            for ( i = 0; i < input.length(); i++ )
            {
                char ch = input.charAt( i );
                // Line breaks and other whitespace inside the encoded text are skipped without
                // advancing the state.
                if ( Character.isWhitespace( ch ) )
                {
                    continue;
                }

                byte sx = 0;
                // Maps the character to its 6-bit value: A-Z 0-25, a-z 26-51, 0-9 52-61, '+' 62
                // and '/' 63.
                if ( ch >= 'A' && ch <= 'Z' )
                {
                    sx = (byte) ( ch - 'A' );
                }
                else if ( ch >= 'a' && ch <= 'z' )
                {
                    sx = (byte) ( ch - 'a' + 26 );
                }
                else if ( ch >= '0' && ch <= '9' )
                {
                    sx = (byte) ( ch - '0' + 52 );
                }
                else if ( ch == '+' )
                {
                    sx = 62;
                }
                else if ( ch == '/' )
                {
                    sx = 63;
                }
                else if ( ch == '=' )
                {
                    // Padding ends the loop with i left on the '=' for the tail handling below.
                    break;
                }
                else
                {
                    return false;
                }

                // Example "TWFu" (19, 22, 5, 46): state 1 sets byte 0 to 76; state 2 makes it 77
                // and byte 1 96; state 3 makes byte 1 97 and byte 2 64; state 4 makes byte 2 110
                // and writes 77, 97, 110.
                switch ( mState )
                {
                    case 1: // Byte 1 has the high sixed, and two bits of byte 2
                        mOutput[0] = (byte) ( sx << 2 );
                        break;

                    case 2: // Byte 2 has 4 low bits of byte 2, and highest bits
                            // of
                            // byte 3.
                        mOutput[0] |= (byte) ( sx >>> 4 );
                        mOutput[1] = (byte) ( ( sx & 0x0f ) << 4 );
                        break;

                    case 3: // Byte 3 has the low two bits of byte 3
                        mOutput[1] |= (byte) ( sx >>> 2 );
                        mOutput[2] = (byte) ( ( sx & 0x03 ) << 6 );
                        break;

                    case 4: // Byte 4 has the low 6 bits in sx
                        mOutput[2] |= sx;
                        outputSteam.write( mOutput, 0, mOutput.length );
                        break;
                }

                mState = mState < 4 ? mState + 1 : 1;
            }// for

            boolean done = false;
            // With padding, only the complete bytes are written: "TQ==" stops in state 3 and
            // writes the single byte 77, while "TWE=" stops in state 4 and writes two bytes.
            if ( i < input.length() )
            {
                switch ( mState )
                {
                    case 3:
                        outputSteam.write( mOutput, 0, 1 );
                        done = ( input.charAt( i ) == '=' && input
                                .charAt( i + 1 ) == '=' );
                        break;
                    case 4:
                        outputSteam.write( mOutput, 0, 2 );
                        done = input.charAt( i ) == '=';
                        break;
                }
                mState = 1;
            }
            else
            {
                // Without padding, the input counts as done only if its last group was complete.
                done = mState == 1;
            }
            return done;

        }

        private boolean isInsideFolder( File folder, File file )
        {
            try
            {
                // The trailing separator keeps a sibling such as "media2" from passing as inside
                // "media".
                String folderPath = folder.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith( folderPath );
            }
            catch ( IOException e )
            {
                return false;
            }
        }

        /**
         * Routes each counted item to the counters for its operation; other operations are
         * ignored.
         */
        private void result( String contentType, String op )
        {
            if ( op.equals( "create" ) )
            {
                // this is inbound
                setCreateCount( contentType );
            }
            else if ( op.equals( "transmit" ) )
            {
                // this is outbound
                setTransmitCount( contentType );
            }
            else if ( op.equals( "delete" ) )
            {
                setDeleteCount( contentType );
            }
        }

        /**
         * An inbound create counts a client add and raises the type's total; types other than the
         * three are not counted.
         */
        private void setCreateCount( String contentType )
        {
            if ( contentType.equals( "vnd.android.cursor.dir/audio" ) )
            {
                mResults.mAudioAddClient++;
                mResults.mNumTotalAudios++;
            }
            else if ( contentType.equals( "vnd.android.cursor.dir/image" ) )
            {
                mResults.mImageAddClient++;
                mResults.mNumTotalImages++;
            }
            else if ( contentType.equals( "vnd.android.cursor.dir/video" ) )
            {
                mResults.mVideoAddClient++;
                mResults.mNumTotalVideos++;
            }
        }

        /**
         * An outbound transmit counts only a server add, leaving totals unchanged.
         */
        private void setTransmitCount( String contentType )
        {
            if ( contentType.equals( "vnd.android.cursor.dir/audio" ) )
            {
                mResults.mAudioAddServer++;
            }
            else if ( contentType.equals( "vnd.android.cursor.dir/image" ) )
            {
                mResults.mImageAddServer++;
            }
            else if ( contentType.equals( "vnd.android.cursor.dir/video" ) )
            {
                mResults.mVideoAddServer++;
            }
        }

        /**
         * A client delete counts the deletion and lowers the type's total, mirroring
         * setCreateCount.
         */
        private void setDeleteCount( String contentType )
        {
            if ( contentType.equals( "vnd.android.cursor.dir/audio" ) )
            {
                mResults.mAudioDeleteClient++;
                mResults.mNumTotalAudios--;
            }
            else if ( contentType.equals( "vnd.android.cursor.dir/image" ) )
            {
                mResults.mImageDeleteClient++;
                mResults.mNumTotalImages--;
            }
            else if ( contentType.equals( "vnd.android.cursor.dir/video" ) )
            {
                mResults.mVideoDeleteClient++;
                mResults.mNumTotalVideos--;
            }

        }
    }
}
