/*
 * Presents one logical byte stream as a Socket that survives the loss of the TCP connection
 * beneath it by moving to a new real socket. Application writes go into f_psos. A worker thread
 * frames them as packets carrying sequence, ack and length, and sends them on the current real
 * socket. A reader thread parses control bytes from that socket, passes new payload into f_psis
 * and applies the peer's acks to the output buffer. When a real socket fails, realSocketFailed
 * closes it and rewinds sending to the last acked byte so unacked data is resent. The connecting
 * side redials with doubling backoff, the accepting side waits for setRealSocket, and the threads
 * hand sockets over through the f_uuid monitor.
 */
package com.renratro.android.net;

import com.renratro.android.util.HexAsciiString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistentSocket extends Socket implements
    SocketWriteListener
{
  private static final Logger s_logger = Logger
      .getLogger(PersistentSocket.class.getName());

  /**
   * Backoff delays are in milliseconds: the worker sleeps 16, 32, 64 and so on, up to 32768, after
   * each failure, and a successful reconnect resets the delay to 16.
   */
  private static final int MIN_BACKOFF = 16;
  private static final int MAX_BACKOFF = 32768;

  private static final int MAX_OUTSTANDING_BYTES = 0x101000; // 1MB + 4K
  /**
   * Caps the payload of each packet the worker sends and the size of each read the reader makes;
   * it is also passed to the output stream.
   */
  private static final int CHUNK_SIZE = 0x1000; // 4K

  /**
   * First byte of every frame on a real socket. NEW_ID and RECONNECT_ID are followed by 16 UUID
   * bytes. PACKET is followed by three big-endian ints (sequence, ack, length) and then the
   * payload. ACK is followed by one int. END and FATAL stand alone, and the reader treats any
   * other value like FATAL.
   */
  protected static final byte CONTROL_BYTE_NEW_ID = 'J';
  protected static final byte CONTROL_BYTE_RECONNECT_ID = 'E';
  protected static final byte CONTROL_BYTE_PACKET = 'S';
  protected static final byte CONTROL_BYTE_ACK = 'j';
  protected static final byte CONTROL_BYTE_FATAL = 'e';
  protected static final byte CONTROL_BYTE_END = 's';

  /**
   * Connect timeout for each reconnect attempt, 30 seconds.
   */
  private static final int RECONNECT_TIMEOUT_MS = 30 * 1000;

  // Performance preferences, reapplied to every new real socket
  protected boolean f_perfSet = false;
  protected int f_bandwidth;
  protected int f_connectionTime;
  protected int f_latency;

  // Fatal error reported by the peer; rethrown by later socket calls
  protected SocketException f_exception;

  /**
   * Kept so that reconnect builds each new real socket through the same proxy.
   */
  protected Proxy f_proxy;

  // Properties for this new attempt at a persistent socket:
  protected final UUID f_uuid; // Stream identifier
  /**
   * realSocketFailed clears this flag so that the next connection this side opens starts with an
   * identity frame; setRealSocket and the accepting-side constructor set it because the peer has
   * already identified itself.
   */
  protected boolean f_uuidWritten = false;// Has this uuid been sent in this
                                          // connection?

  protected final PersistentSocketOutputStream f_psos; // Buffers local
                                                       // writes for
                                                       // transmission and
                                                       // retransmission
  protected final PersistentSocketInputStream f_psis; // Accumulates remote peer
                                                      // writes

  protected int f_sequence = 0; // Number of bytes written since the beginning
                                // of time
  protected int f_ack = 0; // Number of bytes received from the remote peer
                           // since the beginning of time
  protected int f_remoteAck = 0; // Number of bytes remote peer has read

  /**
   * Delay before the next reconnect attempt; the worker doubles it after each sleep and reconnect
   * resets it.
   */
  protected int f_retryBackoff = MIN_BACKOFF;

  /**
   * Read by completeConstruction to decide whether to bind and connect. f_connectionDesired also
   * decides whether the worker redials on its own or waits for setRealSocket to hand it a socket.
   */
  protected boolean f_bindDesired = false;
  protected boolean f_connectionDesired = false;

  /**
   * Loop condition for both threads. It is set when the threads start and cleared by stopWorking,
   * by a peer END and by a fatal control byte.
   */
  protected boolean f_keepWorking = false;

  /**
   * Released by writeOccurred, close, resetTransmitPosition and the reader after new data arrives.
   * The worker takes one permit and then drains the rest, so several releases cause a single send
   * pass.
   */
  protected final Semaphore f_dataAvailableSignal = new Semaphore(0);
  // Guards f_sequence and the f_psos send position between sending and rollback
  private final Object f_transmitLock = new Object();
  /**
   * f_closeWritten makes END go out at most once. f_isPeerClosed is set when the peer sends END or
   * a fatal byte arrives.
   */
  protected boolean f_closeRequested = false;
  protected boolean f_closeWritten = false;
  protected boolean f_isPeerClosed = false;


  /**
   * Reads frames from whichever real socket is current and acts on each control byte. Any
   * exception counts as the loss of that real socket: the catch block fails it if it is still
   * current, and the loop goes back to waiting for a replacement.
   */
  private class ReaderTask implements Runnable
  {
    @Override
    public void run()
    {
      if (s_logger.isLoggable(Level.FINER))
        s_logger.finer(f_uuid + " - ReaderTask running");

      /*****************************************************\
       * This is a pretty simple loop. When set to keepworking,
       * it looks at the state of the real socket. It it has
       * started OK, but is "crapped out" then it waits until
       * something assigns a new real socket or f_keepWorking
       * goes false.
       *
       * As new sockets are proposed, it snarfs
       * up control bytes that tell it how to handle things.
       * Eventually, it will get a socket in a state that allows
       * communications to start and then it will always start
       * that communication with a GUID that lets the peer know
       * which PersistenSocket is connecting.
      \*****************************************************/
      while (f_keepWorking && !isInputShutdown())
      {
        // Snapshot taken before waiting, so the catch block can tell whether the socket that broke
        // is still the current one and leave alone a replacement installed in the meantime.
        Socket realSocket = f_realSocket;
        try
        {
          // wait for a socket so we can have something to monitor:
          synchronized (f_uuid)
          {
            // Waits on the f_uuid monitor until reconnect or setRealSocket installs a connected
            // socket and calls notifyAll, or until the stream stops working.
            while (f_keepWorking && ((realSocket == null)
                || ((realSocket != null) && (realSocket.isInputShutdown()))
                || ((realSocket != null) && (!realSocket.isConnected()))))
            {
              f_uuid.wait();
              realSocket = f_realSocket;
            }
          }
          if (!f_keepWorking)
            continue;

          InputStream is = realSocket.getInputStream();
          // Blocks until the peer sends a frame. If a read timeout is set on the real socket, its
          // expiry also lands in the catch block and discards the socket.
          int controlByte = is.read();
          if (s_logger.isLoggable(Level.FINEST))
            s_logger.finest(f_uuid + " - Got control byte " + controlByte);
          // End of stream is expected after the peer has announced END. Otherwise it means the
          // connection dropped, and the throw sends control to the failure handling in the catch
          // block.
          if (controlByte < 0)
          {
            if (f_isPeerClosed)
              continue;
            throw new IOException(
                "Socket seems crapped out, wait for a new one");
          }

          switch (controlByte)
          {
            case CONTROL_BYTE_PACKET:
            {
              // Try to read in the whole packet, then pass it up the line:
              DataInputStream dis = new DataInputStream(is);
              // DataInputStream reads big-endian ints, which matches the ByteBuffer puts the
              // worker uses to write this header.
              int remoteSequence = dis.readInt();
              int remoteAck = dis.readInt();
              int remoteSize = dis.readInt();

              int offset = 0;
              // Counts the leading payload bytes this side has already delivered, which happens
              // when the peer resends after a rollback. Example: f_ack 1000, remoteSequence 900,
              // size 300 gives 100 bytes dropped and 200 delivered, and f_ack ends at 1200.
              int startDiff = f_ack - remoteSequence;

              // A negative difference means bytes before remoteSequence never arrived; the gap
              // cannot be filled, so the error fails this real socket.
              if (startDiff < 0)
                throw (new IOException(
                    "This should never happen. We only acked sequence "
                        + f_ack + " but we just received sequence "
                        + remoteSequence));

              if (startDiff > 0)
              {
                if (s_logger.isLoggable(Level.FINER))
                  s_logger.finer(f_uuid + " - Got " + startDiff
                      + " duplicate bytes, will discard");
              }

              // The ack carried in the header is applied before the payload is read, which frees
              // acknowledged bytes in the output buffer.
              receivedAck(remoteAck);

              // start reading chunks, throw them up the line:
              byte[] chunk = new byte[CHUNK_SIZE];
              // Lets the end of the packet tell whether any byte was actually new.
              int preReadAck = f_ack;
              while (offset < remoteSize)
              {
                int toRead = remoteSize - offset;
                if (toRead > chunk.length)
                  toRead = chunk.length;

                // A read may return fewer than toRead bytes, so the loop continues until exactly
                // remoteSize bytes have been consumed and the next control byte lines up.
                int nRead = is.read(chunk, 0, toRead);

                if (nRead > 0)
                {
                  int nNew = 0;

                  // Example: nRead 4096 with startDiff 100 writes chunk[100..4096), which is 3996
                  // new bytes, and clears startDiff. If nRead is at most startDiff, the whole read
                  // is a duplicate and only reduces startDiff.
                  if (nRead > startDiff)
                  {
                    // there are new, previously unread bytes:
                    nNew = (nRead - startDiff);
                    if (s_logger.isLoggable(Level.FINEST))
                    {
                      s_logger.finest("Reading " + nRead
                          + " more bytes of peer data (" + f_ack
                          + " already read):\n"
                          + HexAsciiString.fromBuffer(chunk, startDiff, nNew));
                    }
                    else if (s_logger.isLoggable(Level.FINER))
                    {
                      s_logger.finer("Reading " + nRead
                          + " more bytes of peer data (" + f_ack
                          + " already read)");
                    }

                    f_psis.write(chunk, startDiff, nNew);
                    startDiff = 0;
                  }
                  else
                  {
                    startDiff -= nRead;
                  }

                  offset += nRead;
                  // f_ack counts only bytes handed to f_psis, and it is the value the worker
                  // reports back to the peer as its ack.
                  f_ack += nNew;
                }
                else if (nRead < 0)
                {
                  throw new IOException(
                      "Socket seems crapped out, wait for a new one");
                }
              }

              if (f_ack > preReadAck)
              {
                // Wakes the worker, which sends an ACK when it has no data, or a packet whose
                // header carries the new ack.
                f_dataAvailableSignal.release();
              }

              break;
            }
            case CONTROL_BYTE_NEW_ID:
            case CONTROL_BYTE_RECONNECT_ID:
            {
              // Both identity frames carry the stream UUID as 16 bytes. A UUID other than this
              // stream's throws, which fails the real socket.
              byte[] guid = readFully(is, 16);
              UUID uuid = UUIDfromByteArray(guid);
              if (!uuid.equals(f_uuid))
                throw (new IOException(
                    "Persistent socket peer UUID's don't match: " + f_uuid
                        + " != " + uuid));

              // The peer has started a new connection, so sending rewinds to the last byte it
              // acked and everything after that is resent on this socket.
              resetTransmitPosition();
              break;
            }
            case CONTROL_BYTE_ACK:
            {
              DataInputStream dis = new DataInputStream(is);
              int remoteAck = dis.readInt();
              // A standalone ack, sent by a peer that had no data to send.
              receivedAck(remoteAck);

              break;
            }
            case CONTROL_BYTE_END:
            {
              if (s_logger.isLoggable(Level.FINER))
                s_logger.finer("Peer closed PersistentSocket");
              // If this side has already sent END, both sides are done and only the real socket is
              // closed. Otherwise close() queues END for the worker, and the worker's cleanup
              // calls closeIfRequested, so END still goes out after the loops stop.
              f_isPeerClosed = true;
              if (f_closeWritten)
                closeRealSocket(f_realSocket);
              else
                close();
              f_keepWorking = false;
              continue;
            }
            case CONTROL_BYTE_FATAL:
            default:
            {
              // Fatal or unknown control byte: shut everything down
              s_logger.fine("Got fatal control byte " + controlByte);
              // Fatal: both local streams are shut and the exception is stored so that
              // getInputStream, getOutputStream, bind, connect, sendUrgentData and writeOccurred
              // rethrow it. The throw lands in the catch block with f_keepWorking already false,
              // so no reconnect follows.
              shutdownInput();
              shutdownOutput();
              f_keepWorking = false;
              f_isPeerClosed = true;
              f_closeRequested = true;
              f_exception =
                  new SocketException("Control byte " + controlByte
                      + " received");
              throw (f_exception);
            }
          }
        }
        catch (Throwable t)
        {
          // Errors after working has stopped are dropped, and the loop condition ends the thread.
          if (f_keepWorking)
          {
            s_logger.finer(f_uuid + " - Got error, as expected, keep working" +
                t);
            // what instance killed it?
            synchronized (f_uuid)
            {
              // Fails the socket only if it is still current, so a replacement installed by
              // setRealSocket or reconnect stays open.
              if (realSocket == f_realSocket)
                realSocketFailed();
            }
            // Once a close is requested, nothing reconnects, so an error ends the reader.
            if (f_closeRequested)
              stopWorking();
          }
        }
      }
      if (s_logger.isLoggable(Level.FINER))
        s_logger.finer(f_uuid + " - ReaderTask cleaning up");

      // Marks the input stream done, which isInputShutdown reports and which also ends this loop.
      shutdownInput();

      if (s_logger.isLoggable(Level.FINER))
        s_logger.finer(f_uuid + " - ReaderTask exiting");
    }
  }

  /**
   * Sends the UUID frame, buffered output as packets, ACKs and the final END over the current real
   * socket. On the connecting side it also redials after failures, with backoff.
   */
  private class WorkerTask implements Runnable
  {
    @Override
    public void run()
    {
      if (s_logger.isLoggable(Level.FINER))
        s_logger.finer(f_uuid + " - WorkerTask running");
      while (f_keepWorking && !f_closeRequested)
      {
        // Snapshot kept for the same reason as in the reader: the catch block compares it with
        // f_realSocket.
        Socket realSocket = f_realSocket;
        try
        {
          while (f_keepWorking && ((realSocket == null)
              || ((realSocket != null) && (realSocket.isInputShutdown()))
              || ((realSocket != null) && (!realSocket.isConnected()))))
          {
            // Connecting side: any leftover socket is closed and sending rewound, then a new one
            // is dialed. If reconnect throws, the catch block sleeps the backoff and the outer
            // loop tries again.
            if (f_connectionDesired)
            {
              realSocketFailed();
              reconnect();
              realSocket = f_realSocket;
            }
            else
            {
              // There's no socket, nowhere to reconnect, wait for a new
              // connection:
              synchronized (f_uuid)
              {
                // Accepting side: woken by the notifyAll in setRealSocket, or in stopWorking when
                // shutting down.
                f_uuid.wait();
                realSocket = f_realSocket;
              }
            }
          }

          if (!f_keepWorking)
            continue;

          // Write out the UUID if it hasn't been written already
          if (!f_uuidWritten)
          {
            if (s_logger.isLoggable(Level.FINER))
              s_logger.finer(f_uuid + " - Writing UUID: " + f_uuid);
            long msb = f_uuid.getMostSignificantBits();
            long lsb = f_uuid.getLeastSignificantBits();
            // 17 bytes: the control byte followed by the two 8-byte UUID halves, most significant
            // half first, which is the layout UUIDfromByteArray decodes.
            ByteBuffer buf = ByteBuffer.allocate(17);
	    // A stream that has neither received nor had any byte acked is announced as new; otherwise
	    // the peer is told this is a resumption. Example: f_ack 0 and f_remoteAck 0 send NEW_ID.
	    if (f_ack == 0 && f_remoteAck == 0)
              buf.put(CONTROL_BYTE_NEW_ID);
	    else	
              buf.put(CONTROL_BYTE_RECONNECT_ID);
            buf.putLong(msb);
            buf.putLong(lsb);
            buf.rewind();
            realSocket.getOutputStream().write(buf.array(), 0, buf.capacity());

            f_uuidWritten = true;
          }

          // wait for data to show up
          f_dataAvailableSignal.acquire();

          // Chunk up into MSS-sized chunks while:
          // There's actually data in the psos
          // An error has not occurred
          // A new writeOccurred has fired off, or
          // We have nothing more to send

          // TODO: Make this chunk fit the MTU
          byte[] chunk = new byte[CHUNK_SIZE];

          // This stream is going to be both complicated and temporary, it
          // shouldn't get out of synch

          DataOutputStream dos =
              new DataOutputStream(realSocket.getOutputStream());

          while (true)
          {
            // Clear any outstanding data-available messages, so we don't loop
            // again without seeing them
            f_dataAvailableSignal.drainPermits();

            // Count of buffered bytes the output stream reports as ready to send.
            int nAvailable = f_psos.available();

            // When there is nothing to send, each wake-up either sends END, if close was
            // requested, or an ACK carrying f_ack. This is how data delivered by the reader gets
            // acknowledged.
            if (nAvailable == 0)
            {
              if (f_closeRequested)
                writeClose();
              else
              {
                // no data to write, so we're writing an ACK instead
                ByteBuffer ack = ByteBuffer.allocate(5);
                ack.put(CONTROL_BYTE_ACK);
                ack.putInt(f_ack);
                ack.rewind();

                if (s_logger.isLoggable(Level.FINER))
                  s_logger.finer(f_uuid + " - Writing ACK for " + f_ack);

                // write an ack to remote peer
                dos.write(ack.array());
              }
              break;
            }

            // Held across read, header, payload and sequence update, so that resetTransmitPosition
            // on the reader thread cannot rewind f_sequence or the send position halfway through a
            // packet.
            synchronized (f_transmitLock)
            {
            // We have to write something, read in the chunk up to max chunk
            // size:
            int nRead = f_psos.read(chunk, 0, Math.min(chunk.length, nAvailable));

            // Write out a header and the data chunk that nRead data bytes are
            // written
            ByteBuffer header = ByteBuffer.allocate(13);
            // Example: f_sequence 5000, f_ack 200 and nRead 4096 send 'S', 5000, 200, 4096
            // followed by 4096 bytes, after which f_sequence is 9096. If the read yields 0 bytes,
            // a header of length zero still goes out and acts as an ack for the peer.
            header.put(CONTROL_BYTE_PACKET);
            header.putInt(f_sequence);
            header.putInt(f_ack);
            header.putInt(nRead);
            header.rewind();
            dos.write(header.array());

            if (nRead > 0)
            {
              if (s_logger.isLoggable(Level.FINEST))
              {
                s_logger.finest("Writing " + nRead
                    + " more bytes of data (" + f_sequence
                    + " already written):\n"
                    + HexAsciiString.fromBuffer(chunk, nRead));
              }
              else if (s_logger.isLoggable(Level.FINER))
              {
                s_logger.finer("Writing " + nRead
                    + " more bytes of data (" + f_sequence
                    + " already written)");
              }
              dos.write(chunk, 0, nRead);
            }
            dos.flush();

            if (nRead > 0)
            {
              // chunk up the dos by the number of bytes actually written.
              // Since this is being
              // actually drained from the buffer, it will change the number of
              // unwritten bytes
              f_psos.bytesSent(nRead);
              f_sequence += nRead;
              nAvailable -= nRead;
            }
            }

            // nAvailable is a local count; the loop re-reads available() at the top of each pass
            // anyway.
            if (nAvailable <= 0)
            {
              // Nothing left to write
              break;
            }
          }
          // Once the buffer is drained, a pending close sends END.
          closeIfRequested();

        }
        catch (Throwable t)
        {
          if (f_keepWorking)
            s_logger.finer(f_uuid + " - Got error, as expected, keep working" + t);

          // What is broken?
          synchronized (f_uuid)
          {
            // Same check as in the reader: only the socket that broke is discarded.
            if (realSocket == f_realSocket)
              realSocketFailed();
          }

          // After close has been requested there is no redial, so any error stops both threads.
          if (f_closeRequested)
            stopWorking();

          if (f_keepWorking && f_connectionDesired)
          {
            // sleep a bit before looping back around to try the reconnect
            try
            {
              s_logger.finer(f_uuid + " - Will attempt reconnect in "
                  + f_retryBackoff + " millis");
              Thread.sleep(f_retryBackoff);
              // Doubling stops once the delay reaches MAX_BACKOFF, so 32768 is the longest sleep.
              if (f_retryBackoff < MAX_BACKOFF)
              {
                f_retryBackoff *= 2;
              }
            }
            catch (Throwable t2)
            {
              s_logger.fine(f_uuid + " - Exception while sleeping, ignored" +
                  t2);
            }
          }
        }
      }
      s_logger.finer(f_uuid + " - WorkerTask cleaning up");

      try
      {
        // Writes END if the loop ended before it could; an IOException is ignored because the real
        // socket may already be gone.
        closeIfRequested();
      }
      catch (IOException e)
      {
      }

      // Closing the output stream refuses further application writes, which isOutputShutdown
      // reports.
      shutdownOutput();

      s_logger.finer(f_uuid + " - WorkerTask exiting");
    }
  }

  // Store the actual reader and reller threads running in the background

  protected Thread f_workerThread; // Fill socket from buffer
  protected Thread f_readerThread; // Handle ACK's, packet creation

  // Where the real socket is kept
  protected Socket f_realSocket;

  /**
   * null, 0 and -1 mean unset. These fields back the address getters, isConnected and isBound, and
   * closeRealSocket resets them.
   */
  protected InetAddress f_remoteAddress = null;
  protected int f_remotePort = 0;
  protected InetAddress f_localAddress = null;
  protected int f_localPort = -1;

  /**
   * Unconnected: no threads run until connect is called.
   */
  public PersistentSocket()
  {
    f_uuid = UUID.randomUUID();
    f_psos = new PersistentSocketOutputStream(MAX_OUTSTANDING_BYTES, MAX_OUTSTANDING_BYTES, CHUNK_SIZE, this);
    f_psis = new PersistentSocketInputStream();
    f_realSocket = new Socket();
  }

  public UUID getUuid()
  {
    return (f_uuid);
  }

  /**
   * Bind has to come before connect on the new socket. connect(endpoint) passes timeout 0 and
   * starts the worker and reader threads.
   */
  private void completeConstruction() throws IOException
  {
    f_realSocket = new Socket();

    if (f_bindDesired)
    {
      InetSocketAddress bindpoint = new InetSocketAddress(f_localAddress, f_localPort);
      bind(bindpoint);
    }

    if (f_connectionDesired)
    {
      InetSocketAddress endpoint =
          new InetSocketAddress(f_remoteAddress, f_remotePort);
      connect(endpoint);
    }
  }

  public PersistentSocket(String host, int port) 
    throws UnknownHostException, IOException
  {
      // The host name is resolved once here. Later reconnects dial this resolved address and do
      // not look the name up again.
      f_remoteAddress = InetAddress.getByName(host);
      f_remotePort = port;
      f_localAddress = null;
      f_localPort = -1;
      f_connectionDesired = true;
      f_psos = new PersistentSocketOutputStream(MAX_OUTSTANDING_BYTES, MAX_OUTSTANDING_BYTES, CHUNK_SIZE, this);
      f_psis = new PersistentSocketInputStream();
      f_uuid = UUID.randomUUID();
      completeConstruction();
      // The constructor that calls connect(...) with implicit timeout
      // of zero -- so we'll reuse that one.
  }

  /**
   * Binds to localAddr:localPort before connecting.
   */
  public PersistentSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException
  {
    f_remoteAddress = address;
    f_remotePort = port;
    f_connectionDesired = true;

    f_localAddress = localAddr;
    f_localPort = localPort;
    f_bindDesired = true;

    f_psos = new PersistentSocketOutputStream(MAX_OUTSTANDING_BYTES,
                                              MAX_OUTSTANDING_BYTES,
                                              CHUNK_SIZE, this);
    f_psis = new PersistentSocketInputStream();
    f_uuid = UUID.randomUUID();

    completeConstruction();
  }

  public PersistentSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException
  {
    this(InetAddress.getByName(host), port, localAddr, localPort);
  }

  /**
   * Unconnected like the no-argument form; f_proxy is kept for later reconnects.
   */
  public PersistentSocket(Proxy proxy)
  {
      f_proxy = proxy;
      f_remoteAddress = null;
      f_remotePort = 0;
      f_localAddress = null;
      f_localPort = -1;
      f_realSocket = new Socket(proxy);
      f_psos = new PersistentSocketOutputStream(MAX_OUTSTANDING_BYTES,
                                                MAX_OUTSTANDING_BYTES,
                                                CHUNK_SIZE, this);
      f_psis = new PersistentSocketInputStream();
      f_uuid = UUID.randomUUID();
  }


  // This constructor is inappropriate to use for PersistentSocket
  public PersistentSocket(SocketImpl impl) throws SocketException
  {
    throw (new SocketException("Not possible with PersistentSocket"));
  }

  // Wraps an already connected real socket for the given stream identifier
  public PersistentSocket(Socket realSocket, UUID uuid)
  {
      // Accepting side: f_connectionDesired is false, so the worker never redials and waits for
      // setRealSocket after a failure. Both threads start at once on the given socket.
      f_remoteAddress = realSocket.getInetAddress();
      f_remotePort = realSocket.getPort();
      f_connectionDesired = false;
      f_localAddress = realSocket.getLocalAddress();
      f_localPort = realSocket.getLocalPort();
      f_bindDesired = false;
      f_psos = new PersistentSocketOutputStream(MAX_OUTSTANDING_BYTES,
                                                MAX_OUTSTANDING_BYTES,
                                                CHUNK_SIZE, this);
      f_psis = new PersistentSocketInputStream();
      f_uuid = uuid;
      f_uuidWritten = true; // No need to write the UUID on a client socket, it's been given to us, "trusted" at this point
      f_realSocket = realSocket;
      f_keepWorking = true;
      f_workerThread = new Thread(new WorkerTask(), "ServerWorker-" + f_uuid);
      f_workerThread.start();

      // Reader, reads control bytes on in stream.
      f_readerThread = new Thread(new ReaderTask(), "ServerReader-" + f_uuid);
      f_readerThread.start();
  }

  /**
   * Installs a socket accepted for this same stream. realSocketFailed closes the old socket and
   * rewinds sending first, then f_uuidWritten is set again because realSocketFailed cleared it.
   * notifyAll wakes both threads.
   */
  protected void setRealSocket(Socket realSocket)
  {
    realSocketFailed();
    f_uuidWritten = true; // No need to write the UUID on a client socket, it's been given to us, "trusted" at this point
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - Reconnection from: " + realSocket);
    synchronized (f_uuid)
    {
      f_realSocket = realSocket;
      f_uuid.notifyAll();
    }
  }

  /**
   * Returns the live real socket. It is null between a failure and its replacement.
   */
  public Socket getRealSocket()
  {
    return f_realSocket;
  }

  protected void reconnect() throws IOException
  {
    // Each option is copied from this object's own Socket getters, which the overridden setters
    // update alongside the current real socket, so every new real socket matches the application's
    // settings.
    Socket realSocket = (f_proxy != null) ? new Socket(f_proxy) : new Socket();

    realSocket.setKeepAlive(this.getKeepAlive());
    realSocket.setOOBInline(this.getOOBInline());
    if (f_perfSet)
      realSocket.setPerformancePreferences(f_connectionTime, f_latency,
                                           f_bandwidth);
    realSocket.setReceiveBufferSize(this.getReceiveBufferSize());
    realSocket.setReuseAddress(this.getReuseAddress());
    realSocket.setSendBufferSize(this.getSendBufferSize());
    int linger = this.getSoLinger();
    // getSoLinger reports -1 when linger is off, so any negative value turns it off on the new
    // socket.
    if(linger >= 0)
    {
      realSocket.setSoLinger( true, linger);
    } else
    {
      realSocket.setSoLinger( false, 0);
    }
    realSocket.setSoTimeout(this.getSoTimeout());
    // Persistence add this
    f_psis.setReadTimeout(this.getSoTimeout());
    realSocket.setTcpNoDelay(this.getTcpNoDelay());
    realSocket.setTrafficClass(this.getTrafficClass());

    InetSocketAddress target =
        new InetSocketAddress(f_remoteAddress, f_remotePort);
    // Bounded by RECONNECT_TIMEOUT_MS. A failure throws into the worker's catch block, which
    // applies the backoff.
    realSocket.connect(target, RECONNECT_TIMEOUT_MS);

    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - Reconnected to: " + realSocket);

    // Publishes the new socket under the monitor the reader waits on, so the reader resumes on it.
    synchronized (f_uuid)
    {
      f_realSocket = realSocket;
      f_uuid.notifyAll();
    }

    f_retryBackoff = MIN_BACKOFF;
  }

  /*****************************************************\
  | Socket interface:
  \*****************************************************/

  @Override
  public void bind(SocketAddress bindpoint) throws IOException
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - bind(" + bindpoint + ")");

    // After a fatal control byte, the stored exception is rethrown instead of touching the real
    // socket.
    if (f_exception != null)
      throw (f_exception);

    f_realSocket.bind(bindpoint);
    f_bindDesired = true;
    // The bound address is recorded for getLocalAddress, getLocalPort and isBound, which do not
    // query the real socket.
    f_localAddress = f_realSocket.getLocalAddress();
    f_localPort = f_realSocket.getLocalPort();
  }

  @Override
  public synchronized void close() throws IOException
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - close()");

    // Close is cooperative: the flag and the closed output stream stop new writes, and the release
    // wakes the worker to drain what is buffered and then send END. The real socket itself is
    // closed later, by END handling.
    f_closeRequested = true;
    shutdownOutput();
    f_dataAvailableSignal.release(); // it'll get shut down when the buffer is
                                     // drained

    super.close();
  }

  @Override
  public void connect(SocketAddress endpoint, int timeout) throws IOException
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - connect(" + endpoint + ", " + timeout + ")");

    if (f_exception != null)
      throw (f_exception);

    f_connectionDesired = true;
    // Connects the current real socket directly. The threads are started only once, because later
    // calls find f_keepWorking already true.
    f_realSocket.connect(endpoint, timeout);
    f_remoteAddress = f_realSocket.getInetAddress();
    f_remotePort = f_realSocket.getPort();
    if (! f_keepWorking)
    {
      f_keepWorking = true;

      // Both a worker on the buffer and a reader on the incomming stream
      f_workerThread = new Thread(new WorkerTask(), "ClientWorker-" + f_uuid);
      f_workerThread.start();
      f_readerThread = new Thread(new ReaderTask(), "ClientReader-" + f_uuid);
      f_readerThread.start();
    }
  }

  @Override
  public void connect(SocketAddress endpoint) throws IOException
  {
    connect(endpoint, 0);
  }

  @Override
  public SocketChannel getChannel()
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - getChannel()");

    // This is the current real socket's channel, not one for the persistent stream.
    return (f_realSocket.getChannel());
  }

  @Override
  public InetAddress getInetAddress()
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - getInetAddress()");
    // Stays set across reconnects; closeRealSocket clears it.
    return f_remoteAddress;
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    if (s_logger.isLoggable(Level.FINEST))
      s_logger.finest(f_uuid + " - getInputStream()");

    if (f_exception != null)
      throw (f_exception);

    return (f_psis);
  }

  @Override
  public OutputStream getOutputStream() throws IOException
  {
    if (s_logger.isLoggable(Level.FINEST))
      s_logger.finest(f_uuid + " - getOutputStream()");

    if (f_exception != null)
      throw (f_exception);

    return (f_psos);
  }

  @Override
  public boolean isInputShutdown()
  {
    if (s_logger.isLoggable(Level.FINEST))
      s_logger.finest(f_uuid + " - isInputShutdown()");

    // Input counts as shut down once the input stream is marked done, which the reader does when
    // it exits.
    return (f_psis.isDoneWriting());
  }

  @Override
  public boolean isOutputShutdown()
  {
    if (s_logger.isLoggable(Level.FINEST))
      s_logger.finest(f_uuid + " - isOutputShutdown()");

    return (f_psos.isOutputClosed());
  }

  @Override
  public void shutdownInput()
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - shutdownInput()");

    f_psis.doneWriting();
  }

  @Override
  public void shutdownOutput()
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - shutdownOutput()");

    f_psos.close();
  }

  @Override
  public InetAddress getLocalAddress()
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - getLocalAddress()");
    return (f_localAddress);
  }

  @Override
  public int getLocalPort()
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - getLocalPort()");

    return (f_localPort);
  }

  @Override
  public SocketAddress getLocalSocketAddress()
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - getLocalSocketAddress()");
    return (
      (f_localAddress != null) && (f_localPort != -1) ?
          (new InetSocketAddress(f_localAddress, f_localPort)) : null);
  }

  @Override
  public int getPort()
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - getPort()");

    return (f_remotePort);
  }

  @Override
  public SocketAddress getRemoteSocketAddress()
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - getRemoteSocketAddress()");
    return (
        (f_remoteAddress != null) && (f_remotePort != 0) ?
            (new InetSocketAddress(f_remoteAddress, f_remotePort)) : null);
  }

  @Override
  public boolean isBound()
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - isBound()");

    // Based on the recorded endpoint, which closeRealSocket clears.
    return ((f_localAddress != null) && (f_localPort != -1));
  }

  public boolean isPeerClosed()
  {
    return (f_isPeerClosed);
  }

  // Reports a requested close, not the state of the underlying socket
  @Override
  public boolean isClosed()
  {
    if (s_logger.isLoggable(Level.FINEST))
      s_logger.finest(f_uuid + " - isClosed()");

    // Because super.close() has run by then, the base socket is closed too.
    return (f_closeRequested);
  }

  @Override
  public boolean isConnected()
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - isConnected()");

    // Stays true while the real socket is down and being replaced, since only closeRealSocket
    // clears the recorded endpoint.
    return ((f_remoteAddress != null) && (f_remotePort != 0));
  }

  @Override
  public void sendUrgentData(int data) throws IOException
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - sendUrgentData(" + data + ")");

    if (f_exception != null)
      throw (f_exception);

    // Goes straight to the real socket, outside the packet framing.
    f_realSocket.sendUrgentData(data);
  }

  @Override
  public void setKeepAlive(boolean on) throws SocketException
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - setKeepAlive(" + on + ")");

    // The real socket can be null between a failure and its replacement, so the value is also
    // stored through super, where reconnect reads it.
    if (f_realSocket != null)
      f_realSocket.setKeepAlive(on);
    super.setKeepAlive(on);
  }

  @Override
  public void setOOBInline(boolean on) throws SocketException
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer(f_uuid + " - setOOBInline(" + on + ")");

    if (f_realSocket != null)
      f_realSocket.setOOBInline(on);
    super.setOOBInline(on);
  }

  @Override
  public void setPerformancePreferences(int connectionTime, int latency, int bandwidth)
  {
    // Socket offers no getters for these values, so they are kept in fields and f_perfSet tells
    // reconnect whether to apply them.
    f_perfSet = true;
    f_connectionTime = connectionTime;
    f_latency = latency;
    f_bandwidth = bandwidth;
    if (f_realSocket != null)
      f_realSocket.setPerformancePreferences(f_connectionTime, f_latency,
                                             f_bandwidth);
  }

  @Override
  public synchronized void setReceiveBufferSize(int size) throws SocketException
  {
    super.setReceiveBufferSize(size);
    if (f_realSocket != null)
      f_realSocket.setReceiveBufferSize(size);
  }

  @Override
  public void setReuseAddress(boolean on) throws SocketException
  {
    super.setReuseAddress(on);
    if (f_realSocket != null)
      f_realSocket.setReuseAddress(on);
  }

  @Override
  public synchronized void setSendBufferSize(int size) throws SocketException
  {
    super.setSendBufferSize(size);
    if (f_realSocket != null)
      f_realSocket.setSendBufferSize(size);
  }

  @Override
  public void setSoLinger(boolean on, int linger) throws SocketException
  {
    super.setSoLinger(on, linger);
    if (f_realSocket != null)
      f_realSocket.setSoLinger( on, linger);
  }

  @Override
  public synchronized void setSoTimeout(int timeout) throws SocketException
  {
    // The same timeout is given to the input stream, so application reads on the persistent stream
    // time out even while no real socket is present.
    super.setSoTimeout(timeout);
    if (f_realSocket != null)
      f_realSocket.setSoTimeout(timeout);
    // Persistence
    f_psis.setReadTimeout(timeout);
  }

  @Override
  public void setTcpNoDelay(boolean on) throws SocketException
  {
    super.setTcpNoDelay(on);
    if (f_realSocket != null)
      f_realSocket.setTcpNoDelay(on);
  }

  @Override
  public void setTrafficClass(int tc) throws SocketException
  {
    super.setTrafficClass(tc);
    if (f_realSocket != null)
      f_realSocket.setTrafficClass(tc);
  }

  @Override
  public String toString()
  {
    return (f_uuid.toString() + ":Current-" + f_realSocket);
  }

  @Override
  public void writeOccurred() throws SocketException
  {
    // Called by the output stream, which received this object as its listener, after application
    // writes. After a fatal control byte, the throw makes those writes fail.
    if (f_exception != null)
      throw (f_exception);

    f_dataAvailableSignal.release();
  }

  /*****************************************************\
  | PersistentSocket interface:
  \*****************************************************/

  protected void realSocketFailed()
  {
    // Called by both threads and by setRealSocket. Clearing f_uuidWritten makes the next socket
    // this side opens start with the UUID frame, and the rewind makes it resend everything the
    // peer has not acked.
    Socket real = f_realSocket;
    if (real != null)
    try
    {
      real.close();
    }
    catch (IOException e)
    {
      s_logger.finer(f_uuid + " - Error while closing, don't care");
    }
    f_realSocket = null;
    f_uuidWritten = false;

    resetTransmitPosition();
  }

  protected void resetTransmitPosition()
  {
    synchronized (f_transmitLock)
    {
      // Example: f_sequence 9096 and f_remoteAck 5000 set f_sequence back to 5000 and roll the
      // output stream back, and the release wakes the worker to resend from there.
      f_sequence = f_remoteAck;
      f_psos.rollback();
      f_dataAvailableSignal.release();
    }
  }

  private void stopWorking()
  {
    // notifyAll wakes any thread in f_uuid.wait so it sees f_keepWorking false and exits.
    synchronized (f_uuid)
    {
      f_keepWorking = false;
      f_uuid.notifyAll();
    }
  }

  protected void closeRealSocket(Socket realSocket)
  {
    if (realSocket != null)
    {
      s_logger.info(f_uuid + " - Closing real socket");

      // Each step swallows its own error so that a failed shutdown does not skip the close.
      try { realSocket.shutdownInput(); } catch(IOException e){}
      try { realSocket.shutdownOutput(); } catch(IOException e){}
      try { realSocket.close(); } catch(IOException e){}
    }

    // Afterward isConnected, isBound and the address getters all report unconnected.
    f_remoteAddress = null;
    f_remotePort = 0;
    f_localAddress = null;
    f_localPort = -1;
  }

  protected void writeClose() throws IOException
  {
    // END is sent at most once, whether it comes from the worker's drain loop, its cleanup or
    // closeIfRequested.
    if (!f_closeWritten)
    {
      f_closeWritten = true;
      if (s_logger.isLoggable(Level.FINER))
        s_logger.finer("Writing graceful close");

      Socket realSocket = f_realSocket;
      if (realSocket != null)
      {
        realSocket.getOutputStream().write(CONTROL_BYTE_END);
        realSocket.getOutputStream().flush();
        // if they've already closed, close the realSocket
        if (f_isPeerClosed)
          closeRealSocket(realSocket);
      }
    }
  }

  protected void closeIfRequested() throws IOException
  {
    if (f_closeRequested)
    {
      writeClose();
    }
  }

  private byte[] readFully(InputStream is, int nBytes) throws IOException
  {
    byte[] data = new byte[nBytes];
    // Loops until exactly nBytes have arrived, since a read may return fewer. End of stream
    // partway through throws, which the reader treats as a dropped socket.
    for (int nRead = 0; nRead < data.length;)
    {
      s_logger.finer(f_uuid + " - Asserting " + nBytes + " bytes from real input stream, have " + nRead);
      int newRead = is.read(data, nRead, data.length - nRead);
      s_logger.finer(f_uuid + " - Read returned " + newRead);
      if (newRead < 0)
      {
        throw (new IOException("Socket seems crapped out, wait for a new one"));
      }
      nRead += newRead;
    }
    return (data);
  }

  protected static UUID UUIDfromByteArray(byte[] bytes)
  {
    // Decodes the worker's UUID encoding: the first 8 bytes are the most significant half, read
    // big-endian. The input must be exactly 16 bytes long.
    ByteBuffer buf = ByteBuffer.allocate(16);
    buf.put(bytes);
    buf.rewind();
    long msb = buf.getLong();
    long lsb = buf.getLong();
    return(new UUID(msb, lsb));
  }

  protected void receivedAck(int newRemoteAck)
    throws InterruptedException
  {
    // Both acks are cumulative byte counts, so their difference is the number of bytes newly
    // confirmed. Example: f_remoteAck 5000 and a new ack of 9096 release 4096 bytes. An ack that
    // is not newer, such as a repeat or a stale value from a resent header, changes nothing.
    int bytesAcked = newRemoteAck - f_remoteAck;
    if (s_logger.isLoggable(Level.FINEST))
      s_logger.finest(f_uuid + " - Received ack " + newRemoteAck
                      + ", had existing ack for " + f_remoteAck);
    if (bytesAcked > 0)
    {
      f_psos.bytesAcked(bytesAcked);
      f_remoteAck = newRemoteAck;
      if (s_logger.isLoggable(Level.FINER))
        s_logger.finer(f_uuid + " - Peer acked sequence " + f_remoteAck +
              ", " + bytesAcked + " bytes discarded");
    }
  }
}
