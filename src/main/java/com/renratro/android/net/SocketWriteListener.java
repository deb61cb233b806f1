/*
 * Callback the output stream invokes after each write step that queued bytes.
 */
package com.renratro.android.net;

import java.net.SocketException;

public interface SocketWriteListener
{
    /**
     * A SocketException thrown here is not caught by the stream and comes out of the write call.
     */
    void writeOccurred() throws SocketException;
}
