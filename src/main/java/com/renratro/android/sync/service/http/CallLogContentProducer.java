package com.renratro.android.sync.service.http;

import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.util.Xml;

import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.exception.SyncCancelledException;
import com.renratro.android.util.XmlEncoder;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;
import org.xmlpull.v1.XmlSerializer;

/**
 * Streams the whole call log as one sync request body, one call element per row, reporting
 * percentage progress through the optional callback.
 */
public class CallLogContentProducer implements ContentProducer, ProtocolConstants
{

    /** Logger */
    private static final Logger sLogger = LoggerFactory.getLogger( CallLogContentProducer.class );

    private static final String[] CALLS_PROJECTION = new String[]
    { Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE, Calls.NEW, Calls.CACHED_NAME, Calls.CACHED_NUMBER_TYPE,
            Calls.CACHED_NUMBER_LABEL, };

    private int mTotalCount = 0;
    private int mCurrentCount = 0;
    private int mProgress = 0;
    private ISyncCallback mCallback;
    private XmlSerializer mSerializer;
    private Cursor mCallLogCursor;

    /**
     * Constructor
     * 
     * @param context
     * @param callback
     */
    public CallLogContentProducer( Context context, ISyncCallback callback )
    {
        mCallback = callback;
        mSerializer = Xml.newSerializer();

        // The cursor is opened here and closed by writeTo, so it is consumed by a single writeTo.
        mCallLogCursor = context.getContentResolver().query( CallLog.CONTENT_URI, CALLS_PROJECTION, null, null, null );
        mTotalCount = mCallLogCursor.getCount();

        if ( mCallback != null )
        {
            try
            {
                if ( mTotalCount == 0 )
                {
                    // An empty log is counted as 1 so the progress maximum is positive. This also
                    // makes the count attribute 1 when a callback is given.
                    mTotalCount = 1;
                }
                mCallback.setProgressMax( mTotalCount );
            }
            catch ( RemoteException e )
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * @see org.apache.http.entity.ContentProducer#writeTo(java.io.OutputStream)
     */
    public void writeTo( OutputStream os ) throws IOException
    {
        try
        {
            mSerializer.setOutput( os, "UTF-8" );

            os.write( TAG_ASYNCML );
            os.write( TAG_REQUEST );
            os.write( TAG_SYNC );

            mSerializer.startTag( "", "calllog" );

            mSerializer.attribute( null, "count", String.valueOf( mTotalCount ) );

            // Move data from the cursor to the output stream
            final int numColumns = CALLS_PROJECTION.length;
            while ( mCallLogCursor.moveToNext() )
            {
                // Check for cancellations
                if ( Thread.interrupted() )
                {
                    IOException e = new IOException();
                    e.initCause( new SyncCancelledException( "Sync Cancelled" ) );
                    throw e;
                }

                mSerializer.startTag( "", "call" );

                for ( int i = 0; i < numColumns; i++ )
                {
                    // Null columns are left out; the column name becomes the attribute name.
                    if ( !mCallLogCursor.isNull( i ) )
                    {
                        mSerializer.attribute( "", mCallLogCursor.getColumnName( i ), XmlEncoder
                                .encode( mCallLogCursor.getString( i ) ) );
                    }
                }

                mSerializer.endTag( "", "call" );

                update();
            }

            // After writing all records...close out the call log records
            mSerializer.endTag( "", "calllog" );
            // Flush the serializer's buffered output before writing raw end tags, or they would
            // land ahead of the call records.
            mSerializer.flush();
            os.write( TAG_SYNC_END );
            os.write( TAG_REQUEST_END );
            os.write( TAG_ASYNCML_END );
        }
        finally
        {
            os.flush();
            os.close();
            mCallLogCursor.close();
        }
    }

    private void update()
    {
        mCurrentCount++;

        // Integer percentage, e.g. 3 of 8 rows gives 37.
        mProgress = mCurrentCount * 100 / mTotalCount;
        if ( mCallback != null )
        {
            try
            {
                mCallback.onProgressUpdate( mProgress );
            }
            catch ( RemoteException e )
            {
                e.printStackTrace();
            }
        }
    }
}
