/*
 * A send buffer that keeps written bytes until the peer acknowledges them. write() blocks on
 * f_readMonitor while too many bytes are outstanding or queued, then enqueues what fits and
 * notifies the SocketWriteListener. read() and available() expose the bytes queued behind the
 * outstanding ones without removing them; bytesSent() moves bytes into the outstanding count,
 * bytesAcked() drops acknowledged bytes from the queue head and wakes blocked writers, and
 * rollback() marks all queued bytes as unsent again. f_outstandingBytes, guarded by f_readMonitor,
 * splits the queue into sent bytes at the front and unsent bytes behind them.
 */
package com.renratro.parasol.net;

import com.renratro.parasol.util.ByteQueue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistentSocketOutputStream extends OutputStream {
	
	private static final Logger s_logger = Logger.getLogger(PersistentSocketOutputStream.class.getName());
	
	private boolean f_isOutputClosed;
	
	/**
	 * Count of queued bytes reported sent but not yet acknowledged; writers block while it reaches
	 * f_maxOutstandingBytes.
	 */
	private int f_outstandingBytes;
	
	private final int f_maxOutstandingBytes;
	
	private final int f_maxQueueBytes;
	
	private final int f_chunkSize;
	
	private final ByteQueue f_byteQueue;
	
	private Object f_readMonitor;
	
	/**
	 * May be null, in which case writes notify no one.
	 */
	private final SocketWriteListener f_listener;

	
	public PersistentSocketOutputStream(int maxOutstandingBytes, int maxQueuedBytes, int chunkSize, SocketWriteListener listener) {
		f_isOutputClosed = false;
		f_outstandingBytes = 0;
		f_maxOutstandingBytes = maxOutstandingBytes;
		f_maxQueueBytes = maxQueuedBytes;
		f_chunkSize = chunkSize;
		f_byteQueue = new ByteQueue(chunkSize);
		f_readMonitor = new Object();
		f_listener = listener;
	}
	
	public void flush() throws IOException {
	}

	/**
	 * Only raises the outstanding count; no waiting writer is woken because this cannot free any
	 * room.
	 */
	public void bytesSent(int byteCount) {
		synchronized(f_readMonitor) {
			f_outstandingBytes += byteCount;
		}
	}

	/**
	 * Resetting the count makes every queued byte visible to read() again, and notifyAll wakes
	 * writers blocked on the outstanding limit.
	 */
	public void rollback() {
		synchronized(f_readMonitor) {
			f_outstandingBytes = 0;
			f_readMonitor.notifyAll();
		}
	}
	
	/**
	 * Removes byteCount bytes from the queue head in steps of at most f_chunkSize, e.g. 2500 bytes
	 * with a 1024-byte chunk take steps of 1024, 1024 and 452, each step shrinking the outstanding
	 * count and waking writers.
	 */
	public void bytesAcked(int byteCount) throws InterruptedException {
		byte [] chunk = new byte[f_chunkSize];
		
		int nDiscarded = 0;
		while(nDiscarded < byteCount) {
			int toDiscard = chunk.length;
			if (byteCount - nDiscarded < toDiscard) {
				toDiscard = byteCount - nDiscarded;
			}
			synchronized(f_readMonitor) {
				int chunkDiscarded = f_byteQueue.dequeue(chunk, 0, toDiscard);
				nDiscarded += chunkDiscarded;
				f_outstandingBytes -= chunkDiscarded;
				f_readMonitor.notifyAll();
			}
		}
	}
	
	private int internalWrite(byte b[], int off, int len) throws IOException {
		if (f_isOutputClosed) throw new IOException("This output stream has already been closed, writing is not allowed");
		int nWritten = 0;
      if (s_logger.isLoggable(Level.FINE)) s_logger.fine("Asked to write "+len+" bytes when we have "
                                                          +f_byteQueue.size()+"/"+f_maxQueueBytes
                                                          +" queued and "+f_outstandingBytes
                                                          +"/"+f_maxOutstandingBytes+" outstanding");
		while(nWritten < len) {
			synchronized(f_readMonitor) {
				// Waits while either limit is reached; close() also wakes this wait so a closed
				// stream does not leave writers blocked.
				while((f_outstandingBytes >= f_maxOutstandingBytes
						|| f_byteQueue.size() >= f_maxQueueBytes)
						&& !f_isOutputClosed) {
					try {
						f_readMonitor.wait();
					} catch (InterruptedException e) {
						throw new IOException("Interrupted while waiting for acknowledgements for outstanding bytes");
					}						
				}
			}
			// Rechecked after waking, because a close() during the wait is what ends it.
			if (f_isOutputClosed) throw new IOException("This output stream has already been closed, writing is not allowed");
			int leftToWrite = len - nWritten;
			int queueSpaceLeft = f_maxQueueBytes - f_byteQueue.size();
			int outstandingLeft = f_maxOutstandingBytes - f_outstandingBytes;
			// The write is capped by the remaining input, queue room and outstanding room, e.g.
			// len 30 with 80/100 queued and 45/50 outstanding enqueues min(30, 20, 5) = 5 bytes
			// this pass.
			int writeAttempt = Math.min(leftToWrite, queueSpaceLeft);
			writeAttempt = Math.min(writeAttempt, outstandingLeft);
			int thisWrite = f_byteQueue.enqueue(b, off + nWritten, writeAttempt);
			nWritten += thisWrite;
			// The listener is told only when bytes actually entered the queue.
			if (thisWrite > 0 && f_listener != null) {
				f_listener.writeOccurred();
			}
		}		
		return nWritten;
	}

	public void write(byte b[], int off, int len) throws IOException
	{
		internalWrite(b, off, len);
	}
	
	public void write(byte[] b) throws IOException
	{
		internalWrite(b, 0, b.length);
	}
	
	public void write(int b) throws IOException
	{
		byte[] oneByte = new byte[] { (byte)b };
		internalWrite(oneByte, 0, 1);
	}
	
	
	// After this point deal with input stream twist on byte queue
	public int read() throws IOException
	{
		try
		{
			synchronized(f_readMonitor) {
				// Peeks past the outstanding bytes, so read() does not remove anything; only
				// bytesAcked() shrinks the queue.
				return f_byteQueue.peek(f_outstandingBytes);
			}
		}
		catch (InterruptedException e)
		{
			throw new IOException("Interrupted while trying to dequeue a byte");
		}
	}

	public int available() {
		synchronized(f_readMonitor) {
			// Queued bytes not yet reported sent, e.g. 80 queued with 45 outstanding gives 35.
			return f_byteQueue.size() - f_outstandingBytes;
		}
	}
	
	// basically can't half-close for now      
	public void close() {
		// Setting the flag and then notifying makes every writer blocked in internalWrite() wake,
		// see the flag and throw.
		f_isOutputClosed = true;
		synchronized(f_readMonitor) {
			f_readMonitor.notifyAll();
		}
		f_byteQueue.makeReadOnly();
	}
	
	public boolean isOutputClosed() {
		return f_isOutputClosed;
	}

	public synchronized void mark(int readlimit) {
		throw new UnsupportedOperationException();
	}

	public boolean markSupported() {
		return false;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (b == null) throw new NullPointerException("byte[] parameter must not be null");
		if (len > 0)
		{
			try
			{
				synchronized(f_readMonitor) {
					len = f_byteQueue.peek(f_outstandingBytes, b, off, len);
				}
			}
			catch (InterruptedException e)
			{
				throw new IOException("Interrupted while trying to dequeue up to "+len+" bytes");
			}
		}
		return len;
	}

	public int read(byte[] b) throws IOException {
		return read(b,0,b.length);
	}

	public synchronized void reset() throws IOException {
		throw new UnsupportedOperationException();
	}

	public long skip(long n) throws IOException {
		throw new UnsupportedOperationException();
	}
}
