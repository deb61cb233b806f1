package com.renratro.android.sync.service.http;

import android.content.Context;
import android.database.Cursor;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

import com.renratro.android.util.XmlEncoder;

/**
 * Subclasses produce the request document; this class supplies the serialization of one plugin
 * row.
 */
public abstract class BasePluginSyncContentProducer implements ContentProducer, ProtocolConstants
{
    /** Logger */
    private static final Logger s_logger = LoggerFactory.getLogger( BasePluginSyncContentProducer.class );

    protected final Context f_context;

    public BasePluginSyncContentProducer( Context context )
    {
        f_context = context;
    }

    /**
     * @see org.apache.http.entity.ContentProducer#writeTo(java.io.OutputStream)
     */
    public abstract void writeTo( OutputStream os ) throws IOException;

    /**
     * Serialize out the current row of the plugin cursor
     * 
     * @param pluginCursor
     * @param os
     * @throws IOException
     */
    protected void writePlugin( Cursor pluginCursor, OutputStream os ) throws IOException
    {
        // Columns are read by position, so the cursor must project id, mimetype, installed,
        // plugin_type, uuid, times_used, state, package and plugin_name in exactly this order.
        s_logger.debug( "PluginId: " + pluginCursor.getLong( 0 ) );
        try
        {
            // Writes one self-closing plugin element for the current row without moving the
            // cursor.
            os.write( "<plugin xmlns=\"http://plugin.android.sync.ama.renratro.com\" ".getBytes() );
            os.write( ( "plugin_id=\"" + pluginCursor.getLong( 0 ) + "\" " ).getBytes() );
            os.write( ( "mimetype=\"" + XmlEncoder.encode( pluginCursor.getString( 1 ) ) + "\" " ).getBytes() );
            os.write( ( "installed=\"" + pluginCursor.getInt( 2 ) + "\" " ).getBytes() );
            os.write( ( "plugin_type=\"" + pluginCursor.getInt( 3 ) + "\" " ).getBytes() );
            os.write( ( "uuid=\"" + XmlEncoder.encode( pluginCursor.getString( 4 ) ) + "\" " ).getBytes() );
            os.write( ( "times_used=\"" + pluginCursor.getInt( 5 ) + "\" " ).getBytes() );
            os.write( ( "state=\"" + pluginCursor.getInt( 6 ) + "\" " ).getBytes() );
            os.write( ( "package=\"" + XmlEncoder.encode( pluginCursor.getString( 7 ) ) + "\" " ).getBytes() );
            os.write( ( "plugin_name=\"" + XmlEncoder.encode( pluginCursor.getString( 8 ) ) + "\" " ).getBytes() );
            os.write( "/>".getBytes() );
        }
        finally
        {

        }
    }
}
