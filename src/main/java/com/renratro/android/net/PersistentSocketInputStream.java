/*
 * Byte buffer exposed as an InputStream. A producer pushes bytes in with the write methods, and
 * readers pull them out through read calls that wait on the ByteQueue, bounded by the configured
 * timeout. An IOException handed in through setException is rethrown by every later read and
 * available call, letting another thread fail the reader. doneWriting ends input: later writes
 * throw, and the queue is made read-only. mark and skip throw UnsupportedOperationException and
 * reset does nothing.
 */
package com.renratro.android.net;

import com.renratro.android.util.ByteQueue;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This implementation of InputStream has a version of read() that blocks but for
 * a timeout period.
 */
public class PersistentSocketInputStream extends InputStream
{
    private static final Logger s_logger = Logger.getLogger( PersistentSocketInputStream.class.getName() );

    /**
     * Shared between the writing thread and the reading thread; all byte storage and waiting
     * happens inside it.
     */
    private ByteQueue f_byteQueue;
    /**
     * Volatile so a reader or writer on another thread sees doneWriting without locking.
     */
    private volatile boolean f_doneWriting;
    /**
     * Volatile so an error set by another thread is seen by the next read or available call.
     */
    private volatile IOException f_exception;
    private long f_timeoutMs;

    public PersistentSocketInputStream()
    {
        f_byteQueue = new ByteQueue();
        f_doneWriting = false;
        f_exception = null;
        f_timeoutMs = 0;
    }

    /**
     * Applies to reads started after this call; the value is passed unchanged to tryDequeue on
     * each read.
     */
    public void setReadTimeout( long millis )
    {
        f_timeoutMs = millis;
    }

    public void setException( IOException e )
    {
        f_exception = e;
    }

    @Override
    public int read() throws IOException
    {
        // Checked before the queue, so a stored exception is thrown even when buffered bytes
        // remain.
        if( f_exception != null )
        {
            throw f_exception;
        }

        if( s_logger.isLoggable( Level.FINEST ) )
        {
            s_logger.finest( "read() called, returns the byte read or -1 if EOF" );
        }

        try
        {
            // Timeouts and interrupts are turned into IOException, so callers only see the
            // stream's declared exception type.
            return f_byteQueue.tryDequeue( f_timeoutMs );
        }
        catch( InterruptedException e )
        {
            throw new IOException( "Interrupted while trying to dequeue a byte" );
        }
        catch( TimeoutException e )
        {
            throw new IOException( "read() timed out after " + f_timeoutMs + " milliseconds" );
        }
    }

    @Override
    public int available() throws IOException
    {
        if( f_exception != null )
        {
            throw f_exception;
        }

        return f_byteQueue.size();
    }

    /**
     * Closing ends the write side first and then discards buffered bytes, so any unread data is
     * lost.
     */
    @Override
    public void close() throws IOException
    {
        // Write end
        doneWriting();

        // Read end
        f_byteQueue.clear();
    }

    @Override
    public synchronized void mark( int readlimit )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }

    @Override
    public int read( byte[] b, int off, int len ) throws IOException
    {
        if( f_exception != null )
        {
            throw f_exception;
        }

        if( s_logger.isLoggable( Level.FINEST ) )
        {
            s_logger.finest( "read(buf, " + off + ", " + len + ") called" );
        }
        
        if( b == null )
        {
            throw new NullPointerException( "byte[] parameter must not be null" );
        }

        try
        {
            // A len of zero or less is returned as is without touching the queue; for example, len
            // 0 returns 0 and len -3 returns -3.
            return len <= 0 ? len : f_byteQueue.tryDequeue( b, off, len, f_timeoutMs );
        }
        catch( InterruptedException e )
        {
            throw new IOException( "Interrupted while trying to dequeue up to " + len + " bytes" );
        }
        catch( TimeoutException e )
        {
            throw new IOException( "read(byte[]," + off + ", " + len + ") timed out after "
                    + f_timeoutMs + " milliseconds" );
        }
    }

    @Override
    public int read( byte[] b ) throws IOException
    {
        return read( b, 0, b.length );
    }

    @Override
    public synchronized void reset() throws IOException
    {
    }

    @Override
    public long skip( long n ) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Tell this object you are finished writing data.
     * <p>
     * Once this is called, any subsequent calls to write() will result in an IOException.
     * <p>
     * Where as calls to read() will empty the underlying buffer that this object maintains and return
     * -1 when it is empty.
     */
    public void doneWriting()
    {
        f_doneWriting = true;
        // The flag is set before the queue is made read-only, so write() rejects new data from
        // this point on.
        f_byteQueue.makeReadOnly();
    }

    public boolean isDoneWriting()
    {
        return f_doneWriting;
    }

    public void write( byte[] b, int off, int len ) throws IOException
    {
        if( f_doneWriting )
        {
            throw new IOException( "doneWriting() was called, writing is not allowed" );
        }

        if( s_logger.isLoggable( Level.FINEST ) )
        {
            s_logger.finest( "Writing " + len + " bytes from index " + off + " of a byte[] to the ReadableOutputStream" );
        }

        f_byteQueue.enqueue( b, off, len );
    }

    public void write( byte[] b ) throws IOException
    {
        write( b, 0, b.length );
    }

    /**
     * Only the low 8 bits are kept by the cast; for example, 0x1FF is written as 0xFF.
     */
    public void write( int b ) throws IOException
    {
        byte[] oneByte = new byte[1];
        oneByte[0] = ( byte )b;
        write( oneByte, 0, 1 );
    }
}
