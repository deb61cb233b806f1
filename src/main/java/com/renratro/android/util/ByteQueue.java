package com.renratro.android.util;

import java.util.LinkedList;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thread-safe byte queue for stream reading and writing. The queue is a simple FIFO queue. Processing read-write on
 * the queue are synchronized too.
 */
public class ByteQueue {
  private static final Logger s_logger = Logger.getLogger(ByteQueue.class.getName());

  // Two monitors serializing enqueue and dequeue operations respectively.
  private final Object f_enqueueMonitor = new Object();
  /**
   * Locks are taken in the order dequeue monitor, enqueue monitor, this, then f_byteArrayList, as
   * in clear(). Other methods take subsets of these in the same order, and new code must keep that
   * order.
   */
  private final Object f_dequeueMonitor = new Object();

  // To keep track of enqueued byte bufferArray
  private final LinkedList<byte[]> f_byteArrayList = new LinkedList<byte[]>();
  private final int f_bufferChunk;

  /**
   * Chunks are read in order: f_dequeueArray first, then f_byteArrayList from the front. New
   * chunks are appended to the list and become f_enqueueArray, and readers remove them from the
   * front as f_dequeueArray. Every chunk is f_bufferChunk long, and the index arithmetic in
   * tryPeek depends on that.
   */
  private volatile byte[] f_enqueueArray; // Current queue array for writing to the queue
  /**
   * Changed only while holding this, with notifyAll when it grows, so waiting readers wake up.
   * Because it is volatile, size() can read it without locking.
   */
  private volatile int f_nQueued; // Total number of bytes queued up within f_byteArrayList
  /**
   * Only touched under f_enqueueMonitor, or in clear(), which also holds it.
   */
  private int f_enqueuePos; // Current position within the enqueue array to write to

  private volatile byte[] f_dequeueArray;// Current queue array for reading from the queue
  /**
   * Only touched under f_dequeueMonitor.
   */
  private int f_dequeuePos; // Current position with the dequeue array to read from
  /**
   * Once set, it is never cleared, not even by clear().
   */
  private boolean f_readOnly;

  private static final int DEFAULT_BUFFER_CHUNK = 4096;

  /**
   * Creates a queue whose buffer chunks hold the given number of bytes. The first chunk is used for both the enqueue
   * and dequeue byte arrays.
   */
  public ByteQueue(final int aBufferChunk) {
    // First set the number of bytes per chunk.
    f_bufferChunk = aBufferChunk;

    // Then instantiate the first byte array which will be used for
    // both enqueue and dequeue operation.
    f_enqueueArray = new byte[f_bufferChunk];
    f_nQueued = 0;
    f_enqueuePos = 0;
    // Until the first chunk fills, the reader and writer share one array and the list is empty.
    f_dequeueArray = f_enqueueArray;
    f_dequeuePos = 0;
    f_readOnly = false;
  }

  /**
   * Constructor using default buffer chunk size
   */
  public ByteQueue() {
    this(DEFAULT_BUFFER_CHUNK);
  }

  /**
   * Clears the contents of the queue. The remaining contents in the enqueue array buffer is lost, a new enqueue buffer
   * is allocated and the dequeue position is set to point to this new array. At this point, the enqueue and dequeue
   * pointers point to the same place.
   */
  public void clear() {
    // Acquires locks for dequeuing and enqueuing
    synchronized (f_dequeueMonitor) {
      synchronized (f_enqueueMonitor) {
        // Override the queue buffer, dequeue and enqueue pointers
        synchronized (this) {
          // Holding both monitors means no read or write is mid-copy while the chunks are
          // replaced.
          f_nQueued = 0;
          f_enqueueArray = new byte[f_bufferChunk];
          f_enqueuePos = 0;
          f_dequeueArray = f_enqueueArray;
          f_dequeuePos = 0;
        }

        // Clear the array list and unlock
        synchronized (f_byteArrayList) {
          f_byteArrayList.clear();
        }
      }
    }
  }

  /** @return int The size of the byte queue */
  public int size() {
    // Read without locking, so the value can already be stale while a reader or writer is active.
    return f_nQueued;
  }

  /**
   * Makes the queue read-only such that future writes to this queue are atomically ignored. Previously written data
   * already in the queue remains readable via the dequeue methods.
   */
  public void makeReadOnly() {
    synchronized (f_enqueueMonitor) {
      f_readOnly = true;
      synchronized (this) {
        // Wakes readers blocked on an empty queue so they can return -1 instead of waiting out
        // their timeout.
        notifyAll();
      }
    }
  }

  /**
   * Copies count bytes from srcOffset in src to the offset indicated by the enqueue pointer in the enqueue array
   * buffer. Thie method acquires the intrinsic lock on the queue itself in order to modify the f_nQueued number field
   * 
   * @param src The source array with the data to copy
   * @param srcOffset The starting index in the src array to copy into the queue
   * @param count The number of bytes to copy
   */
  private void safeEnqueue(byte[] src, int srcOffset, int count) {
    // Add from offset to pointer to queue array
    System.arraycopy(src, srcOffset, f_enqueueArray, f_enqueuePos, count);
    // Update enqueue pointer which now points to where we must
    // next write in the current enqueue buffer array
    f_enqueuePos += count;
    synchronized (this) {
      // notifyAll runs under the same lock the readers wait on, so a reader cannot miss the update
      // between its check and its wait.
      f_nQueued += count;
      notifyAll();

      // Logging
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.finest("Enqueued " + count + " bytes from source[" + srcOffset + "] into queue"
          + System.identityHashCode(f_enqueueArray) + "[" + (f_enqueuePos - count) + "] making " + this.f_nQueued + " total queued");
      }
    }
  }

  /**
   * Copies count number of bytes from the current position of the dequeue byte array into dst starting at dstOffset.
   * This method acquires the intrinsic lock on the queue in order to modify the robject fields.
   * 
   * @param dst The destination array to store the dequeue bytes into
   * @param dstOffset The starting byte index to write into
   * @param count The number of bytes to copy from the queue into dst
   */
  private void safeDequeue(byte[] dst, int dstOffset, int count) {
    // Copy count bytes from current position of dequeue array into dst
    System.arraycopy(this.f_dequeueArray, this.f_dequeuePos, dst, dstOffset, count);
    // Move the dequeue pointer count number of bytes
    this.f_dequeuePos += count;
    synchronized (this) {
      // Decrease the size of the remaining bounds by the number of bytes read.
      this.f_nQueued -= count;
      // Logging
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.finest("Dequeued " + count + " bytes from queue" + System.identityHashCode(this.f_dequeueArray)
          + "[" + (this.f_dequeuePos - count) + "] into dest[" + dstOffset + "] leaving " + this.f_nQueued + " total queued");
      }
    }
  }

  /**
   * Queue items from the src array. The bytes get copied into the next position available.
   * 
   * @param src The source array containing data to copy into the queue
   * @param srcOffset The index of the byte to start copying from
   * @param count The number of bytes to copy from srcOffset
   * @return int The actual count of bytes copied
   */
  public int enqueue(byte[] src, int srcOffset, int count) {
    int requestedCount = count;
    // Unless the src array is given, don't bother with proceeding
    if (src == null) {
      // A null source writes nothing and returns 0.
      count = 0;
    }
    else if (src.length < count + srcOffset) {
      // Clamps the request to what src holds past srcOffset. With length 10, offset 4 and count
      // 10, six bytes are copied.
      count = src.length - srcOffset;
    }

    // Acquire the monitor on the array.
    synchronized (this.f_enqueueMonitor) {
      // The loop below uses >= so a chunk that fills exactly is replaced at once. With 4096-byte
      // chunks, position 4000 and count 96, the chunk fills and an empty one follows, so
      // f_enqueueArray never stays full. A count of 5000 at position 0 writes 4096 bytes and then
      // 904.
      int nWritten = 0;

      // f_readOnly becomes true once the client calls makeReadOnly.
      if (!this.f_readOnly) {
        // While the request fills the rest of the current enqueue array,
        // fill it and start a new one.
        while (count >= this.f_enqueueArray.length - this.f_enqueuePos) {
          // The number of bytes we will write for our current enqueue buffer
          int curWrite = this.f_enqueueArray.length - this.f_enqueuePos;
          // Add from offset to pointer to queue array
          this.safeEnqueue(src, srcOffset, curWrite);

          // Reduce the remainder by the number of bytes we wrote
          count -= curWrite;
          // Advance the source offset past the bytes we wrote
          srcOffset += curWrite;
          // We wrote curWrite bytes
          nWritten += curWrite;

          // Reset the enqueue array and the enqueue pointer, then add it to the list
          this.f_enqueueArray = new byte[f_bufferChunk];
          this.f_enqueuePos = 0;
          // Synchronize access the byte array list
          synchronized (this.f_byteArrayList) {
            // Appended in write order, and readers take chunks from the front of the same list.
            this.f_byteArrayList.add(this.f_enqueueArray);
          }
        }

        // Remainder left?
        if (count > 0) {
          // Add from offset to pointer to queue array
          this.safeEnqueue(src, srcOffset, count);
          nWritten += count;
        }
      }
      else {
        // Writes after makeReadOnly are ignored.
        s_logger.fine("Refusing to enqueue " + requestedCount
          + " bytes because queue is read-only");
      }

      // Report a successful queue operation.
      return nWritten;
    }
  }

  /**
   * For single byte enqueues
   * 
   * @param b byte to queue
   * @return boolean indicates success...
   */
  public boolean enqueue(final byte b) {
    final byte[] src = new byte[] {b};
    // False when the queue is read-only, since nothing is written.
    return this.enqueue(src, 0, 1) == 1;
  }

  /**
   * Peeks count bytes into the dst array starting at dstOffset. These byte are not extracted.
   * <p>
   * This method will block on the intrinsic lock for this queue until enough data is available. The returned number of
   * bytes read from queue will be min(count, f_nQueued).
   * 
   * @param dst The destination array to write to
   * @param dstOffset The starting index of dst to write to
   * @param count The number of bytes to peek from dst array
   * @return int The number of bytes peeked at
   * @throws InterruptedException if interrupted while waiting for more enqueued data.
   */
  public int peek(int queueOffset, byte[] dst, int dstOffset, int count) throws InterruptedException {

    try {
      return tryPeek(queueOffset, dst, dstOffset, count, 0);
    } catch (TimeoutException ex) {
      // This should never happen, there was no timeout
      throw new InterruptedException("Waited until the end of time");
    }
  }

  /**
   * Peeks count bytes into the dst array starting at dstOffset. These byte are not extracted.
   * <p>
   * This method will block on the intrinsic lock for this queue until enough data is available. The returned number of
   * bytes read from queue will be min(count, f_nQueued).
   * 
   * @param dst The destination array to write to
   * @param dstOffset The starting index of dst to write to
   * @param count The number of bytes to peek from dst array
   * @return int The number of bytes peeked at
   * @throws InterruptedException if interrupted while waiting for more enqueued data.
   */
  public int tryPeek(int queueOffset, byte[] dst, int dstOffset, int count, long timeout)
    throws InterruptedException, TimeoutException {

    int nWritten = 0;
    // Make sure that the request is reasonable
    if (dst == null || dstOffset < 0 || count < 1 || queueOffset < 0
      || dst.length < dstOffset + count) {
      // Rejects a count below 1, negative offsets and a dst too short for dstOffset + count.
      throw new IllegalArgumentException();
    }

    // A timeout of 0 or less keeps Long.MAX_VALUE, so the wait below has no deadline.
    long maxTime = Long.MAX_VALUE;
    if (timeout > 0) {
      maxTime = System.currentTimeMillis() + timeout;
    }

    // Serialize me when using the dequeue arrays.
    synchronized (this.f_dequeueMonitor) {
      // This is a synchronization block of the current instance. Ensures that
      // there are bytes that can actually be read from the queueOffset
      synchronized (this) {
        // Wait for more data enqueued by another thread.
        while (this.f_nQueued - queueOffset < 1) {
          // Finish when 0 bytes are available and the queue is read-only
          if (this.f_readOnly && this.f_nQueued - queueOffset <= 0) {
            // Returns -1 only once the queue is read-only and has no byte at queueOffset. Before
            // that, the call waits.
            return -1;
          }

          // Calculate how much time we have left
          long timeLeft = maxTime - System.currentTimeMillis();

          // Stop if we timeout
          if (timeLeft <= 0) {
            throw new TimeoutException();
          }

          // Otherwise, wait until the queue gets data or the remaining time expired
          wait(timeLeft);
        }
      }
      // The intrinsic lock is released here, but f_dequeueMonitor still keeps other readers from
      // moving the dequeue position during the copy. Writers can still append bytes after those
      // being read.
      int dstPos = dstOffset;

      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.finest("User asked to peek at " + count
          + " bytes starting at index " + queueOffset
          + ", dequeuePos=" + this.f_dequeuePos + ", nQueued="
          + this.f_nQueued);
      }

      // Returns once any byte at queueOffset exists, so the result can be less than count. Nothing
      // here changes f_dequeuePos or f_nQueued, so the bytes stay queued.
      while (nWritten < count && this.f_nQueued - (queueOffset + nWritten) > 0) {
        // Determine how many AVAILABLE bytes we have to work with too.
        int nAvailable = this.f_nQueued - (queueOffset + nWritten);
        // The remaining queueSpace in the given destination array
        int remainingDestSpace = count - nWritten;
        // remainingRead is the minimum of the bytes remaining and the
        // available bytes in the dequeue array
        int remainingRead = Math.min(nAvailable, remainingDestSpace);

        // index counts from the start of f_dequeueArray. Dividing by the chunk size and
        // subtracting 1 gives -1 for the dequeue array itself and 0 for the first list chunk. With
        // 4096-byte chunks, f_dequeuePos 4000 and queueOffset 200, index 4200 maps to list chunk 0
        // at position 104.
        int index = this.f_dequeuePos + queueOffset + nWritten;
        // Determine which queue array to begin in result
        int queueIndex = index / f_bufferChunk - 1;
        // dequeuePos is the offset index for the managed queue arrays
        int dequeuePos = index % f_bufferChunk;
        byte[] innerQueue = this.f_dequeueArray;

        // A negative queueIndex means the data starts in the current dequeue array
        if (queueIndex >= 0) {
          synchronized (this.f_byteArrayList) {
            // The list is read under its own lock because writers append to it concurrently.
            innerQueue = this.f_byteArrayList.get(queueIndex);
          }
        }

        // While there is more to read than the remaining space in the current dequeue array
        while (remainingRead > f_bufferChunk - dequeuePos) {
          // The number of bytes we will read on the current dequeue array
          int curRead = f_bufferChunk - dequeuePos;
          if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.finest("Peeking at queue"
              + System.identityHashCode(innerQueue) + "[" + dequeuePos
              + "] for all " + curRead + " remaining bytes");
          }

          // Copy from our dequeue array into the destination array offset by
          // the current number of bytes already read.
          System.arraycopy(innerQueue, dequeuePos, dst, dstPos, curRead);

          // Update the total number of bytes we have read so far.
          nWritten += curRead;
          // Decrease remainingRead by the number of bytes we were able to read
          remainingRead -= curRead;
          // The current index in the destination array we will fill
          dstPos += curRead;

          // Reset to the next array for more reading
          queueIndex++;
          synchronized (this.f_byteArrayList) {
            // The next list chunk follows the current one in queue order.
            innerQueue = this.f_byteArrayList.get(queueIndex);
            dequeuePos = 0;
          }
        }

        // If there is any remaining data left to read, read it.
        if (remainingRead > 0) {
          if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.finest("Peeking at queue"
              + System.identityHashCode(innerQueue) + "[" + dequeuePos
              + "] for " + remainingRead + " bytes");
          }

          // Copy from current position into destination array.
          System.arraycopy(innerQueue, dequeuePos, dst, dstPos, remainingRead);

          // Update the total bytes read.
          nWritten += remainingRead;
          // The current index in the destination array we will fill
          dstPos += remainingRead;
        }
      }
      return nWritten;
    }
  }
  
    /**
   * Peeks at one single byte (similar to proper InputStream implementations). This method will block on the intrinsic
   * lock for this queue.
   * 
   * @return int The byte peeked at on success, -1 if no queue data remains (like EOF from an InputStream)
   * @throws InterruptedException if interrupted while waiting for more enqueued data.
   */
  public int peek(int queueOffset) throws InterruptedException {
    byte[] tmp = new byte[1];
    // Read from the queue using offset of 0 and length of 1
    return this.peek(queueOffset, tmp, 0, 1) == 1 ? tmp[0] & 0xFF : -1;
  }
  
  /**
   * Tries to peek at one single byte (similar to proper InputStream implementations). This method will block on the
   * intrinsic lock for this queue.
   * 
   * @return int The byte peeked at on success, -1 if no queue data remains (like EOF from an InputStream)
   * @throws InterruptedException if interrupted while waiting for more enqueued data.
   * @throws TimeoutException if peeking can not be done within the given time period.
   */
  public int tryPeek(int queueOffset, long timeout) throws InterruptedException, TimeoutException {
    byte[] tmp = new byte[1];
    // Read from the queue using offset of 0 and length of 1
    return this.tryPeek(queueOffset, tmp, 0, 1, timeout) == 1 ? tmp[0] & 0xFF : -1;
  }

  /**
   * Dequeues count bytes into the dst array starting at dstOffset.
   * <p>
   * This method will block on the intrinsic lock for this queue until enough data is available. The returned number of
   * bytes read from queue will be min(count, f_nQueued).
   * 
   * @param dst The destination array to write to
   * @param dstOffset The starting index of dst to write to
   * @param count The number of bytes to copy into dst array
   * @return int The number of bytes read
   * @throws InterruptedException if interrupted while waiting for more enqueued data.
   */
  public int dequeue(byte[] dst, int dstOffset, int count) throws InterruptedException {
    try {
      return this.tryDequeue(dst, dstOffset, count, 0);
    } catch (TimeoutException ex) {
      // This does not happen, there is no timeout
      throw new InterruptedException("Waited until the end of time");
    }
  }

  /**
   * Tries to dequeue count bytes into the dst array starting at dstOffset.
   * <p>
   * This method will block on the intrinsic lock for this queue until enough data is available. The returned number of
   * bytes read from queue will be min(count, f_nQueued).
   * 
   * @param dst The destination array to write to
   * @param dstOffset The starting index of dst to write to
   * @param count The number of bytes to copy into dst array
   * @param timeout The maximum number of milliseconds to wait for data
   * @return int The number of bytes read
   * @throws InterruptedException if interrupted while waiting for more enqueued data.
   * @throws TimeoutException if dequeue can not be done within the given time period.
   */
  public int tryDequeue(byte[] dst, int dstOffset, int count, long timeout)
    throws InterruptedException, TimeoutException {
    int nWritten = 0;

    // Make sure that the request is reasonable
    if (dst == null || dstOffset < 0 || count < 1 || dst.length < dstOffset + count) {
      throw new IllegalArgumentException();
    }

    // Calculate the deadline
    long maxTime = Long.MAX_VALUE;
    // A timeout of 0 or less waits with no deadline.
    if (timeout > 0) {
      maxTime = System.currentTimeMillis() + timeout;
    }

    // Serialize reading from the queue. This allows readers to assume
    // 'exclusive' access to the queue without having to synchronize on
    // ByteQueue themselves.
    synchronized (this.f_dequeueMonitor) {
      int dstPos = dstOffset;
      // This is a synchronization block of the current instance. Ensures that
      // there are bytes that can actually be read.
      synchronized (this) {
        // Wait for more data enqueued by another thread.
        while (this.f_nQueued < 1) {
          // Finish when byte array has no bytes available
          if (this.f_readOnly && this.f_nQueued == 0) {
            // Returns -1 only when the queue is read-only and empty. An empty queue that is still
            // writable makes the caller wait.
            return -1;
          }
          
          // Calculate how much time we have left
          long timeLeft = maxTime - System.currentTimeMillis();
          // Stop if we timeout
          if (timeLeft <= 0) {
            throw new TimeoutException();
          }
          
          // Otherwise, wait until the queue gets data or the remaining time expired
          wait(timeLeft);
        }
      }
      
      // Returns once any byte is available, so the result can be less than count. f_nQueued may
      // grow during the copy, because writers only need f_enqueueMonitor.
      while (nWritten < count && this.f_nQueued > 0) {
        // The number of bytes currently available in the queue.
        int nAvailable = this.f_nQueued;

        // The remaining queueSpace in the given destination array
        int remainingDestSpace = count - nWritten;
        // remainingRead is the minimum of the bytes remaining and the
        // available bytes in the dequeue array
        int remainingRead = Math.min(nAvailable, remainingDestSpace);

        // While there is more to read than the remaining space in the current dequeue array
        while (remainingRead > this.f_dequeueArray.length - this.f_dequeuePos) {
          // The number of bytes we will read on the current dequeue array
          int curRead = this.f_dequeueArray.length - this.f_dequeuePos;
          // Copy from our dequeue array into the destination array offset by
          // the current number of bytes already read.
          this.safeDequeue(dst, dstPos, curRead);

          // Update the total number of bytes we have read so far.
          nWritten += curRead;

          // Decrease remainingRead by the number of bytes we were able to read
          remainingRead -= curRead;

          // The current index in the destination array we will fill
          dstPos += curRead;

          // Synchronize the byteArrayList, remove the first element and assign it
          // to f_dequeueArray. Also, set the dequeuePos to 0.
          synchronized (this.f_byteArrayList) {
            // The list is not empty here, because enqueue starts a new chunk as soon as one fills,
            // so bytes past the end of f_dequeueArray are always in a list chunk. When the
            // previous read ended exactly at a chunk's end, curRead is 0 and this pass only moves
            // on to the next chunk.
            this.f_dequeueArray = this.f_byteArrayList.removeFirst();
          }
          this.f_dequeuePos = 0;
        }

        // If there is any remaining data left to read, read it and update the
        // dequeuePos.
        if (remainingRead > 0) {
          this.safeDequeue(dst, dstPos, remainingRead);
          nWritten += remainingRead;
          // The current index in the destination array we will fill
          dstPos += remainingRead;
        }
      }

      // Report reading success.
      return nWritten;
    }
  }

  /**
   * Dequeues one single byte (similar to proper InputStream implementations).
   * 
   * @return int The byte read on success, -1 if no queue data remains (like EOF from an InputStream)
   * @throws InterruptedException if interrupted while waiting for more enqueued data.
   */
  public int dequeue() throws InterruptedException {
    // Read a single byte into the array
    byte[] tmp = new byte[1];
    // Returns the number of bytes read, which will hopefully always be 1
    return dequeue(tmp, 0, 1) == 1 ? tmp[0] & 0xFF : -1;
  }

  /**
   * Try dequeues one single byte (similar to proper InputStream implementations).
   * 
   * @return int The byte read on success, -1 if no queue data remains (like EOF from an InputStream)
   * @throws InterruptedException if interrupted while waiting for more enqueued data.
   * @throws TimeoutException if timeout occures
   */
  public int tryDequeue(long timeout) throws InterruptedException, TimeoutException {
    // Read a single byte into the array
    byte[] tmp = new byte[1];
    // Returns the number of bytes read, which will hopefully always be 1
    return tryDequeue(tmp, 0, 1, timeout) == 1 ? tmp[0] & 0xFF : -1;
  }
}
