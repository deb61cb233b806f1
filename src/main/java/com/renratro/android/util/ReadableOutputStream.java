package com.renratro.android.util;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * An OutputStream backed by a ByteQueue. You can read out the bytes as you
 * write them in, using InputStream-like read methods.
 */
public class ReadableOutputStream extends OutputStream
{
    /**
     * Written bytes wait here until read; the writing and reading sides share it.
     */
    private final ByteQueue f_byteQueue;
    private static final Logger s_logger =
        LoggerFactory.getLogger(ReadableOutputStream.class);
    /**
     * Set only by close; subclasses check it before asking for more data.
     */
    protected boolean        f_isOutputClosed;

    public ReadableOutputStream()
    {
        super();
        f_isOutputClosed = false;

        f_byteQueue = new ByteQueue();
    }

    @Override
    public void flush()
    {
        // noop
    }

    @Override
    public void write(byte[] buf,
                      int offset,
                      int len) throws IOException
    {
        // Any write after close fails with IOException.
        if (f_isOutputClosed)
        {
            throw new IOException("This output stream has already been closed, writing is not allowed");
        }

        if (s_logger.isDebugEnabled())
        {
            s_logger.debug("Writing " + len
                           + " bytes from index "
                           + offset
                           + " of a byte[] to the ReadableOutputStream");
        }

        f_byteQueue.enqueue(buf,
                            offset,
                            len);
    }

    @Override
    public void write(byte[] buf) throws IOException
    {
        if (f_isOutputClosed)
        {
            throw new IOException("This output stream has already been closed, writing is not allowed");
        }

        if (s_logger.isDebugEnabled())
        {
            s_logger.debug("Writing a byte[] of size "
                           + buf.length
                           + " to the ReadableOutputStream");
        }

        // The delegate call checks the closed flag a second time; that is harmless.
        write(buf,
              0,
              buf.length);
    }

    @Override
    public void write(int b) throws IOException
    {
        if (f_isOutputClosed)
        {
            throw new IOException("This output stream has already been closed, writing is not allowed");
        }

        if (s_logger.isDebugEnabled())
        {
            s_logger.debug("Writing a byte ["
                           + b
                           + "] to the ReadableOutputStream");
        }

        // Only the low 8 bits of b are stored.
        f_byteQueue.enqueue((byte)b);
    }

    /**
     * This is an InputStream.read() method
     */
    public int read() throws IOException
    {
        // Returns what dequeue gives; an interrupt surfaces as IOException.
        if (s_logger.isDebugEnabled())
        {
            s_logger.debug("read() called, returns the byte read or -1 if EOF");
        }

        int byt = -1;
        try
        {
            byt = f_byteQueue.dequeue();
        }
        catch (InterruptedException e)
        {
            throw new IOException("Interrupted while trying to dequeue a byte");
        }

        return byt;
    }

    /**
     * This is an InputStream.available() method. For a ByteQueue, we just give
     * the length.
     */
    public int available()
    {
        // Counts every byte still queued.
        return f_byteQueue.size();
    }

    /**
     * Closes the output side: no more writes are allowed and the byte queue
     * is made read-only.
     */
    @Override
    public void close() throws IOException
    {
        // Let the reader know that we are done writing data
        f_isOutputClosed = true;
    	// The flag is set first, so this class's write methods reject writes from then on. Queued
    	// bytes are not discarded here.
    	f_byteQueue.makeReadOnly();
    }

    /**
     * This is an InputStream.mark() method. Not supported.
     */
    public synchronized void mark(int readlimit)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * This is an InputStream.markSupported() method. Not Supported.
     */
    public boolean markSupported()
    {
        return false;
    }

    /**
     * This is an InputStream.read(byte[], int, int) method. This one dequeues up to
     * len bytes into the buffer.
     */
    public int read(byte[] buf,
                    int offset,
                    int len) throws IOException
    {

        if (s_logger.isDebugEnabled())
        {
            s_logger.debug("read(buf, "
                           + offset
                           + ", "
                           + len
                           + ") called");
        }

        // Null buf throws even when len is 0.
        if (buf == null)
        {
            throw new NullPointerException("You are an idiot. Dont use my code.");
        }

        int read = len;
        try
        {
            // A len of 0 returns 0 without touching the queue; a negative len is returned as is.
            if (len <= 0)
            {
                read = len;
            }
            else
            {
                // offset and len are not checked against buf here.
                read = f_byteQueue.dequeue(buf,
                                           offset,
                                           len);
            }
        }
        catch (InterruptedException e)
        {
            throw new IOException("Interrupted while trying to dequeue up to "
                                  + len
                                  + " bytes");
        }

        return read;
    }

    /**
     * This is an InputStream.read(byte[]) method. This one dequeues up to
     * buf.length bytes into the buffer.
     */
    public int read(byte[] buf) throws IOException
    {
        return read(buf,
                    0,
                    buf.length);
    }

    /**
     * This is an InputStream.reset(). Not Supported.
     */
    public synchronized void reset() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * This is an InputStream.skip(). Not Supported.
     */
    public long skip(long skip) throws IOException
    {
        throw new UnsupportedOperationException();
    }
}
