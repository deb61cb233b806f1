package com.renratro.parasol.net;

import com.renratro.parasol.util.HexAsciiString;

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

/**
 * The PersistentSocket is a java.net.Socket instance which is not reliant on
 * an underlying real TCP socket in order to operate. If the real socket fails,
 * the PersistentSocket will attempt to reconnect using a unique identifier
 * which is transmitted with each connection, so that the session can be
 * continued.
 * 
 */
public class PersistentSocket extends Socket implements SocketWriteListener
{
    private final static Logger s_logger = Logger.getLogger(PersistentSocket.class.getName());
    
    // How long to wait, in millis, for connections/reconnections
    private final static int RECONNECT_TIMEOUT_MS      = 30 * 1000;
    
    // How much data can possibly be sent and not have corresponding acknowledgement, which governs resend buffer size
    private final static int MAX_OUTSTANDING_BYTES     = 1024 * 1028;
    /**
     * Largest payload per outgoing packet and per read of incoming payload; it is also passed to
     * f_psos when the stream is built.
     */
    private final static int CHUNK_SIZE                = 4096;
    
    // When reconnection is not possible, an exponential backoff is used, between MIN_BACKOFF millis and MAX_BACKOFF.
    private final static int MIN_BACKOFF               = 16;
    /**
     * The worker doubles the delay after each failed attempt while it is below MAX_BACKOFF, so the
     * sleeps run 16, 32, ... 32768 ms and then stay at 32768 until a successful reconnect resets
     * the delay to MIN_BACKOFF.
     */
    private final static int MAX_BACKOFF               = 32768;
    
    // Control characters used in the protocol
    protected final static byte CONTROL_BYTE_NEW_ID        = 0x4a;
    /**
     * Both ID bytes are followed by 16 UUID bytes, most significant long first; the reader handles
     * the two in the same way.
     */
    protected final static byte CONTROL_BYTE_RECONNECT_ID  = 0x45;
    /**
     * On the wire a packet is this byte, then three big-endian ints (sender's sequence, sender's
     * ack, payload length), then that many payload bytes.
     */
    protected final static byte CONTROL_BYTE_PACKET        = 0x53;
    /**
     * Followed by a single int, the sender's current ack.
     */
    protected final static byte CONTROL_BYTE_ACK           = 0x6a;
    /**
     * The reader treats this byte the same as any unknown byte: it shuts the whole persistent
     * socket down.
     */
    protected final static byte CONTROL_BYTE_FATAL         = 0x65;
    /**
     * Carries no payload and is written straight to the real socket, outside the packet framing.
     */
    protected final static byte CONTROL_BYTE_END           = 0x73;

    /**
     * Set only by the reader when a fatal or unknown control byte arrives; from then on bind,
     * connect, the stream getters, sendUrgentData and writeOccurred throw it.
     */
    protected SocketException f_exception;
    
    /**
     * Performance preferences are stored here because setPerformancePreferences does not pass them
     * to super, so reconnect cannot read them back from this Socket.
     */
    protected int f_connectionTime;
    protected int f_latency;
    protected int f_bandwidth;
    /**
     * Stays false until setPerformancePreferences is called, so reconnect only applies the three
     * values above when they were actually set.
     */
    protected boolean f_perfSet = false;
    
    /**
     * Addresses are kept here rather than read from f_realSocket because that socket may be null
     * or replaced; closeRealSocket resets them to null, 0 and -1, which makes isConnected and
     * isBound return false.
     */
    protected InetAddress f_remoteAddress;
    protected int f_remotePort;
    protected InetAddress f_localAddress;
    protected int f_localPort;
    protected Proxy f_proxy;
    
    /**
     * Built with this as its write listener, so each application write ends in writeOccurred.
     */
    protected final PersistentSocketOutputStream f_psos;
    protected final PersistentSocketInputStream f_psis;
    protected final UUID f_uuid;

    /**
     * False means the worker must send the ID header before any packet on the current real socket;
     * realSocketFailed clears it, and the accepting side sets it true because the peer has already
     * sent its ID on that socket.
     */
    protected boolean f_uuidWritten = false;
    
    // Count how many bytes have been sent on this socket. This is the count for the data sent by this client. 
    protected int f_sequence = 0;
    
    // Count how many bytes have been received on this socket. This is
    // the count for data received from our peer. Discard any of these
    // which have already been interpretted by this client, indicated by
    // the sequence number of data last received from this client which
    // their client has acknowledged. This is our acknowledgement,
    // which is the sequence of valid data which this client has received
    protected int f_ack = 0;
    /**
     * Highest count of our bytes the peer has acknowledged; resetTransmitPosition moves f_sequence
     * back to this value.
     */
    protected int f_remoteAck = 0;
    
    /**
     * Current reconnect delay in millis, doubled on each failure and reset by reconnect.
     */
    protected int f_retryBackoff = MIN_BACKOFF;

    protected boolean f_bindDesired = false;
    /**
     * Decides how the worker recovers: true makes it reconnect by itself, false makes it wait for
     * setRealSocket.
     */
    protected boolean f_connectionDesired = false;

    /**
     * Null while there is no connection; new sockets are published under the f_uuid lock followed
     * by notifyAll, which is what the waiting tasks rely on.
     */
    protected Socket f_realSocket;
    
    /**
     * Both task loops test this flag; stopWorking clears it under the f_uuid lock so threads
     * blocked in wait also see it.
     */
    protected boolean f_keepWorking = false;
    protected Thread f_workerThread;
    protected Thread f_readerThread;
    
    /**
     * Released by writes, by incoming new data, by close and by a transmit reset; the worker takes
     * one permit and then drains the rest, so any number of releases lead to a single send pass.
     */
    protected final Semaphore f_dataAvailableSignal = new Semaphore(0);
    // Guards f_sequence and the f_psos send position between sending and rollback
    private final Object f_transmitLock = new Object();

    /**
     * f_closeRequested ends the worker loop and turns its next idle pass into an END;
     * f_closeWritten makes that END go out only once; f_isPeerClosed records that the peer's END
     * has arrived.
     */
    protected boolean f_closeRequested = false;
    protected boolean f_closeWritten = false;
    protected boolean f_isPeerClosed = false;
    
    // Client side constructors
    
    /**
     * Construct a PersistentSocket
     */
    public PersistentSocket()
    {
        // An unconnected real socket is created here, but no threads start until connect is
        // called.
        f_proxy = null;
        f_remoteAddress = null;
        f_remotePort = 0;
        f_localAddress = null;
        f_localPort = -1;
        // The same limit is given for both size arguments of the output stream, together with the
        // chunk size.
        f_psos = new PersistentSocketOutputStream(MAX_OUTSTANDING_BYTES, MAX_OUTSTANDING_BYTES, CHUNK_SIZE, this);
        f_psis = new PersistentSocketInputStream();
        f_uuid = UUID.randomUUID();
        f_realSocket = new Socket();
    }

    /**
     * Construct a PersistentSocket
     * 
     * @param host
     * @param port
     * 
     * @throws UnknownHostException
     * @throws IOException
     */
    public PersistentSocket(String host, int port) throws UnknownHostException, IOException
    {
        f_proxy = null;
        // The host name is resolved once here, and every reconnect goes back to this same address.
        f_remoteAddress = InetAddress.getByName(host);
        f_remotePort = port;
        f_localAddress = null;
        f_localPort = -1;
        f_connectionDesired = true;
        f_psos = new PersistentSocketOutputStream(MAX_OUTSTANDING_BYTES, MAX_OUTSTANDING_BYTES, CHUNK_SIZE, this);
        f_psis = new PersistentSocketInputStream();
        f_uuid = UUID.randomUUID();
        
        // Creates the real socket and connects it through connect, which also starts the reader
        // and worker threads.
        completeConstruction();
    }

    /**
     * Construct a PersistentSocket
     * 
     * @param address
     * @param port
     * @param localAddr
     * @param localPort
     * @throws IOException
     */
    public PersistentSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException
    {
        f_proxy = null;
        f_remoteAddress = address;
        f_remotePort = port;
        f_connectionDesired = true;
        f_localAddress = localAddr;
        f_localPort = localPort;
        // The bind flag makes completeConstruction bind to the given local address before it
        // connects.
        f_bindDesired = true;
        f_psos = new PersistentSocketOutputStream(MAX_OUTSTANDING_BYTES, MAX_OUTSTANDING_BYTES, CHUNK_SIZE, this);
        f_psis = new PersistentSocketInputStream();
        f_uuid = UUID.randomUUID();
        
        completeConstruction();
    }
    
    /**
     * Construct a PersistentSocket
     * 
     * @param proxy
     */
    public PersistentSocket(Proxy proxy)
    {
        // The proxy is kept so that reconnect builds each replacement socket through it.
        f_proxy = proxy;
        f_remoteAddress = null;
        f_remotePort = 0;
        f_localAddress = null;
        f_localPort = -1;
        f_realSocket = new Socket(proxy);
        f_psos = new PersistentSocketOutputStream(MAX_OUTSTANDING_BYTES, MAX_OUTSTANDING_BYTES, CHUNK_SIZE, this);
        f_psis = new PersistentSocketInputStream();
        f_uuid = UUID.randomUUID();
    }

    // Server side constructor
    
    /**
     * Construct a PersistentSocket
     * 
     * @param realSocket
     * @param uuid
     */
    public PersistentSocket(Socket realSocket, UUID uuid) 
    {
        // Accepting side: the real socket is already connected and its UUID has already been read,
        // so the ID header is marked as written and the worker never sends one here.
        f_remoteAddress = realSocket.getInetAddress();
        f_remotePort = realSocket.getPort();
        // With no connection wanted, this side never reconnects; after a failure the worker and
        // reader wait until setRealSocket supplies the next accepted socket.
        f_connectionDesired = false;
        f_localAddress = realSocket.getLocalAddress();
        f_localPort = realSocket.getLocalPort();
        f_bindDesired = false;
        f_psos = new PersistentSocketOutputStream(MAX_OUTSTANDING_BYTES, MAX_OUTSTANDING_BYTES, CHUNK_SIZE, this);
        f_psis = new PersistentSocketInputStream();
        f_uuid = uuid;
        f_uuidWritten = true;
        f_realSocket = realSocket;
        
        // Threads start right away, since the socket is already connected when it is handed in.
        f_keepWorking = true;
        
        f_workerThread = new Thread(new WorkerTask(), "ServerWorker-" + uuid);
        f_workerThread.start();
        
        f_readerThread = new Thread(new ReaderTask(), "ServerReader-" + uuid);
        f_readerThread.start();
    }

    /**
     * This constructor is not supported.
     * 
     * @param impl
     * 
     * @throws SocketException
     *             always
     */
    public PersistentSocket(SocketImpl impl) throws SocketException
    {
        // Always throws, since a persistent socket has to manage its own real sockets.
        throw new SocketException("Not possible with PersistentSocket");
    }

    public UUID getUuid()
    {
        return f_uuid;
    }

    private void completeConstruction() throws IOException
    {
        // A fresh plain Socket is created here even when constructing from a proxy.
        f_realSocket = new Socket();
        
        // Binding comes first because Socket.bind throws on a socket that is already connected.
        if (f_bindDesired)
        {
            InetSocketAddress bindpoint = new InetSocketAddress(f_localAddress, f_localPort);
            bind(bindpoint);
        }
        
        if (f_connectionDesired)
        {
            InetSocketAddress endpoint = new InetSocketAddress(f_remoteAddress, f_remotePort);
            // Goes through connect(endpoint, 0), so the connection has no timeout and the worker
            // threads are started.
            connect(endpoint);
        }
    }

    /**
     * Construct a PersistentSocket
     * @param host
     * @param port
     * @param localAddr
     * @param localPort
     * @throws IOException
     */
    public PersistentSocket(String host, int port, InetAddress localAddr, int localPort)
        throws IOException
    {
        // Resolves the host and then binds and connects as the InetAddress form does.
        this(InetAddress.getByName(host), port, localAddr, localPort);
    }
    
    /**
     * @param socket
     */
    protected void setRealSocket(Socket socket)
    {
        // Tears down and rewinds on the old socket first; f_uuidWritten must be set after this
        // call, because realSocketFailed clears it and the peer has already sent its ID on the new
        // socket.
        realSocketFailed();
        f_uuidWritten = true;
        
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - Reconnection from: " + socket);
        }
        
        // Publishing under f_uuid and calling notifyAll wakes both tasks that are waiting for a
        // socket.
        synchronized (f_uuid)
        {
            f_realSocket = socket;
            f_uuid.notifyAll();
        }
    }

    /**
     * Gets the underlying socket for this instance.
     * 
     * @return the real socket implementation that resides beneath this persistent socket.
     */
    public Socket getRealSocket()
    {
        return f_realSocket;
    }
    
    /**
     * Opens a new real socket to the remote peer, carrying over this socket's options.
     * 
     * @throws IOException
     */
    protected void reconnect()
        throws IOException
    {
        // Replacement sockets reuse the stored proxy, so a proxied session stays proxied after a
        // reconnect.
        Socket realSocket = (f_proxy != null) ? new Socket(f_proxy) : new Socket();
        
        // Option values are read from this Socket itself, which each overridden setter also
        // updates through super, so the replacement gets the last values the caller set.
        realSocket.setKeepAlive(getKeepAlive());
        realSocket.setOOBInline(getOOBInline());
        if (f_perfSet)
        {
            realSocket.setPerformancePreferences(f_connectionTime, f_latency, f_bandwidth);
        }
        realSocket.setReceiveBufferSize(getReceiveBufferSize());
        realSocket.setReuseAddress(getReuseAddress());
        realSocket.setSendBufferSize(getSendBufferSize());
        // getSoLinger returns -1 when linger is disabled, which maps back to setSoLinger(false,
        // 0).
        int linger = getSoLinger();
        if (linger >= 0)
        {
            realSocket.setSoLinger(true, linger);
        }
        else
        {
            realSocket.setSoLinger(false, 0);
        }
        realSocket.setSoTimeout(getSoTimeout());
        // The input stream's read timeout is kept in step with SO_TIMEOUT, because reads from the
        // application are served by f_psis and not by the real socket.
        f_psis.setReadTimeout(getSoTimeout());
        realSocket.setTcpNoDelay(getTcpNoDelay());
        realSocket.setTrafficClass(getTrafficClass());
        
        InetSocketAddress target = new InetSocketAddress(f_remoteAddress, f_remotePort);
        // Waits up to 30 seconds; a failure throws into the worker's catch block, which sleeps for
        // the backoff delay before the next try.
        realSocket.connect(target, RECONNECT_TIMEOUT_MS);

        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - Reconnected to: " + realSocket);
        }
        
        // Published under f_uuid with notifyAll so that a reader blocked waiting for a socket
        // picks up the new one.
        synchronized (f_uuid)
        {
            f_realSocket = realSocket;
            f_uuid.notifyAll();
        }
        
        // Reached only after a successful connect, so each later failure starts the backoff again
        // at 16 ms.
        f_retryBackoff = MIN_BACKOFF;
    }

    /**
     * Binds the socket to a local address.
     * 
     * @param bindpoint 
     * 
     * @throws IOException
     */
    @Override
    public void bind(SocketAddress bindpoint) throws IOException 
    {
        // Records the address and port the real socket actually received, so binding to port 0
        // stores the assigned port.
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - bind(" + bindpoint + ")");
        }
        if (f_exception != null)
        {
            throw f_exception;
        }
        f_realSocket.bind(bindpoint);
        
        f_bindDesired = true;
        f_localAddress = f_realSocket.getLocalAddress();
        f_localPort = f_realSocket.getLocalPort();
    }

    /**
     * Synchronized so that concurrent close calls do not interleave.
     */
    @Override
    /**
     * Closes the socket. This will mark the state of the instance so that it will not
     * attempt to re-connect to any new sockets. This allows for the shutdown of the
     * socket to occur gracefully.
     * @throws IOException
     * 
     */
    public synchronized void close() throws IOException
    {
       if (s_logger.isLoggable(Level.FINER))
       {
           s_logger.finer(f_uuid + " - close()");
       }
       // The worker thread carries out the actual shutdown: after this flag is set and the
       // semaphore is released, it finds no pending data and writes END instead of an ACK.
       f_closeRequested = true;
       shutdownOutput();
       f_dataAvailableSignal.release();
       // Closes only the base Socket object, which never carries traffic; the real socket is
       // closed later, once both ENDs have been exchanged.
       super.close();
    }

    /**
     * Connects the socket to the remote peer.
     * 
     * @param endpoint to connect to
     * @param timeout specified in milliseconds
     * 
     * @throws IOException
     */
    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException 
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - connect(" + endpoint + ", " + timeout + ")");
        }
        // A stored fatal exception blocks any further connect attempt.
        if (f_exception != null)
        {
            throw f_exception;
        }
        f_connectionDesired = true;
        f_realSocket.connect(endpoint, timeout);
        
        // The address actually connected is recorded, so getInetAddress and reconnect use it.
        f_remoteAddress = f_realSocket.getInetAddress();
        f_remotePort = f_realSocket.getPort();
        
        // Threads are started only once; a later connect call only connects the current real
        // socket.
        if (f_keepWorking == false)
        {
            f_keepWorking = true;
            
            f_workerThread = new Thread(new WorkerTask(), "ClientWorker-" + f_uuid);
            f_workerThread.start();
            
            f_readerThread = new Thread(new ReaderTask(), "ClientReader-" + f_uuid);
            f_readerThread.start();
        }
    }

    
    @Override
    public void connect(SocketAddress endpoint) throws IOException
    {
        // A timeout of zero means no time limit for the first connection.
        connect(endpoint, 0);
    }

    /**
     * @return the channel of the current real socket
     */
    @Override
    public SocketChannel getChannel() 
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - getChannel()");
        }
        // Returns the channel of whichever real socket is current, so the result can change after
        // each reconnect.
        return f_realSocket.getChannel();
    }

    /**
     * @return InetAddress of the remote peer
     */
    @Override
    public InetAddress getInetAddress() 
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - getInetAddress()");
        }
        // Returns the stored address, which stays available while the real socket is being
        // replaced.
        return f_remoteAddress;
    }

    /**
     * @return PersistentSocketInputStream 
     */
    @Override
    public InputStream getInputStream() throws IOException 
    {
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.finest(f_uuid + " - getInputStream()");
        }
        if (f_exception != null)
        {
            throw f_exception;
        }
        // The same stream object is returned across reconnects, so the caller's reads continue
        // after a failure.
        return f_psis;
    }

    /**
     * @return PersistentSocketOutputStream
     */
    @Override
    public OutputStream getOutputStream() throws IOException 
    {
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.finest(f_uuid + " - getOutputStream()");
        }
        if (f_exception != null)
        {
            throw f_exception;
        }
        // Writes go into the buffered stream, which the worker sends and, after a failure, sends
        // again.
        return f_psos;
    }

    /**
     * @return is the inputStrem shutdown?
     */
    @Override
    public boolean isInputShutdown() 
    {
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.finest(f_uuid + " - isInputShutdown()");
        }

        // Reports the state of f_psis, the same state that stops the reader loop once its input is
        // marked done.
        return f_psis.isDoneWriting();
    }

    /**
     * @return is the OutputStream shutdown?
     */
    @Override
    public boolean isOutputShutdown() 
    {
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.finest(f_uuid + " - isOutputShutdown()");
        }
        return f_psos.isOutputClosed();
    }

    /**
     * Shuts down the reading half of the connection.
     */
    @Override
    public void shutdownInput() 
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - shutdownInput()");
        }
        // Marks f_psis as finished; the reader loop checks isInputShutdown, so it stops at its
        // next pass.
        f_psis.doneWriting();
    }
    
    /**
     * Shuts down the writing half of the connection.
     */
    @Override
    public void shutdownOutput() 
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - shutdownOutput()");
        }
        // Only the persistent output stream is closed here; the real socket is not touched.
        f_psos.close();
    }

    @Override
    public InetAddress getLocalAddress()
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - getLocalAddress()");
        }
        // Stored value, so it stays valid while no real socket exists.
        return f_localAddress;
    }

    @Override
    public int getLocalPort()
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - getLocalPort()");
        }
        return f_localPort;
    }

    @Override
    public SocketAddress getLocalSocketAddress()
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - getLocalSocketAddress()");
        }
        // Null unless both a local address and a port are known, for example before bind or after
        // closeRealSocket.
        return 
            ((f_localAddress != null) && (f_localPort != -1))
                ? new InetSocketAddress(f_localAddress, f_localPort)
                : null;
    }

    @Override
    public int getPort()
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - getPort()");
        }
        return f_remotePort;
    }

    @Override
    public SocketAddress getRemoteSocketAddress()
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - getRemoteSocketAddress()");
        }
        // Null unless both remote parts are set, mirroring the test in isConnected.
        return ((f_remoteAddress != null) && (f_remotePort != 0)) 
                ? new InetSocketAddress(f_remoteAddress, f_remotePort)
                : null;
    }

    @Override
    public boolean isBound()
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - isBound()");
        }
        // Based on the stored fields rather than the real socket, so a reconnect does not change
        // the result.
        return ((f_localAddress != null) && (f_localPort != -1));
    }

    public boolean isPeerClosed()
    {
        // Set when the peer sends END or a fatal byte arrives.
        return f_isPeerClosed;
    }

    @Override
    public boolean isClosed()
    {
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.finest(f_uuid + " - isClosed()");
        }
        // True as soon as close has been requested or a fatal byte arrived, even while the END
        // exchange is still under way.
        return f_closeRequested;
    }

    @Override
    public boolean isConnected()
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - isConnected()");
        }
        // Based on the stored remote fields, which closeRealSocket clears.
        return ((f_remoteAddress != null) && (f_remotePort != 0));
    }

    @Override
    public void sendUrgentData(int data) throws IOException
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - sendUrgentData(" + data + ")");
        }
        if (f_exception != null)
        {
            throw f_exception;
        }
        // Urgent data goes directly onto the current real socket, outside the sequence numbering,
        // so it is not resent after a reconnect.
        f_realSocket.sendUrgentData(data);        
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - setKeepAlive(" + on + ")");
        }
        // The real socket can be null between a failure and its replacement; the value kept in
        // super is what reconnect later copies.
        if (f_realSocket != null)
        {
            f_realSocket.setKeepAlive(on);
        }
        super.setKeepAlive(on);
    }

    @Override
    public void setOOBInline(boolean on) throws SocketException
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.finer(f_uuid + " - setOOBInline(" + on + ")");
        }
        if (f_realSocket != null)
        {
            f_realSocket.setOOBInline(on);
        }
        super.setOOBInline(on);
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth)
    {
        // Not passed to super, so it is stored in fields for reconnect to apply again.
        f_perfSet = true;
        f_connectionTime = connectionTime;
        f_latency = latency;
        f_bandwidth = bandwidth;
        if (f_realSocket != null)
        {
            f_realSocket.setPerformancePreferences(f_connectionTime, f_latency, f_bandwidth);
        }
    }

    @Override
    public synchronized void setReceiveBufferSize(int size) throws SocketException
    {
        // Each of these setters stores the value on this Socket through super and copies it to the
        // current real socket if there is one, so later reconnects keep it.
        super.setReceiveBufferSize(size);
        if (f_realSocket != null)
        {
            f_realSocket.setReceiveBufferSize(size);
        }
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException
    {
        super.setReuseAddress(on);
        if (f_realSocket != null)
        {
            f_realSocket.setReuseAddress(on);
        }
    }

    @Override
    public synchronized void setSendBufferSize(int size) throws SocketException
    {
        super.setSendBufferSize(size);
        if (f_realSocket != null)
        {
            f_realSocket.setSendBufferSize(size);
        }
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException
    {
        super.setSoLinger(on, linger);
        if (f_realSocket != null)
        {
            f_realSocket.setSoLinger(on, linger);
        }
    }

    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException
    {
        super.setSoTimeout(timeout);
        if (f_realSocket != null)
        {
            f_realSocket.setSoTimeout(timeout);
        }
        // Keeps the stream's read timeout in step with SO_TIMEOUT, as reconnect does.
        f_psis.setReadTimeout(timeout);
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException
    {
        super.setTcpNoDelay(on);
        if (f_realSocket != null)
        {
            f_realSocket.setTcpNoDelay(on);
        }
    }

    @Override
    public void setTrafficClass(int tc) throws SocketException
    {
        super.setTrafficClass(tc);
        if (f_realSocket != null)
        {
            f_realSocket.setTrafficClass(tc);
        }
    }
    
    /**
     * @return String describing this PersistentSocket and its current state
     */
    @Override
    public String toString()
    {
        // Includes the current real socket, shown as null while none is connected.
        return f_uuid.toString() + ":Current-" + f_realSocket;
    }

    /**
     * Called by f_psos after a write; it passes on a stored fatal error to the writer, or else
     * wakes the worker so the new bytes get sent.
     */
    @Override
    public void writeOccurred() throws SocketException
    {
        if (f_exception != null)
        {
            throw f_exception;
        }
        f_dataAvailableSignal.release();
    }

    /**
     * Drops the current real socket: it closes it, clears the field and the ID flag, and moves
     * transmission back to the last acknowledged point so the next socket starts from there.
     */
    protected void realSocketFailed()
    {
        Socket real = f_realSocket;
        if (real != null)
        {
            try
            {
                real.close();
            }
            catch (IOException e)
            {
                // A close failure is ignored because the socket is discarded anyway.
                s_logger.finer(f_uuid + " - Error while closing, don't care");
            }
        }
        
        // With the socket null, both tasks block until a replacement is set or work stops.
        f_realSocket = null;
        // Cleared so that the worker sends the ID header again on the next socket.
        f_uuidWritten = false;
        
        // Makes the next packet restart at the peer's acknowledged sequence, because bytes after
        // it may have been lost with the old connection.
        resetTransmitPosition();
    }

    /**
     * Example: after 5000 bytes sent and 4096 acknowledged, f_sequence drops from 5000 to 4096,
     * the next header carries 4096, and the peer's reader discards any bytes it already had by
     * means of startDiff.
     */
    protected void resetTransmitPosition()
    {
        // Holding f_transmitLock keeps this reset from landing inside the worker's read, send and
        // bytesSent sequence, so f_sequence and the stream's position change together.
        synchronized (f_transmitLock)
        {
        f_sequence         = f_remoteAck;
        f_psos             .rollback();

        // Wakes the worker so it resends without waiting for a new application write.
        f_dataAvailableSignal.release();        
        }
    }

    /**
     * Clears the flag under f_uuid and notifies, so that threads blocked in f_uuid.wait wake up
     * and leave their loops.
     */
    private void stopWorking()
    {
        synchronized (f_uuid)
        {
            f_keepWorking = false;
            f_uuid.notifyAll();
        }
    }
    
    /**
     * Shuts down each direction and then closes, ignoring each failure on its own so that one
     * failing step does not skip the next.
     */
    protected void closeRealSocket(Socket realSocket)
    {
        if (realSocket != null)
        {
            s_logger.info(f_uuid + " - Closing real socket");
            
            try 
            { 
                realSocket.shutdownInput();
            }
            catch (IOException e) {}
            
            try 
            { 
                realSocket.shutdownOutput();
            }
            catch (IOException e) {}
            
            try 
            { 
                realSocket.close();
            }
            catch (IOException e) {}
        }
        
        // Clearing the address fields makes isConnected and isBound return false from now on.
        f_remoteAddress = null;
        f_remotePort = 0;
        f_localAddress = null;
        f_localPort = -1;
    }
    
    /**
     * Guarded by f_closeWritten, so END is sent at most once, even though the worker can call this
     * both during a pass and while cleaning up.
     */
    protected void writeClose() throws IOException
    {
        if (!f_closeWritten)
        {
            f_closeWritten = true;
            
            if (s_logger.isLoggable(Level.FINER))
            {
                s_logger.finer("Writing graceful close");
            }
            
            Socket realSocket = f_realSocket;
            // With no real socket the flag is still set, so END is never attempted again.
            if (realSocket != null)
            {
                realSocket.getOutputStream().write(CONTROL_BYTE_END);
                realSocket.getOutputStream().flush();

                // When the peer's END has already arrived, this write completes the exchange, so
                // the real socket can be closed now.
                if (f_isPeerClosed)
                {
                    closeRealSocket(realSocket);
                }
            }
        }
    }
    
    protected void closeIfRequested() throws IOException
    {
        // Called after each send pass and again during worker cleanup, so a close request leads to
        // END once the pending data has gone out.
        if (f_closeRequested)
        {
            writeClose();
        }
    }

    /**
     * Sole consumer of the real socket's input: it dispatches on each control byte, feeds payload
     * into f_psis, passes acks to receivedAck and signals the worker when an ack is owed; any
     * error drops only the socket that failed, and the loop then waits for the next one.
     */
    private class ReaderTask implements Runnable 
    {
        /**
         * Blocks, waiting for the real socket to become available to read. Then
         * reads the control byte from the InputStream and handles it. An unknown
         * control byte is treated as a fatal error and closes the PersistentSocket.
         */
        @Override
        public void run()
        {
            if (s_logger.isLoggable(Level.FINER))
            {
                s_logger.finer(f_uuid + " - ReaderTask running");
            }

            // Runs until work stops or input is shut down, either locally or when the worker
            // finishes.
            while (f_keepWorking && (isInputShutdown() == false))
            {
                // Snapshot of the socket, used to check in the catch block whether the failed
                // socket is still the current one.
                Socket realSocket = f_realSocket;
                try
                {
                    synchronized (f_uuid)
                    {
                        // Waits under the f_uuid lock until reconnect() or setRealSocket()
                        // publishes a usable socket and calls notifyAll, or until work stops.
                        while (f_keepWorking && ((realSocket == null) || realSocket.isInputShutdown() || !realSocket.isConnected()))
                        {
                            // Woken by the notifyAll in reconnect, setRealSocket or stopWorking.
                            f_uuid.wait();
                            realSocket = f_realSocket;
                        }
                    }
                    // Jumps back to the loop test so the thread leaves without reading.
                    if (!f_keepWorking)
                    {
                        continue;
                    }

                    InputStream is = realSocket.getInputStream();
                    // Blocks until the peer sends something; a closed or failed socket makes this
                    // return -1 or throw.
                    int controlByte = is.read();

                    if (s_logger.isLoggable(Level.FINEST))
                    {
                        s_logger.finest(f_uuid + " - Got control byte " + controlByte);
                    }

                    // After the peer's END, end of stream is expected and ignored; the loop ends
                    // because f_keepWorking has already been cleared.
                    if (controlByte < 0)
                    {
                        // End of stream. Unless the peer has closed, treat the real socket
                        // as failed and loop around to wait for a new one.
                        if (!f_isPeerClosed)
                        {
                            // Sends the broken connection into the catch block, which drops the
                            // socket so a new one can replace it.
                            throw new IOException("Socket seems crapped out, wait for a new one");
                        }
                    }
                    else
                    {
                        switch (controlByte)
                        {
                        case CONTROL_BYTE_NEW_ID:
                        case CONTROL_BYTE_RECONNECT_ID:
                        {
                            // Reads exactly 16 bytes even if they arrive in pieces.
                            byte[] guid = readFully(is, 16);

                            UUID uuid = UUIDfromByteArray(guid);
                            // A different UUID on this connection throws, and the catch block
                            // tears the socket down.
                            if (!uuid.equals(f_uuid))
                            {
                                throw new IOException("Persistent socket peer UUID's don't match: " + f_uuid + " != " + uuid);
                            }
                            
                            // If reconnect, our peer has effectively reset; treat it 
                            // as a new connection and transmit from where they've acked
                            resetTransmitPosition();

                            break;
                        }
                        case CONTROL_BYTE_PACKET:
                        {
                            // Wraps the same stream so the three header ints are read big-endian,
                            // matching the ByteBuffer format the worker writes.
                            DataInputStream dis = new DataInputStream(is);
                            
                            // Packet sequence number
                            int remoteSequence = dis.readInt();
                            
                            // Acknowledgement
                            int remoteAck = dis.readInt();
                            
                            // Packet data size
                            int remoteSize = dis.readInt();
                            
                            int offset = 0;
                            
                            // Number of bytes at the start of this packet which were already received
                            int startDiff = f_ack - remoteSequence;
                            // Example: with f_ack at 100, a packet with sequence 80 and length 50
                            // gives startDiff 20, so the first 20 payload bytes are dropped and 30
                            // are kept; a sequence above f_ack would leave a gap, so the socket is
                            // dropped instead.
                            if (startDiff < 0)
                            {
                                throw new IOException("This should never happen. We only acked sequence " + f_ack + " but we just received sequence " + remoteSequence);
                            }
                            else if ((startDiff > 0) && s_logger.isLoggable(Level.FINER))
                            {
                                s_logger.finer(f_uuid + " - Got " + startDiff + " duplicate bytes, will discard");
                            }
                                
                            // Someone has acknowledged data that we sent to them and appropriately discard that
                            receivedAck(remoteAck);

                            byte[] chunk = new byte[CHUNK_SIZE];
                            // Saved so the worker is signalled only when new bytes arrived; a
                            // packet made up only of duplicates does not trigger an ACK.
                            int preReadAck = f_ack;
                            while (offset < remoteSize)
                            {
                                int toRead = remoteSize - offset;
                                if (toRead > chunk.length)
                                {
                                    toRead = chunk.length;
                                }

                                // A read may return fewer bytes than asked; the loop goes on until
                                // the declared length is consumed, and a return of 0 simply
                                // repeats it.
                                int nRead = is.read(chunk, 0, toRead);
                                int nNew = 0;
                                if (nRead > 0)
                                {
                                    // Continuing the example: a first read of 15 bytes is all
                                    // stale and leaves startDiff at 5; a second read of 35 keeps
                                    // 30 bytes starting at index 5.
                                    if (nRead > startDiff)
                                    {
                                        nNew = (nRead - startDiff);

                                        // Trying to avoid overhead of creating a HexAsciiString object if the log threshold doesn't allow
                                        if (s_logger.isLoggable(Level.FINEST))
                                        {
                                            s_logger.finest("Reading " + nRead + " more bytes of peer data (" + f_ack + " already read):\n" + HexAsciiString.fromBuffer(chunk, startDiff, nNew));
                                        }
                                        else if (s_logger.isLoggable(Level.FINER))
                                        {
                                            s_logger.finer("Reading " + nRead + " more bytes of peer data (" + f_ack + " already read)");
                                        }

                                        // Only the new part of the chunk reaches the application
                                        // stream, and startDiff is cleared because the duplicates
                                        // always come first in a packet.
                                        f_psis.write(chunk, startDiff, nNew);
                                        startDiff = 0;
                                    }
                                    else  // This batch of data is seen as stale, has already been read
                                    {
                                        startDiff -= nRead;
                                    }

                                    offset += nRead;
                                    // nNew is 0 for a batch that was all stale, so f_ack counts
                                    // only bytes passed to f_psis.
                                    f_ack += nNew;
                                }
                                else if (nRead < 0)
                                {
                                    throw new IOException("Socket seems crapped out, wait for a new one");
                                }
                            }
                            
                            if (f_ack > preReadAck)
                            {
                                // Wakes the worker, which sends an ACK for the new f_ack or
                                // carries it in the next packet header.
                                f_dataAvailableSignal.release();
                            }
                            break;
                        }

                        case CONTROL_BYTE_ACK:
                        {
                            DataInputStream dis = new DataInputStream(is);
                            int remoteAck = dis.readInt();
                            // Standalone acks are handled exactly like the ack field inside a
                            // packet.
                            receivedAck(remoteAck);
                            break;
                        }

                        case CONTROL_BYTE_END:
                        {
                            if (s_logger.isLoggable(Level.FINER))
                            {
                                s_logger.finer("Peer closed PersistentSocket");
                            }

                            // Remote side tells us that they want to close, either I initiated the graceful close, 
                            // or I'm being asked to blow the connection away. In either case, setting this
                            // flag will complete the close
                            f_isPeerClosed = true;
                            
                            // If I wrote out the close, close this real socket.
                            // otherwise, I'll respond by closing this PersistentSocket.
                            if (f_closeWritten)
                            {
                                // We sent END first, so this END finishes the exchange and the
                                // real socket is closed here.
                                closeRealSocket(f_realSocket);
                            }
                            else
                            {
                                // The peer started the close: close() lets the worker send our
                                // END, and because f_isPeerClosed is already set, writeClose then
                                // closes the real socket.
                                close();
                            }

                            // Ends this loop, and the worker loop too, which tests the same flag.
                            f_keepWorking = false;

                            break;
                        }

                        case CONTROL_BYTE_FATAL:
                        default:
                        {
                            // Unexpected input
                            s_logger.fine("Got fatal control byte " + controlByte);

                            // Shuts both streams and sets every flag so that neither thread
                            // reconnects and later API calls throw the stored exception.
                            shutdownInput();
                            shutdownOutput();

                            f_keepWorking = false;
                            f_isPeerClosed = true;
                            f_closeRequested = true;
                            f_exception = new SocketException("Control byte " + controlByte + " received");
                            // The catch block sees f_keepWorking cleared and does nothing further,
                            // so the loop ends.
                            throw f_exception;
                        }
                        }
                    }
                }
                catch (Throwable t)
                {
                    // Failures after work has stopped are ignored; otherwise the socket is
                    // dropped.
                    if (f_keepWorking)
                    {
                        s_logger.finer(f_uuid + " - Got error, as expected, keep working" + t);
                        synchronized (f_uuid)
                        {
                            // Only the socket that failed is torn down, not a replacement
                            // published in the meantime.
                            if (realSocket == f_realSocket)
                            {
                                realSocketFailed();
                            }
                        }
                        // Once a close is requested, nothing reconnects, so an error ends the reader.
                        if (f_closeRequested)
                        {
                            stopWorking();
                        }
                    }
                }
            }

            if (s_logger.isLoggable(Level.FINER))
            {
                s_logger.finer(f_uuid + " - ReaderTask cleaning up");
            }

            // Reader task is done; will not be expecting new data
            shutdownInput();

            if (s_logger.isLoggable(Level.FINER))
            {
                s_logger.finer(f_uuid + " - ReaderTask exiting");
            }
        }
    }

    /**
     * Sole writer to the real socket for packets and acks: it gets or waits for a socket, sends
     * the ID header when needed, then on each semaphore signal sends the pending data in chunks or
     * an ACK, and writes END once a close is requested; a failure drops the socket and, on the
     * connecting side, leads to a reconnect after a delay.
     */
    private class WorkerTask implements Runnable 
    {
        /**
         * Waits for the real socket to become available, reconnecting if this is
         * the connecting side. If the UUID has not been written on this real
         * socket, sends a CONTROL_BYTE_NEW_ID byte (new session) or a
         * CONTROL_BYTE_RECONNECT_ID byte (reconnection) followed by the UUID.
         * Then sends the pending data from the
         * {@code PersistentSocketOutputStream PersistentSocketOutputStream}
         * in blocks signaled by the CONTROL_BYTE_PACKET byte, or an
         * acknowledgement if there is nothing to send.
         */
        @Override
        public void run()
        {
            if (s_logger.isLoggable(Level.FINER))
            {
                s_logger.finer(f_uuid + " - WorkerTask running");
            }
            
            // The loop ends once a close is requested; END is then written in the cleanup after
            // the loop.
            while (f_keepWorking && !f_closeRequested)
            {
                Socket realSocket = f_realSocket;
                try
                {
                    // The connecting side reconnects in place, and any failure throws to the
                    // backoff in the catch; the accepting side waits for setRealSocket.
                    while (f_keepWorking && ((realSocket == null) || realSocket.isInputShutdown() || !realSocket.isConnected()))
                    {
                        if (f_connectionDesired)
                        {
                            // Clears the ID flag and moves the transmit position back before the
                            // new connection, so the ID header and the unacknowledged data go out
                            // again.
                            realSocketFailed();
                            reconnect();
                            realSocket = f_realSocket;
                        }
                        else
                        {
                            synchronized (f_uuid)
                            {
                                f_uuid.wait();
                                realSocket = f_realSocket;
                            }
                        }
                    }

                    if (!f_keepWorking)
                    {
                        continue;
                    }

                    // Header layout: 17 bytes, one control byte followed by the UUID as two
                    // big-endian longs.
                    if (!f_uuidWritten)
                    {
                        if (s_logger.isLoggable(Level.FINER))
                        {
                            s_logger.finer(f_uuid + " - Writing UUID: " + f_uuid);
                        }

                        long msb = f_uuid.getMostSignificantBits();
                        long lsb = f_uuid.getLeastSignificantBits();
                        ByteBuffer buf = ByteBuffer.allocate(17);

                        // A new session if nothing has been exchanged yet, otherwise a reconnection
                        if ((f_ack == 0) && (f_remoteAck == 0))
                        {
                            buf.put(CONTROL_BYTE_NEW_ID);
                        }
                        else
                        {
                            buf.put(CONTROL_BYTE_RECONNECT_ID);
                        }
                        buf.putLong(msb);
                        buf.putLong(lsb);
                        buf.rewind();

                        // Writing buf.capacity bytes of the backing array sends the full header
                        // regardless of the buffer's position.
                        realSocket.getOutputStream().write(buf.array(), 0, buf.capacity());
                        f_uuidWritten = true;
                    }

                    // Blocks until a write, incoming data, close or reset releases a permit.
                    f_dataAvailableSignal.acquire();

                    byte[] chunk = new byte[CHUNK_SIZE];
                    DataOutputStream dos = new DataOutputStream(realSocket.getOutputStream());
                    int nAvailable;
                    do
                    {
                        // Permits are drained on each pass, because this pass covers whatever
                        // caused them.
                        f_dataAvailableSignal.drainPermits();
                        nAvailable = f_psos.available();

                        // With nothing to send, each wake-up produces either END (after a close
                        // request) or an ACK carrying the current f_ack.
                        if (nAvailable == 0)
                        {
                            if (f_closeRequested)
                            {
                                writeClose();
                            }
                            else
                            {
                                ByteBuffer ack = ByteBuffer.allocate(1 + 4);
                                ack.put(CONTROL_BYTE_ACK);
                                ack.putInt(f_ack);
                                ack.rewind();

                                if (s_logger.isLoggable(Level.FINER))
                                {
                                    s_logger.finer(f_uuid + " - Writing ACK for " + f_ack);
                                }

                                dos.write(ack.array());
                            }
                        }
                        else
                        {
                            // Reading from the stream, sending and advancing f_sequence happen
                            // under one lock, so resetTransmitPosition cannot rewind halfway
                            // through.
                            synchronized (f_transmitLock)
                            {
                            // At most one chunk per packet; for example 10000 available bytes go
                            // out as packets of 4096, 4096 and 1808, since the loop repeats while
                            // nAvailable stays positive.
                            int nRead   = f_psos.read(chunk, 0, Math.min(chunk.length, nAvailable));

                            // 13-byte header in the order the reader expects: control byte,
                            // sequence, ack, length.
                            ByteBuffer header = ByteBuffer.allocate(1 + 4 + 4 + 4);
                            header.put(CONTROL_BYTE_PACKET);
                            header.putInt(f_sequence);
                            header.putInt(f_ack);
                            header.putInt(nRead);
                            header.rewind();

                            dos.write(header.array());
                            
                            if (nRead > 0)
                            {
                                // Trying to avoid overhead of creating a HexAsciiString object if the log threshold doesn't allow
                                if (s_logger.isLoggable(Level.FINEST))
                                {
                                    s_logger.finest("Writing " + nRead + " more bytes of data (" + f_sequence + " already written):\n" + HexAsciiString.fromBuffer(chunk, nRead));
                                }
                                else if (s_logger.isLoggable(Level.FINER))
                                {
                                    s_logger.finer("Writing " + nRead + " more bytes of data (" + f_sequence + " already written)");
                                }
                                dos.write(chunk, 0, nRead);
                            }
                            // Flushed before bytesSent, so the stream is told only about bytes
                            // already handed to the real socket.
                            dos.flush();

                            if (nRead > 0)
                            {
                                f_psos.bytesSent(nRead);
                                // f_sequence advances by the payload size, which makes it the next
                                // packet's starting sequence.
                                f_sequence += nRead;
                                nAvailable -= nRead;
                            }
                            }
                        }
                    }
                    while (nAvailable > 0);

                    // Sends END if close was requested while this pass was sending data.
                    closeIfRequested();
                }
                catch (Throwable t)
                {
                    if (f_keepWorking)
                    {
                        s_logger.finer(f_uuid + " - Got error, as expected, keep working" + t);
                    }

                    // Only the socket that failed is torn down, never one that replaced it in the
                    // meantime.
                    synchronized (f_uuid)
                    {
                        if (realSocket == f_realSocket)
                        {
                            realSocketFailed();
                        }
                    }
                    
                    // No reconnect is attempted during a close; the loop ends and the cleanup
                    // runs.
                    if (f_closeRequested)
                    {
                        // if I'm trying to close, just do it now
                        stopWorking();
                    }

                    // Only the connecting side sleeps, since the accepting side simply waits for
                    // setRealSocket.
                    if (f_keepWorking && f_connectionDesired)
                    {
                        try
                        {
                            s_logger.finer(f_uuid + " - Will attempt reconnect in " + f_retryBackoff + " millis");
                            Thread.sleep(f_retryBackoff);
                            if (f_retryBackoff < MAX_BACKOFF)
                            {
                                // Doubling stops once the delay reaches MAX_BACKOFF.
                                f_retryBackoff *= 2;
                            }
                        }
                        catch (Throwable t2)
                        {
                            s_logger.fine(f_uuid + " - Exception while sleeping, ignored" + t2);
                        }
                    }
                }
            }
            
            // Cleanup sends END if it has not gone out yet, then closes the output stream so later
            // writes are refused.
            s_logger.finer(f_uuid + " - WorkerTask cleaning up");
            
            try
            {
                closeIfRequested();
            }
            catch (IOException e) {}
            shutdownOutput();
            
            s_logger.finer(f_uuid + " - WorkerTask exiting");
        }
    }

    // Read the entire block of data off of the inputStream before returning
    
    private byte[] readFully(InputStream is,
                             int nBytes) throws IOException
    {
        // Loops until exactly nBytes are read, since a single read can return fewer; end of stream
        // throws so the caller treats the socket as failed.
        byte[] data = new byte[nBytes];

        int offset = 0;
        while (offset < data.length)
        {
            s_logger.finer(f_uuid + " - Asserting " + nBytes + " bytes from real input stream, have " + offset);
            int nRead = is.read(data, offset, data.length - offset);
            s_logger.finer(f_uuid + " - Read returned " + nRead);
            if (nRead < 0)
            {
                throw new IOException("Socket seems crapped out, wait for a new one");
            }
            offset += nRead;
        }
        
        return data;
    }

    /**
     * Reverses the worker's encoding: two big-endian longs, most significant first; the input must
     * be 16 bytes, since a longer array overflows the buffer and a shorter one underflows the
     * second getLong.
     */
    protected static UUID UUIDfromByteArray(byte[] bytes)
    {
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.put(bytes);
        buf.rewind();
        long msb = buf.getLong();
        long lsb = buf.getLong();
        return new UUID(msb, lsb);
    }

    protected void receivedAck(int newRemoteAck) throws InterruptedException
    {
        // Example: with f_remoteAck at 4096 and a new ack of 6000, 1904 bytes are passed to
        // bytesAcked; an equal or lower ack, such as a repeat carried by both a packet and an ACK
        // frame, changes nothing.
        int bytesAcked = newRemoteAck - f_remoteAck;
        
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.finest(f_uuid + " - Received ack " + newRemoteAck + ", had existing ack for " + f_remoteAck);
        }

        if (bytesAcked > 0)
        {
            f_psos.bytesAcked(bytesAcked);
            f_remoteAck = newRemoteAck;
            
            if (s_logger.isLoggable(Level.FINER))
            {
                s_logger.finer(f_uuid + " - Peer acked sequence " + f_remoteAck + ", " + bytesAcked + " bytes discarded");
            }
        }
    }
}
