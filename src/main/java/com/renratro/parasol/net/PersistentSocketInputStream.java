/*
 * A byte pipe between two parties: one side pushes bytes in with write() and the other pulls them
 * out through the InputStream read methods, with a ByteQueue as the buffer. Reads wait on the
 * queue at most the time set by setReadTimeout(), and a timeout or interrupt surfaces as an
 * IOException. doneWriting(), also called by close(), sets a volatile flag that rejects further
 * writes and makes the queue read-only. setException() stores an IOException that every later read
 * or available() call rethrows.
 */
package com.renratro.parasol.net;

import com.renratro.parasol.util.ByteQueue;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistentSocketInputStream extends InputStream
{

   private static final Logger s_logger = Logger.getLogger(PersistentSocketInputStream.class.getName());

   private ByteQueue f_byteQueue;
   private volatile boolean f_doneWriting;
   /**
    * Passed to each tryDequeue call; 0 until setReadTimeout() changes it.
    */
   private long f_timeoutMs;
   private volatile IOException f_exception;

   public PersistentSocketInputStream()
   {
      f_byteQueue = new ByteQueue();
      f_doneWriting = false;
      f_timeoutMs = 0;
      f_exception = null; 
   }

   /**
    * Takes effect on the next read; a read already waiting keeps the value it started with.
    */
   public void setReadTimeout(long timeoutMs)
   {
      f_timeoutMs = timeoutMs;
   }

   public void setException(IOException ioException)
   {
      f_exception = ioException;
   }
   
   @Override
   public int read() throws IOException
   {
      // A stored exception wins over any bytes still queued, so once set nothing more can be read.
      if (f_exception != null) throw f_exception;
      if (s_logger.isLoggable(Level.FINEST)) s_logger.finest("read() called, returns the byte read or -1 if EOF");
      try
      {
         return f_byteQueue.tryDequeue(f_timeoutMs);
      }
      catch (InterruptedException e)
      {
         throw new IOException("Interrupted while trying to dequeue a byte");
      }
      catch (TimeoutException e)
      {
         // The timeout is reported with its length, e.g. "read() timed out after 5000
         // milliseconds" for a 5000 ms setting.
         throw new IOException("read() timed out after "+f_timeoutMs+" milliseconds");
      }
   }

   @Override
   public int available() throws IOException {
      if (f_exception != null) throw f_exception;
      return f_byteQueue.size();
   }
   
   @Override
   public void close() throws IOException {
      // Marking the stream done first makes later write() calls fail before the queue is emptied.
      doneWriting();
      f_byteQueue.clear();
   }

   @Override
   public synchronized void mark(int readlimit) {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean markSupported() {
      return false;
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      if (f_exception != null) throw f_exception;
      if (s_logger.isLoggable(Level.FINEST)) s_logger.finest("read(buf, "+off+", "+len+") called");
      if (b == null) throw new NullPointerException("byte[] parameter must not be null");
      try
      {
         // A zero length returns 0 without waiting on the queue; otherwise tryDequeue fills up to
         // len bytes from off within the read timeout.
         return (len <= 0) ? len : f_byteQueue.tryDequeue(b, off, len, f_timeoutMs);
      }
      catch (InterruptedException e)
      {
         throw new IOException("Interrupted while trying to dequeue up to "+len+" bytes");
      }
      catch (TimeoutException e)
      {
         throw new IOException("read(byte[],"+off+", "+len+") timed out after "+f_timeoutMs
                               +" milliseconds");
      }
   }

   @Override
   public int read(byte[] b) throws IOException {
      return read(b,0,b.length);
   }

   @Override
   public synchronized void reset() throws IOException {
   }

   @Override
   public long skip(long n) throws IOException {
      throw new UnsupportedOperationException();
   }

   public void doneWriting()
   {
      f_doneWriting = true;
      f_byteQueue.makeReadOnly();
   }

   public boolean isDoneWriting()
   {
      return f_doneWriting;
   }
   
   public void write(byte[] b, int off, int len) throws IOException
   {
      // Once doneWriting() or close() has run, every write is refused with an IOException.
      if (f_doneWriting) throw new IOException("doneWriting() was called, writing is not allowed");
      if (s_logger.isLoggable(Level.FINEST)) s_logger.finest("Writing "+len+" bytes from index "+off+" of a byte[] to the ReadableOutputStream");
      f_byteQueue.enqueue(b, off, len);
   }
   
   public void write(byte[] b) throws IOException
   {
      write(b, 0, b.length);
   }
   
   public void write(int b) throws IOException
   {
      // The cast keeps only the low 8 bits, so write(0x1FF) queues the byte 0xFF.
      byte[] oneByte = new byte[] { (byte)b };
      write(oneByte, 0, 1);
   }
}
