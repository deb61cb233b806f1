/*
 * Feeds an InputStream from code that pushes bytes in with write, with a ByteQueue between
 * producer and reader. The producer writes and then calls doneWriting, after which reads drain the
 * queue and then return -1. setException lets the producer hand an IOException to the reader,
 * which read and available then throw instead of returning data.
 */
package com.renratro.parasol.util;

import java.io.IOException;
import java.io.InputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * An implementation of an InputStream that allows a write of data at any point.
 * 
 * 
 */
public class WriteableInputStream extends InputStream
{
  private final static Logger s_logger = LoggerFactory.getLogger(WriteableInputStream.class);

  private ByteQueue f_byteQueue;
  private volatile boolean f_doneWriting;
  private volatile IOException f_exception;

  public WriteableInputStream()
  {
    f_byteQueue = new ByteQueue();
    f_doneWriting = false;
    f_exception = null;
  }

  public void setException(IOException ioException)
  {
    // Once set, the exception is thrown by every later read or available call, even while bytes
    // remain queued.
    f_exception = ioException;
  }

  public int read() throws IOException
  {
    if (f_exception != null)
    {
      throw f_exception;
    }

    if (s_logger.isDebugEnabled())
    {
      s_logger.debug("read() called, returns the byte read or -1 if EOF");
    }

    try
    {
      return f_byteQueue.dequeue();
    }
    catch (InterruptedException e)
    {
      throw new IOException("Interrupted while trying to dequeue a byte");
    }
  }

  @Override
  public int available() throws IOException
  {
    if (f_exception != null)
    {
      throw f_exception;
    }

    return f_byteQueue.size();
  }

  @Override
  public void close() throws IOException
  {
    doneWriting();
    // doneWriting runs first so the queue is read-only; clear then drops any unread bytes, so
    // later reads return -1 at once.
    f_byteQueue.clear();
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
    if (f_exception != null)
    {
      throw f_exception;
    }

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
        // A non-positive len returns unchanged; otherwise this blocks for at least one byte and
        // returns up to len, whatever is queued at that moment.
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

  /**
   * Unlike mark, which throws, reset returns without doing anything.
   */
  public synchronized void reset() throws IOException
  {
  }

  public long skip(long n) throws IOException
  {
    throw new UnsupportedOperationException();
  }

  public void doneWriting()
  {
    f_doneWriting = true;
    // Making the queue read-only wakes readers blocked waiting for data, so they drain what is
    // left and then get -1.
    f_byteQueue.makeReadOnly();
  }

  public boolean isDoneWriting()
  {
    return f_doneWriting;
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    if (f_doneWriting)
    {
      throw new IOException("doneWriting() was called, writing is not allowed");
    }

    if (s_logger.isDebugEnabled())
    {
      s_logger.debug("Writing " + len + " bytes from index " + off + " of a byte[] to the ReadableOutputStream");
    }

    f_byteQueue.enqueue(b, off, len);
  }

  public void write(byte[] b) throws IOException
  {
    write(b, 0, b.length);
  }

  public void write(int b) throws IOException
  {
    byte[] oneByte = new byte[1];
    // The cast keeps only the low 8 bits, so 0x1FF is written as 0xFF; going through the array
    // write applies its doneWriting check.
    oneByte[0] = (byte) b;
    write(oneByte, 0, 1);
  }
}
