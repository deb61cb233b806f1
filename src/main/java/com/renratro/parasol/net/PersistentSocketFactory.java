/*
 * Apache HttpClient socket factory that makes every connection use PersistentSocket. The client
 * either gets an unconnected socket from createSocket() and passes it back into connectSocket(),
 * or passes null and lets connectSocket() create one; either way the socket is connected to
 * host:port. Every socket is reported as not secure.
 */
package com.renratro.parasol.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PersistentSocketFactory implements SocketFactory
{
   private static final Logger s_logger = LoggerFactory.getLogger(PersistentSocketFactory.class);
   
   public Socket connectSocket(Socket sock, 
                               String host, 
                               int port, 
                               InetAddress localAddress, 
                               int localPort, 
                               HttpParams params) 
            throws IOException, UnknownHostException, ConnectTimeoutException
   {
      s_logger.debug("Connecting Socket! Host: " + host + " port: " + port);
      // A non-null socket that is not a PersistentSocket fails here with a ClassCastException.
      PersistentSocket retSocket = (PersistentSocket) sock;
      InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
      if (retSocket == null)
      {
         s_logger.debug("Passed in socket was null.. creating new socket.");
         retSocket = new PersistentSocket();
      }
      // The connect timeout comes from the HttpParams, so the caller's connection settings govern
      // how long the connect may take.
      retSocket.connect(inetSocketAddress, HttpConnectionParams.getConnectionTimeout(params));
      s_logger.debug("Socket connected.");
      return retSocket;
   }

   public Socket createSocket() throws IOException
   {
      s_logger.debug("createSocket() no params");
      return new PersistentSocket();
   }

   public boolean isSecure(Socket sock) throws IllegalArgumentException
   {
      s_logger.debug("always returning false for isSecure()");
      return false;
   }

}
