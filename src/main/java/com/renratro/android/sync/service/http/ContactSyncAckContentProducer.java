package com.renratro.android.sync.service.http;

import com.renratro.android.sync.service.http.SyncSummary.Ack;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

/**
 * Writes an ack document holding one record element per Ack.
 */
public class ContactSyncAckContentProducer implements ContentProducer, ProtocolConstants
{

    /**
     * Logger
     */
    private static final Logger s_logger = LoggerFactory.getLogger( ContactSyncAckContentProducer.class );
    private final Collection<Ack> f_ackList;

    public ContactSyncAckContentProducer( Collection<Ack> ackList )
    {
        f_ackList = ackList;
    }

    /**
     * @see org.apache.http.entity.ContentProducer#writeTo(java.io.OutputStream)
     */
    public void writeTo( OutputStream os ) throws IOException
    {
        os.write( TAG_ASYNCML );
        os.write( TAG_ACK );
        Iterator<Ack> iterator = f_ackList.iterator();
        while ( iterator.hasNext() )
        {
            Ack ack = iterator.next();
            // A failing ack is logged and skipped so the remaining records and closing tags are
            // still written.
            try
            {
                writeAck( ack, os );
            }
            catch ( Exception e )
            {
                s_logger.error( "Failed to write ack: " + ack, e );
            }
        }
        os.write( TAG_ACK_END );
        os.write( TAG_ASYNCML_END );
        os.flush();
        os.close();
    }

    private void writeAck( Ack ack, OutputStream os ) throws UnsupportedEncodingException, IOException
    {
        // Fields are concatenated as strings, so a null field is written as the text null.
        os.write( ( "<record masterid=\"" + ack.masterId + "\" sourceid=\"" + ack.sourceId + "\" result=\""
                + ack.result + "\" data-type=\"" + ack.contentType + "\"/>" ).getBytes( "UTF-8" ) );

    }

}
