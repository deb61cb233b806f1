package com.renratro.parasol.net;

import java.net.SocketException;

/**
 * This interface is to be used when a class wants to be notified by the PersistentSocketOutputStream
 * when data has been written to it.  This is accomplished by setting an implementation of this listener 
 * when the PersistentSocketOutputStream is constructed using the "listener" constructor parameter.
 */
public interface SocketWriteListener {
	/**
	 * Called on the writing thread after each round that queued bytes. A SocketException thrown
	 * here propagates out of write as an IOException.
	 */
	public void writeOccurred() throws SocketException;
}
