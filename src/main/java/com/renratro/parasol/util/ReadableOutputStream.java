/*
 * Lets one thread write bytes through an OutputStream while another reads them back, with a
 * ByteQueue holding the bytes in between. Writes enqueue, reads dequeue and block until data
 * arrives, and close turns the queue read-only so readers drain what is left and then get -1. The
 * read, available, mark, reset and skip methods are not inherited from OutputStream; they follow
 * the InputStream signatures and return conventions.
 */
package com.renratro.parasol.util;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * An implementation of an OutputStream that allows a read of data at any point.
 * 
 * 
 */
public class ReadableOutputStream extends OutputStream
{
  private final static Logger s_logger = LoggerFactory.getLogger(ReadableOutputStream.class);

  /**
   * Set by close and checked by each of the three write methods; protected so subclasses such as
   * OnDemandReadableOutputStream can stop asking their supplier for data once closed.
   */
  protected boolean f_isOutputClosed = false;

  private final ByteQueue f_byteQueue;

  public ReadableOutputStream()
  {
    f_byteQueue = new ByteQueue();
  }

  public void flush() throws IOException
  {
    // No need to do anything here
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    if (f_isOutputClosed)
    {
      throw new IOException("This output stream has already been closed, writing is not allowed");
    }

    if (s_logger.isDebugEnabled())
    {
      s_logger.debug("Writing " + len + " bytes from index " + off + " of a byte[] to the ReadableOutputStream");
    }

    f_byteQueue.enqueue(b, off, len);
  }

  /**
   * Write the entire byte array to the output.
   * 
   * @param b
   */
  public void write(byte[] b) throws IOException
  {
    if (f_isOutputClosed)
    {
      throw new IOException("This output stream has already been closed, writing is not allowed");
    }

    if (s_logger.isDebugEnabled())
    {
      s_logger.debug("Writing a byte[] of size " + b.length + " to the ReadableOutputStream");
    }

    write(b, 0, b.length);
  }

  public void write(int b) throws IOException
  {
    if (f_isOutputClosed)
    {
      throw new IOException("This output stream has already been closed, writing is not allowed");
    }

    if (s_logger.isDebugEnabled())
    {
      s_logger.debug("Writing a byte [" + b + "] to the ReadableOutputStream");
    }

    f_byteQueue.enqueue((byte) (b));
  }

  public int read() throws IOException
  {
    if (s_logger.isDebugEnabled())
    {
      s_logger.debug("read() called, returns the byte read or -1 if EOF");
    }

    try
    {
      // Blocks until a byte is queued and returns it as 0 to 255; returns -1 only once the stream
      // is closed and the queue is empty.
      return f_byteQueue.dequeue();
    }
    catch (InterruptedException e)
    {
      throw new IOException("Interrupted while trying to dequeue a byte");
    }
  }

  public int available()
  {
    return f_byteQueue.size();
  }

  @Override
  public void close() throws IOException
  {
    // The flag goes first so further writes are refused, then makeReadOnly wakes any reader
    // blocked waiting for data.
    f_isOutputClosed = true;
    f_byteQueue.makeReadOnly();
  }

  public synchronized void mark(int readlimit)
  {
    throw new UnsupportedOperationException();
  }

  public boolean markSupported()
  {
    return false;
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (s_logger.isDebugEnabled())
    {
      s_logger.debug("read(buf, " + off + ", " + len + ") called");
    }

    if (b == null)
    {
      throw new NullPointerException("You are an idiot. Dont use my code.");
    }
    else
    {
      try
      {
        // A non-positive len comes back as is without touching the queue; otherwise this waits for
        // at least one byte and may return fewer than len, just what is queued at that moment.
        return (len <= 0 ? len : f_byteQueue.dequeue(b, off, len));
      }
      catch (InterruptedException e)
      {
        throw new IOException("Interrupted while trying to dequeue up to " + len + " bytes");
      }
    }
  }

  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }

  public synchronized void reset() throws IOException
  {
    throw new UnsupportedOperationException();
  }

  public long skip(long n) throws IOException
  {
    throw new UnsupportedOperationException();
  }

}
