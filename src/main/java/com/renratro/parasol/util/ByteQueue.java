package com.renratro.parasol.util;

import java.util.LinkedList;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A very efficient queue of bytes. This queue supports fully thread-safe enqueue/dequeue ops. It uses very low overhead
 * both in processing as well as memory utilization.
 * 
 * 
 */
public class ByteQueue
{
  private static final int DEFAULT_BUFFER_CHUNK = 4096;

  private static final Logger s_logger = Logger.getLogger(ByteQueue.class.getName());

  /**
   * Locks are always taken in the order f_dequeueMonitor, f_enqueueMonitor, this, f_byteArrayList.
   * Keep that order in new code to avoid deadlock.
   */
  private final Object f_enqueueMonitor;
  private final Object f_dequeueMonitor;
  /**
   * Bytes sit in chunks of f_bufferChunk bytes. f_dequeueArray is the chunk being read, and this
   * list holds every later chunk in order. Its last entry is f_enqueueArray whenever that differs
   * from f_dequeueArray.
   */
  private final LinkedList<byte[]> f_byteArrayList;
  private final int f_bufferChunk;
  private volatile byte[] f_enqueueArray;
  /**
   * Counts bytes written but not yet dequeued. It changes only under the lock on this, and only
   * after the copy, so a reader never counts bytes that are not in place. Being volatile lets
   * size() read it without locking.
   */
  private volatile int f_nQueued;
  private int f_enqueuePos;
  private volatile byte[] f_dequeueArray;
  private int f_dequeuePos;
  private boolean f_readOnly;

  /**
   * bufferChunk must be positive; with a zero-length chunk the enqueue loop never ends.
   */
  public ByteQueue(int bufferChunk)
  {
    f_enqueueMonitor = new Object();
    f_dequeueMonitor = new Object();
    f_byteArrayList = new LinkedList<byte[]>();

    f_bufferChunk = bufferChunk;
    f_enqueueArray = new byte[f_bufferChunk];
    f_nQueued = 0;
    f_enqueuePos = 0;

    // The first chunk is shared by both ends and is never put in f_byteArrayList.
    f_dequeueArray = f_enqueueArray;
    f_dequeuePos = 0;

    f_readOnly = false;
  }

  public ByteQueue()
  {
    this(DEFAULT_BUFFER_CHUNK);
  }

  /**
   * Takes every lock so no enqueue, dequeue or peek runs during the reset. A reader waiting for
   * data still holds f_dequeueMonitor, so this waits until that reader returns. The read-only flag
   * is left as it is.
   */
  public void clear()
  {
    synchronized (f_dequeueMonitor)
    {
      synchronized (f_enqueueMonitor)
      {
        synchronized (this)
        {
          f_nQueued = 0;
          f_enqueueArray = new byte[f_bufferChunk];
          f_enqueuePos = 0;

          f_dequeueArray = f_enqueueArray;
          f_dequeuePos = 0;
        }

        synchronized (f_byteArrayList)
        {
          f_byteArrayList.clear();
        }
      }
    }
  }

  public int size()
  {
    return f_nQueued;
  }

  /**
   * The flag is never cleared. Waiting readers are woken so that, if nothing is queued, they
   * return -1 instead of blocking.
   */
  public void makeReadOnly()
  {
    synchronized (f_enqueueMonitor)
    {
      f_readOnly = true;

      synchronized (this)
      {
        this.notifyAll();
      }
    }
  }

  /**
   * Caller holds f_enqueueMonitor and ensures len fits in the current chunk. Bytes are copied
   * before f_nQueued grows and readers are notified.
   */
  private void safeEnqueue(byte[] src, int off, int len)
  {
    System.arraycopy(src, off, f_enqueueArray, f_enqueuePos, len);
    f_enqueuePos += len;

    synchronized (this)
    {
      f_nQueued += len;
      this.notifyAll();

      if (s_logger.isLoggable(Level.FINEST))
        s_logger.finest("Enqueued " + len + " bytes from source[" + off + "] into queue"
            + System.identityHashCode(f_enqueueArray) + "[" + (f_enqueuePos - len) + "] making " + f_nQueued
            + " total queued");
    }
  }

  /**
   * Caller holds f_dequeueMonitor and ensures len fits in the current chunk. Writers never wait,
   * so nothing is notified.
   */
  private void safeDequeue(byte[] dst, int off, int len)
  {
    System.arraycopy(f_dequeueArray, f_dequeuePos, dst, off, len);
    f_dequeuePos += len;

    synchronized (this)
    {
      f_nQueued -= len;

      if (s_logger.isLoggable(Level.FINEST))
        s_logger.finest("Dequeued " + len + " bytes from queue" + System.identityHashCode(f_dequeueArray) + "["
            + (f_dequeuePos - len) + "] into dest[" + off + "] leaving " + f_nQueued + " total queued");
    }
  }

  /**
   * 
   * @param src
   * @param off
   * @param len
   * @return the number of bytes actually enqueued or 0 if src is null.
   */
  public int enqueue(byte[] src, int off, int len)
  {
    int remainingWrite = len;
    int srcIndex = off;
    int nWritten = 0;

    // A null source writes nothing. A range past the end of src is cut to what src holds, and an
    // offset beyond src.length gives a negative count that writes nothing.
    if (src == null)
      remainingWrite = 0;
    else if (src.length < off + len)
      remainingWrite = src.length - off;

    synchronized (f_enqueueMonitor)
    {
      if (f_readOnly == false)
      {
        // Uses >= so a write that exactly fills the chunk also starts a new one, which keeps
        // f_enqueuePos below the chunk length between calls. Example with 4096-byte chunks,
        // f_enqueuePos 4000 and 200 bytes: 96 finish this chunk and 104 go into a new one.
        while (remainingWrite >= f_enqueueArray.length - f_enqueuePos)
        {
          int curWrite = f_enqueueArray.length - f_enqueuePos;
          safeEnqueue(src, srcIndex, curWrite);
          remainingWrite -= curWrite;
          srcIndex += curWrite;
          nWritten += curWrite;

          f_enqueueArray = new byte[f_bufferChunk];
          f_enqueuePos = 0;

          synchronized (f_byteArrayList)
          {
            f_byteArrayList.add(f_enqueueArray);
          }
        }

        // At this point, remainingWrite is definitely less than enqueueArray.length - enqueuePos
        if (remainingWrite > 0)
        {
          safeEnqueue(src, srcIndex, remainingWrite);
          nWritten += remainingWrite;
        }
      }
      else
      {
        s_logger.fine("Refusing to enqueue " + len + " bytes because queue is read-only");
      }

      // Returns 0 while read-only; the bytes are then not stored.
      return nWritten;
    }
  }

  /**
   * True only if the byte was queued, so false once the queue is read-only.
   */
  public boolean enqueue(byte b)
  {
    byte[] oneByte = new byte[] { b };
    return enqueue(oneByte, 0, 1) == 1;
  }

  /**
   * Peek at bytes in the queue without removing them.
   * 
   * @param queueOffset
   *          the offset from the front of the queue from which to read
   * @param dst
   * @param off
   * @param len
   * @return the number of bytes actually peeked or -1 if the queue is readonly and is empty.
   * @throws InterruptedException
   */
  public int peek(int queueOffset, byte[] dst, int off, int len) throws InterruptedException
  {
    try
    {
      return tryPeek(queueOffset, dst, off, len, 0L);
    }
    catch (TimeoutException e)
    {
      throw new InterruptedException("Waited until the end of time");
    }
  }

  /**
   * Peek at bytes in the queue without removing them.
   * 
   * @param queueOffset
   *          the offset from the front of the queue from which to read
   * @param dst
   * @param off
   * @param len
   * @param timeoutMs
   *          the amount of time to try the peek or 0 to indicate it should block until len ( or less for a readonly q )
   *          bytes can be provided.
   * @return the number of bytes actually peeked or -1 if the queue is readonly and is empty.
   * @throws InterruptedException
   * @throws TimeoutException
   */
  public int tryPeek(int queueOffset, byte[] dst, int off, int len, long timeoutMs) throws InterruptedException,
      TimeoutException
  {
    int nWritten = 0;

    if (dst == null || off < 0 || len < 1 || queueOffset < 0 || dst.length < off + len)
      throw new IllegalArgumentException();

    // A timeout of zero or less waits with no practical limit.
    long maxTime = Long.MAX_VALUE;

    if (timeoutMs > 0)
      maxTime = System.currentTimeMillis() + timeoutMs;

    synchronized (f_dequeueMonitor)
    {
      synchronized (this)
      {
        // Loops because wait can return early. Only f_dequeueMonitor stays held while waiting, so
        // enqueue can still run and notify.
        while (f_nQueued - queueOffset < 1)
        {
          if (f_readOnly == true && f_nQueued - queueOffset <= 0)
          {
            return -1;
          }

          long timeLeft = maxTime - System.currentTimeMillis();

          if (timeLeft <= 0)
            throw new TimeoutException();
          else
            this.wait(timeLeft);
        }
      }

      //
      // At this point we know that we need to read back bytes based on the size.
      // The size presumably fits within the number of queued elements
      //
      int dstIndex = off;

      if (s_logger.isLoggable(Level.FINEST))
        s_logger.finest("User asked to peek at " + len + " bytes starting at index " + queueOffset + ", dequeuePos="
            + f_dequeuePos + ", nQueued=" + f_nQueued);

      // The lock on this is not held here. Holding f_dequeueMonitor keeps bytes from leaving, and
      // f_nQueued can only grow meanwhile, so it is re-read each pass.
      while (nWritten < len && f_nQueued - (queueOffset + nWritten) > 0)
      {
        int nAvailable = f_nQueued - (queueOffset + nWritten);
        int remainingDestSpace = len - nWritten;
        int remainingRead = Math.min(nAvailable, remainingDestSpace);

        int dataOffset = f_dequeuePos + queueOffset + nWritten;
        // Index -1 means f_dequeueArray, and 0 and up index f_byteArrayList. This relies on every
        // chunk being f_bufferChunk long. Example with 4096-byte chunks, f_dequeuePos 4000 and
        // queueOffset 200: position 4200 is list chunk 0, offset 104.
        int chunkIndex = dataOffset / f_bufferChunk - 1;
        int chunkOffset = dataOffset % f_bufferChunk;

        byte[] currentPeekChunk = f_dequeueArray;

        if (chunkIndex >= 0)
        {
          synchronized (f_byteArrayList)
          {
            currentPeekChunk = f_byteArrayList.get(chunkIndex);
          }
        }

        // A read that starts in f_dequeueArray continues at list index 0.
        while (remainingRead > f_bufferChunk - chunkOffset)
        {
          int curRead = f_bufferChunk - chunkOffset;

          if (s_logger.isLoggable(Level.FINEST))
            s_logger.finest("Peeking at queue" + System.identityHashCode(currentPeekChunk) + "[" + chunkOffset
                + "] for all " + curRead + " remaining bytes");

          System.arraycopy(currentPeekChunk, chunkOffset, dst, dstIndex, curRead);

          nWritten += curRead;
          remainingRead -= curRead;
          dstIndex += curRead;

          chunkIndex++;

          synchronized (f_byteArrayList)
          {
            currentPeekChunk = f_byteArrayList.get(chunkIndex);
            chunkOffset = 0;
          }
        }

        // At this point remainingRead fits within the current chunk
        if (remainingRead > 0)
        {
          if (s_logger.isLoggable(Level.FINEST))
            s_logger.finest("Peeking at queue" + System.identityHashCode(currentPeekChunk) + "[" + chunkOffset
                + "] for " + remainingRead + " bytes");

          System.arraycopy(currentPeekChunk, chunkOffset, dst, dstIndex, remainingRead);
          nWritten += remainingRead;
          dstIndex += remainingRead;
        }
      }

      return nWritten;
    }
  }

  /**
   * Peek at the next byte in the queue without removing it.
   * 
   * @param queueOffset
   *          the offset from the front of the queue from which to read
   * @return an unsigned byte 0-255 representing the byte or -1 if the queue is readonly and is empty.
   * @throws InterruptedException
   */
  public int peek(int queueOffset) throws InterruptedException
  {
    byte[] oneByte = new byte[1];
    // Masking keeps byte 0xFF as 255, distinct from the -1 end marker.
    return peek(queueOffset, oneByte, 0, 1) == 1 ? oneByte[0] & 0xFF : -1;
  }

  /**
   * Peek at the next byte in the queue without removing it.
   * 
   * @param queueOffset
   *          the offset from the front of the queue from which to read
   * @param timeoutMs
   *          the amount of time to try the peek or 0 to indicate it should block until a byte can be provided.
   * @return an unsigned byte 0-255 representing the byte or -1 if the queue is readonly and is empty.
   * @throws InterruptedException
   * @throws TimeoutException
   */
  public int tryPeek(int queueOffset, long timeoutMs) throws InterruptedException, TimeoutException
  {
    byte[] oneByte = new byte[1];
    return tryPeek(queueOffset, oneByte, 0, 1, timeoutMs) == 1 ? oneByte[0] & 0xFF : -1;
  }

  /**
   * 
   * @param dst
   *          cannot be null
   * @param off
   * @param len
   *          must be > 0
   * @return the number of bytes actually dequeued or -1 if the queue is readonly and is empty.
   * @throws InterruptedException
   * @throws IllegalArgumentException
   */
  public int dequeue(byte[] dst, int off, int len) throws InterruptedException
  {
    try
    {
      return tryDequeue(dst, off, len, 0L);
    }
    catch (TimeoutException e)
    {
      throw new InterruptedException("Waited until the end of time");
    }
  }

  /**
   * 
   * @param dst
   *          cannot be null
   * @param off
   * @param len
   *          must be > 0
   * @param timeoutMs
   *          the amount of time to try the dequeue or 0 to indicate it should block until len ( or less for a readonly
   *          q ) bytes can be provided.
   * @return the number of bytes actually dequeued or -1 if the queue is readonly and is empty.
   * @throws InterruptedException
   * @throws IllegalArgumentException
   * @throws TimeoutException
   */
  public int tryDequeue(byte[] dst, int off, int len, long timeoutMs) throws InterruptedException, TimeoutException
  {
    int nWritten = 0;

    if (dst == null || off < 0 || len < 1 || dst.length < off + len)
      throw new IllegalArgumentException();

    long maxTime = Long.MAX_VALUE;

    if (timeoutMs > 0)
      maxTime = System.currentTimeMillis() + timeoutMs;

    synchronized (f_dequeueMonitor)
    {
      synchronized (this)
      {
        // Returns -1 only when read-only and empty. Otherwise it returns once at least one byte is
        // queued, possibly fewer than len.
        while (f_nQueued < 1)
        {
          if (f_readOnly == true && f_nQueued == 0)
          {
            return -1;
          }

          long timeLeft = maxTime - System.currentTimeMillis();

          if (timeLeft <= 0)
            throw new TimeoutException();
          else
            this.wait(timeLeft);
        }
      }

      int dstIndex = off;

      while (nWritten < len && f_nQueued > 0)
      {
        int nAvailable = f_nQueued;
        int remainingDestSpace = len - nWritten;
        int remainingRead = Math.min(nAvailable, remainingDestSpace);

        // Strictly greater, so a read ending exactly at the chunk end leaves f_dequeuePos at the
        // chunk length. The next dequeue copies zero bytes from that chunk and then moves on.
        while (remainingRead > f_dequeueArray.length - f_dequeuePos)
        {
          int curRead = f_dequeueArray.length - f_dequeuePos;
          safeDequeue(dst, dstIndex, curRead);
          nWritten += curRead;
          remainingRead -= curRead;
          dstIndex += curRead;

          synchronized (f_byteArrayList)
          {
            // The bytes still owed lie in later chunks, so the list is not empty here. Removing
            // its head keeps it holding only chunks after f_dequeueArray.
            f_dequeueArray = f_byteArrayList.removeFirst();
          }

          f_dequeuePos = 0;
        }

        // At this point remainingRead fits within the current dequeue array
        if (remainingRead > 0)
        {
          safeDequeue(dst, dstIndex, remainingRead);
          nWritten += remainingRead;
          dstIndex += remainingRead;
        }
      }

      return nWritten;
    }
  }

  /**
   * 
   * @return an unsigned byte 0-255 representing the byte or -1 if the queue is readonly and is empty.
   * @throws InterruptedException
   */
  public int dequeue() throws InterruptedException
  {
    byte[] oneByte = new byte[1];
    return dequeue(oneByte, 0, 1) == 1 ? oneByte[0] & 0xFF : -1;
  }

  /**
   * 
   * @param timeoutMs
   *          the amount of time to try the dequeue or 0 to indicate it should block until a byte can be provided.
   * @return an unsigned byte 0-255 representing the byte or -1 if the queue is readonly and is empty.
   * @throws InterruptedException
   * @throws IllegalArgumentException
   * @throws TimeoutException
   */
  public int tryDequeue(long timeoutMs) throws InterruptedException, TimeoutException
  {
    byte[] oneByte = new byte[1];
    return tryDequeue(oneByte, 0, 1, timeoutMs) == 1 ? oneByte[0] & 0xFF : -1;
  }
}
