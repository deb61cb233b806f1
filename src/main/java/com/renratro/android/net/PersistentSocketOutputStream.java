/*
 * Send buffer that keeps bytes until they are acknowledged. Writers add bytes to a ByteQueue, and
 * the sender reads them at offset f_outstandingBytes without removing them. The sender reports
 * them through bytesSent, and they are removed only through bytesAcked. rollback zeroes the sent
 * count so the next read starts again at the oldest unacknowledged byte. Writers block on
 * f_readMonitor while either limit is reached; bytesAcked, rollback and close wake them. The
 * listener is called after each write step that queued bytes.
 */
package com.renratro.android.net;

import com.renratro.android.util.ByteQueue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistentSocketOutputStream extends OutputStream
{
    private static final Logger s_logger = Logger.getLogger( PersistentSocketOutputStream.class.getName() );

    /**
     * Holds every written byte not yet acknowledged, both sent and unsent, oldest first.
     */
    private final ByteQueue f_byteQueue;
    private final int f_maxQueueBytes;
    private final int f_maxOutstandingBytes;
    private final SocketWriteListener f_listener;
    /**
     * Count of bytes at the front of the queue that were sent but not acknowledged; reads use it
     * as their starting offset. Guarded by f_readMonitor.
     */
    private int f_outstandingBytes;
    /**
     * Lock for the sent count and the object writers wait on.
     */
    private Object f_readMonitor;
    private boolean f_isOutputClosed;
    private final int f_chunkSize;

    /**
     * chunkSize also sizes the ByteQueue and the scratch buffer bytesAcked uses when discarding.
     */
    public PersistentSocketOutputStream(int maxOutstandingBytes, int maxQueuedBytes, int chunkSize, SocketWriteListener listener)
    {
        f_isOutputClosed = false;
        f_outstandingBytes = 0;
        f_maxOutstandingBytes = maxOutstandingBytes;
        f_maxQueueBytes = maxQueuedBytes;
        f_chunkSize = chunkSize;
        f_byteQueue = new ByteQueue(chunkSize);
        f_readMonitor = new Object();
        f_listener = listener;
    }

    @Override
    public void flush() throws IOException
    {
        //Just accept flush without doing anything.
    }
    
    /**
     * No notify is needed here, because a higher sent count only lowers the room writers have.
     */
    public void bytesSent( int byteCount )
    {
        synchronized( f_readMonitor )
        {
            f_outstandingBytes += byteCount;
        }
    }

    public void rollback()
    {
        // Forces everything to be resent
        synchronized( f_readMonitor )
        {
            f_outstandingBytes = 0;
            f_readMonitor.notifyAll();
        }
    }

    /**
     * Removes byteCount bytes from the front in pieces of at most chunkSize, taking the lock for
     * each piece so writers can wake between pieces. For example, with chunkSize 1024 and
     * byteCount 2500 the pieces are 1024, 1024 and 452. Each removed byte also lowers the sent
     * count.
     */
    public void bytesAcked( int byteCount ) throws InterruptedException
    {
        // The scratch buffer only receives discarded bytes; its contents are never used.
        byte[] chunk = new byte[f_chunkSize];
        int nDiscarded = 0;
        while( nDiscarded < byteCount )
        {
            int toDiscard = chunk.length;
            if( byteCount - nDiscarded < toDiscard )
            {
                toDiscard = byteCount - nDiscarded;
            }

            synchronized( f_readMonitor )
            {
                int chunkDiscarded = f_byteQueue.dequeue( chunk, 0, toDiscard );
                nDiscarded += chunkDiscarded;
                f_outstandingBytes -= chunkDiscarded;
                f_readMonitor.notifyAll();
            }
        }
    }

    private int internalWrite( byte[] b, int off, int len ) throws IOException
    {
        if( f_isOutputClosed )
        {
            throw new IOException( "This output stream has already been closed, writing is not allowed" );
        }

        int nWritten = 0;

        if( s_logger.isLoggable( Level.FINE ) )
        {
            s_logger.fine( "Asked to write " + len + " bytes when we have " + f_byteQueue.size() + "/" + f_maxQueueBytes + " queued and " + f_outstandingBytes + "/" + f_maxOutstandingBytes + " outstanding" );
        }
        while( nWritten < len )
        {
            synchronized( f_readMonitor )
            {
                // Waits while either limit is reached, for example 4096 of 4096 outstanding. The
                // condition is rechecked after each wake-up because notifyAll wakes every waiter.
                while( ( f_outstandingBytes >= f_maxOutstandingBytes
                        || f_byteQueue.size() >= f_maxQueueBytes
                        ) && !f_isOutputClosed )
                {
                    // Wait for the queue condition to get to write some more bytes
                    try
                    {
                        f_readMonitor.wait();
                    }
                    catch( InterruptedException e )
                    {
                        throw new IOException( "Interrupted while waiting for acknowledgements for outstanding bytes" );
                    }
                }
            }

            // A close during the wait leaves the loop; checking here stops any more bytes from
            // being queued.
            if( f_isOutputClosed )
            {
                throw new IOException( "This output stream has already been closed, writing is not allowed" );
            }

            int leftToWrite = len - nWritten;
            int queueSpaceLeft = f_maxQueueBytes - f_byteQueue.size();
            int outstandingLeft = f_maxOutstandingBytes - f_outstandingBytes;
            // The step is the smallest of the bytes left, the queue room and the outstanding room.
            // For example, with len 5000, 6000 of 8192 queued and 1000 of 4096 outstanding, the
            // step is min(5000, 2192, 3096) = 2192.
            int writeAttempt = Math.min( leftToWrite, queueSpaceLeft );
            writeAttempt = Math.min( writeAttempt, outstandingLeft );
            // Enqueue may take fewer bytes than attempted; the loop continues until all len bytes
            // are queued.
            int thisWrite = f_byteQueue.enqueue( b, off + nWritten, writeAttempt );
            nWritten += thisWrite;
            if (thisWrite > 0 && f_listener != null) { f_listener.writeOccurred(); }
        }

        return nWritten;
    }

    @Override
    public void write( byte[] b, int off, int len ) throws IOException
    {
        internalWrite( b, off, len );
    }

    @Override
    public void write( byte[] b ) throws IOException
    {
        internalWrite( b, 0, b.length );
    }

    @Override
    public void write( int b ) throws IOException
    {
        byte[] oneByte = new byte[1];
        oneByte[0] = ( byte )b;
        internalWrite( oneByte, 0, 1 );
    }

    public int read() throws IOException
    {
        try
        {
            synchronized( f_readMonitor )
            {
                // Returns the first unsent byte without removing it or advancing the offset. The
                // caller must report it through bytesSent, or the next read returns the same byte.
                return f_byteQueue.peek( f_outstandingBytes );
            }
        }
        catch( InterruptedException e )
        {
            throw new IOException( "Interrupted while trying to dequeue a byte" );
        }
    }

    public int available()
    {
        synchronized( f_readMonitor )
        {
            // Unsent bytes are the queued bytes minus those already sent and awaiting
            // acknowledgement.
            return f_byteQueue.size() - f_outstandingBytes;
        }
    }

    /**
     * The flag is set under the lock with notifyAll, so blocked writers wake and throw instead of
     * waiting forever.
     */
    @Override
    public void close()
    {
        // No more writes
        synchronized( f_readMonitor )
        {
            f_isOutputClosed = true;
            f_readMonitor.notifyAll();
        }
        f_byteQueue.makeReadOnly();
    }

    public boolean isOutputClosed()
    {
        return f_isOutputClosed;
    }

    public synchronized void mark( int readlimit )
    {
        throw new UnsupportedOperationException();
    }

    public boolean markSupported()
    {
        return false;
    }

    public int read( byte[] b, int off, int len ) throws IOException
    {
        if( b == null )
        {
            throw new NullPointerException( "byte[] parameter must not be null" );
        }

        if( len > 0 )
        {
            try
            {
                synchronized( f_readMonitor )
                {
                    // len becomes the count actually copied, so that is what is returned; a len of
                    // zero or less is returned unchanged.
                    len = f_byteQueue.peek( f_outstandingBytes, b, off, len );
                }
            }
            catch( InterruptedException e )
            {
                throw new IOException( "Interrupted while trying to dequeue up to " + len + " bytes" );
            }
        }

        return len;
    }

    public int read( byte[] b ) throws IOException
    {
        return read( b, 0, b.length );
    }

    public synchronized void reset() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public long skip( long n ) throws IOException
    {
        throw new UnsupportedOperationException();
    }

}
