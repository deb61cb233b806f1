/*
 * A byte pipe between two parties: one pushes bytes in with write() and the other pulls them out
 * through the standard InputStream read methods, with a ByteQueue as the only buffer between them.
 * doneWriting(), which close() also calls, sets a volatile flag that rejects further writes and
 * makes the queue read-only. The writing side can hand over an IOException with setException(),
 * and every later read or available() call rethrows it. Mark and skip are not supported.
 */
package com.renratro.android.util;

import java.io.IOException;
import java.io.InputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class WriteableInputStream extends InputStream {

   private static final Logger s_logger = LoggerFactory.getLogger(WriteableInputStream.class);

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
      f_exception = ioException;
   }
   
   @Override
   public int read() throws IOException
   {
      // A stored exception is rethrown before any queued bytes are handed out, so bytes still in
      // the queue stop being readable once setException() has been called.
      if (f_exception != null) throw f_exception;
      if (s_logger.isDebugEnabled()) s_logger.debug("read() called, returns the byte read or -1 if EOF");
      try
      {
         return f_byteQueue.dequeue();
      }
      catch (InterruptedException e)
      {
         // An interrupt while waiting on the queue reaches the caller as an IOException, the only
         // checked type read() may throw.
         throw new IOException("Interrupted while trying to dequeue a byte");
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
      if (s_logger.isDebugEnabled()) s_logger.debug("read(buf, "+off+", "+len+") called");
      if (b == null) throw new NullPointerException("You are an idiot. Dont use my code.");
      try
      {
         // A zero length returns 0 without touching the queue; otherwise the result is the count
         // ByteQueue.dequeue reports for up to len bytes.
         return (len <= 0) ? len : f_byteQueue.dequeue(b, off, len);
      }
      catch (InterruptedException e)
      {
         throw new IOException("Interrupted while trying to dequeue up to "+len+" bytes");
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
      if (f_doneWriting) throw new IOException("doneWriting() was called, writing is not allowed");
      if (s_logger.isDebugEnabled()) s_logger.debug("Writing "+len+" bytes from index "+off+" of a byte[] to the ReadableOutputStream");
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
