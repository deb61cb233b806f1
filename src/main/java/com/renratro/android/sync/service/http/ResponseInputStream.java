/*
 * Wraps a response stream and, when the handler's logger has debug enabled, logs each chunk read
 * through the array read as text; single-byte reads pass through unlogged.
 */
package com.renratro.android.sync.service.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class ResponseInputStream extends FilterInputStream {
         
         final PBContentSyncResponseHandler responseHandler;

         ResponseInputStream(PBContentSyncResponseHandler _responseHandler, InputStream wrappedStream) {
             super(wrappedStream);
             responseHandler = _responseHandler;
         }

         public synchronized int read() throws IOException {
             return super.read();
         }
         
         public synchronized int read(byte[] b, int off, int len) throws IOException {
             // End of stream (-1) and zero-byte reads are not logged; the bytes are decoded with
             // the platform default charset.
             int i = in.read(b, off, len);
             if (i > 0 && responseHandler.s_logger.isDebugEnabled())
             	responseHandler.s_logger.debug("Read XML: " + new String(b, off, i));
             return i;
         }
     }
