package com.renratro.android.sync.service.http;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

public class AppFlowDownloadContentProducer implements ContentProducer, ProtocolConstants
{

    /**
     * Logger
     */
    private static final Logger s_logger = LoggerFactory.getLogger( AppFlowDownloadContentProducer.class );

    private final String f_propertyName;

    public AppFlowDownloadContentProducer( String propertyName )
    {
        f_propertyName = propertyName;
    }

    /**
     * @see org.apache.http.entity.ContentProducer#writeTo(java.io.OutputStream)
     */
    public void writeTo( OutputStream os ) throws IOException
    {
        // Writes an asyncml request holding one prop-download element for the property, then
        // flushes and closes the stream.
        os.write( TAG_ASYNCML );
        os.write( TAG_REQUEST );
        // getBytes here uses the platform default charset.
        os.write( ( "<prop-download name=\"" + f_propertyName + "\" />" ).getBytes() );
        os.write( TAG_REQUEST_END );
        os.write( TAG_ASYNCML_END );
        os.flush();
        os.close();
    }

}
